package com.solnerio.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;

import com.solnerio.listener.OnPinchListener;

/**
 * WebView of a message bubble. A pinch on it is reported once per gesture to an OnPinchListener
 * (the list opens the full HTML viewer), and mIsInActionMode says whether its text-selection
 * action mode is up.
 */
public class BubbleWebView extends WebView {

    /**
     * True from the creation of a text-selection action mode started by this view until it is
     * destroyed. Only action modes started through startActionMode(Callback, int) (API 23 on) are
     * seen.
     */
    public boolean mIsInActionMode;

    private OnPinchListener mOnPinchListener;
    private final ScaleGestureDetector mScaleDetector;

    public BubbleWebView(Context context) {
        this(context, null);
    }

    public BubbleWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public BubbleWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (mOnPinchListener != null) {
                    mOnPinchListener.onPinch();
                }
                // Accepting the gesture keeps it from beginning again until the fingers lift.
                return true;
            }
        });
    }

    public void setOnPinchListener(OnPinchListener listener) {
        mOnPinchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return super.startActionMode(new ActionModeTracker(callback), type);
    }

    /**
     * Passes everything on to the web view's own callback and keeps mIsInActionMode up to date.
     */
    private class ActionModeTracker extends ActionMode.Callback2 {
        private final ActionMode.Callback mCallback;

        ActionModeTracker(ActionMode.Callback callback) {
            mCallback = callback;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mIsInActionMode = mCallback.onCreateActionMode(mode, menu);
            return mIsInActionMode;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mCallback.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return mCallback.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mCallback.onDestroyActionMode(mode);
            mIsInActionMode = false;
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            // A floating selection toolbar is placed by the web view's own content rect.
            if (mCallback instanceof ActionMode.Callback2) {
                ((ActionMode.Callback2) mCallback).onGetContentRect(mode, view, outRect);
            } else {
                super.onGetContentRect(mode, view, outRect);
            }
        }
    }
}

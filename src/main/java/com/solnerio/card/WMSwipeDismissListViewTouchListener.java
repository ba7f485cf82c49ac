package com.solnerio.card;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import it.gmariotti.cardslib.library.view.listener.SwipeDismissListViewTouchListener;

/**
 * Swipe-to-dismiss listener of the group card lists that can be switched off (during action mode)
 * and that reports the touch state: the last touch action on the list, and down / move / up to an
 * OnTouchStateChangedListener, so the screen can hold back list updates while a finger is down.
 */
public class WMSwipeDismissListViewTouchListener extends SwipeDismissListViewTouchListener {

    private boolean mSwipeEnable = true;

    /**
     * The last MotionEvent action seen (ACTION_DOWN, ACTION_MOVE, ACTION_UP or ACTION_CANCEL), -1
     * before the first touch.
     */
    private int mCurrentTouchState = -1;

    private OnTouchStateChangedListener mOnTouchStateChangedListener;

    /**
     * The listener sits on the list and on each card view, so one event can arrive more than once;
     * it is reported once.
     */
    private long mLastEventTime = -1;
    private int mLastAction = -1;

    public WMSwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        super(listView, callbacks);
    }

    public void setSwipeEnable(boolean swipeEnable) {
        mSwipeEnable = swipeEnable;
    }

    public int getCurrentTouchState() {
        return mCurrentTouchState;
    }

    public void setOnTouchStateChangedListener(OnTouchStateChangedListener listener) {
        mOnTouchStateChangedListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (event.getEventTime() != mLastEventTime || action != mLastAction) {
            mLastEventTime = event.getEventTime();
            mLastAction = action;
            onTouchStateChanged(action);
        }
        if (!mSwipeEnable) {
            return false;
        }
        return super.onTouch(view, event);
    }

    private void onTouchStateChanged(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mCurrentTouchState = action;
                if (mOnTouchStateChangedListener != null) {
                    mOnTouchStateChangedListener.onActionDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mCurrentTouchState = action;
                if (mOnTouchStateChangedListener != null) {
                    mOnTouchStateChangedListener.onActionMove();
                }
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture ends the touch as well.
            case MotionEvent.ACTION_CANCEL:
                mCurrentTouchState = action;
                if (mOnTouchStateChangedListener != null) {
                    mOnTouchStateChangedListener.onActionUp();
                }
                break;
            default:
                break;
        }
    }

    public interface OnTouchStateChangedListener {
        void onActionDown();

        void onActionMove();

        void onActionUp();
    }
}

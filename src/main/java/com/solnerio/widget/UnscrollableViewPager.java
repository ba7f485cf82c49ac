/*
 * Keeps the pager from turning pages by swipe and forwards the raw touches it receives to an
 * optional touch interception listener. Presses and releases are passed through unchanged, while
 * each move is reported with its offset from the previous move. Because intercepting always
 * returns false, the pager only receives touches that its children leave unhandled.
 */
package com.solnerio.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.solnerio.widget.observablescrollview.TouchInterceptionFrameLayout;

/**
 * ViewPager with the capability to be unscrollable
 */
public class UnscrollableViewPager extends ViewPager {

    /**
     * Position of the last move, used as the base for the next delta; null between gestures so the
     * first move sets a fresh base.
     */
    private PointF mInitialPoint;

    private TouchInterceptionFrameLayout.TouchInterceptionListener mTouchInterceptionListener;

    public UnscrollableViewPager(Context context) {
        super(context);
    }

    public UnscrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never allow swiping to switch between pages
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchInterceptionListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchInterceptionListener.onDownMotionEvent(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mInitialPoint = null;
                    mTouchInterceptionListener.onUpOrCancelMotionEvent(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The first move after a press has no base yet, so its deltas come out as
                    // zero; a first move at (40, 90) reports (0, 0).
                    if (mInitialPoint == null) {
                        mInitialPoint = new PointF(event.getX(), event.getY());
                    }
                    float deltaX = event.getX() - mInitialPoint.x;
                    float deltaY = event.getY() - mInitialPoint.y;
                    // Rebasing makes each delta a per-move increment: moves at y 100 then 112
                    // report 12, not the total travel.
                    mInitialPoint.set(event.getX(), event.getY());
                    mTouchInterceptionListener.onMoveMotionEvent(event, deltaX, deltaY);
                    break;
            }
        }
        // Claims every touch, with or without a listener, so the superclass's own drag handling is
        // never called.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    public void setScrollInterceptionListener(TouchInterceptionFrameLayout.TouchInterceptionListener touchInterceptionListener) {
        mTouchInterceptionListener = touchInterceptionListener;
    }

    public TouchInterceptionFrameLayout.TouchInterceptionListener getScrollInterceptionListener() {
        return mTouchInterceptionListener;
    }
}

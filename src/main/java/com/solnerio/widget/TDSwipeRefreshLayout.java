/*
 * Refines when the pull-to-refresh layout takes over a touch gesture. On each new press it clears
 * any child's no-intercept request, and it skips the whole gesture when a scrollable group list
 * shown with sliding tabs is scrolled away from its top. During moves it declines drags that are
 * more sideways than vertical, and otherwise defers to the parent layout's own intercept logic.
 * The context must be an Activity, because the press handler casts it to look up views.
 */
package com.solnerio.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.solnerio.widget.materialswiperefresh.SwipeRefreshLayout;
import com.solnerio.widget.observablescrollview.Scrollable;
import com.wemail.R;

public class TDSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * A move is passed on only when vertical travel is at least 1.7 times horizontal travel; for
     * example 10 px across and 20 px down gives 17, which is not above 20, so the move continues
     * to the parent.
     */
    private static final float RATIO_Y_TO_X_THRESHOLD = 1.7F;
    private float mPrevY;
    private float mPrevX;

    /**
     * Set on each press; false leaves the entire gesture to the children until the next press.
     */
    private boolean shouldInterceptCurrentTouch = false;

    private int mTouchSlop;

    /**
     * Mirrors the last requestDisallowInterceptTouchEvent value and is cleared on every press.
     */
    boolean disallowIntercept;

    public TDSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        final ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Cleared before the check below so a request left over from the previous gesture cannot
        // block this new one.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            disallowIntercept = false;
        }
        if (disallowIntercept) {
            // A child has requested that touch events are not intercepted
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                shouldInterceptCurrentTouch = true;
                View groupList = ((Activity) getContext()).findViewById(R.id.group_list);
                if (groupList != null) {
                    if (groupList instanceof Scrollable && ((Activity) getContext()).findViewById(R.id.sliding_tabs) != null) {
                        Scrollable scrollable = (Scrollable) groupList;
                        // A nonzero offset means the list is not at its top, so the pull is left
                        // to the list to scroll back.
                        if (scrollable.getCurrentVerticalOffset() != 0) {
                            shouldInterceptCurrentTouch = false;
                            return false;
                        }
                    }
                }
                // Start point of the gesture; each later move measures its travel from here, not
                // from the previous move.
                mPrevX = MotionEvent.obtain(event).getX();
                mPrevY = MotionEvent.obtain(event).getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!shouldInterceptCurrentTouch) {
                    return false;
                }
                final float eventX = event.getX();
                final float eventY = event.getY();
                float yDiff = Math.abs(eventY - mPrevY);
                float xDiff = Math.abs(eventX - mPrevX);
                // Mostly sideways drags are not intercepted.
                if (xDiff * RATIO_Y_TO_X_THRESHOLD > yDiff) {
                    return false;
                }

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!shouldInterceptCurrentTouch) {
                    return false;
                }
                break;
            }

        }
        // Remaining cases go to the parent's own drag detection, which makes the final decision.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {
        super.requestDisallowInterceptTouchEvent(b);
        // Stored so later calls are skipped until the child clears the request or a new gesture
        // starts, in addition to the parent chain being told.
        disallowIntercept = b;
    }

    /**
     * Reports the parent's dragging flag, so callers can tell whether a pull is in progress.
     */
    public boolean shouldInterceptTouchEvent() {
        return mIsBeingDragged;
    }
}

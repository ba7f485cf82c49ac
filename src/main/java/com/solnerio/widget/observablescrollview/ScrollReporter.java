package com.solnerio.widget.observablescrollview;

import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * The work shared by the observable lists. It turns list scrolls into a vertical offset (adding up
 * the heights of the rows seen so far; a row never seen counts as high as the first visible one)
 * and passes it with the list's touches to the callbacks.
 *
 * The list's touches are also handed to the touch interception view group's onTouchEvent (in its
 * coordinates), so a pager there can follow the finger (UnscrollableViewPager reports them to its
 * listener). Only the vertical movement is handed on: x stays where the finger went down, so a
 * pager never turns a page from it. setShouldDispatchScroll(false) pauses both.
 */
class ScrollReporter {

    private final AbsListView mList;
    private ObservableScrollViewCallbacks mCallbacks;
    private int mTabId;
    private ViewGroup mInterceptionViewGroup;
    private boolean mShouldDispatchScroll = true;
    private final SparseIntArray mRowHeights = new SparseIntArray();
    private int mScrollY;
    private boolean mDragging;
    private boolean mFirstScroll;
    private float mDownX;
    private final int[] mLocation = new int[2];

    ScrollReporter(AbsListView list) {
        mList = list;
    }

    void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks, int tabId) {
        mCallbacks = callbacks;
        mTabId = tabId;
    }

    void setTouchInterceptionViewGroup(ViewGroup viewGroup) {
        mInterceptionViewGroup = viewGroup;
    }

    void setShouldDispatchScroll(boolean shouldDispatchScroll) {
        mShouldDispatchScroll = shouldDispatchScroll;
    }

    private boolean canDispatch() {
        return mCallbacks != null && mShouldDispatchScroll;
    }

    /**
     * @param columns items per row (1 for a list)
     */
    int getCurrentVerticalOffset(int columns) {
        int childCount = mList.getChildCount();
        if (childCount == 0) {
            return 0;
        }
        int firstRow = mList.getFirstVisiblePosition() / columns;
        // A row's height is the distance to the next row's top, so dividers and spacing count; the
        // last visible row has no next one and keeps what was measured before, if anything.
        for (int i = 0; i < childCount; i += columns) {
            int row = firstRow + i / columns;
            View child = mList.getChildAt(i);
            if (i + columns < childCount) {
                mRowHeights.put(row, mList.getChildAt(i + columns).getTop() - child.getTop());
            } else if (mRowHeights.indexOfKey(row) < 0) {
                mRowHeights.put(row, child.getHeight());
            }
        }
        View first = mList.getChildAt(0);
        int offset = mList.getPaddingTop() - first.getTop();
        for (int row = 0; row < firstRow; row++) {
            offset += mRowHeights.get(row, mRowHeights.get(firstRow));
        }
        return offset;
    }

    void onScrollChanged(int columns) {
        int scrollY = getCurrentVerticalOffset(columns);
        if (scrollY != mScrollY) {
            mScrollY = scrollY;
            if (canDispatch()) {
                mCallbacks.onScrollChanged(scrollY, mFirstScroll, mDragging, mTabId);
                mFirstScroll = false;
            }
        }
    }

    void onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = true;
                mFirstScroll = true;
                mDownX = ev.getRawX();
                if (canDispatch()) {
                    mCallbacks.onDownMotionEvent(mTabId);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                if (canDispatch()) {
                    mCallbacks.onUpOrCancelMotionEvent(mTabId);
                }
                break;
        }
        if (mInterceptionViewGroup != null && mShouldDispatchScroll) {
            mInterceptionViewGroup.getLocationOnScreen(mLocation);
            MotionEvent event = MotionEvent.obtainNoHistory(ev);
            event.setLocation(mDownX - mLocation[0], ev.getRawY() - mLocation[1]);
            mInterceptionViewGroup.onTouchEvent(event);
            event.recycle();
        }
    }
}

// Stand-in for cardslib (it.gmariotti.cardslib.library): the list's scroll listener that pauses swipe-to-dismiss while the
// user scrolls the list by touch.
package it.gmariotti.cardslib.library.view.listener;

import android.widget.AbsListView;

public class SwipeOnScrollListener implements AbsListView.OnScrollListener {

    private SwipeDismissListViewTouchListener mTouchListener;

    public SwipeOnScrollListener() {
    }

    public void setTouchListener(SwipeDismissListViewTouchListener touchListener) {
        mTouchListener = touchListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mTouchListener != null) {
            mTouchListener.setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}

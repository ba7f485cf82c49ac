/*
 * Scroll listener for the card list that writes the visible range and scroll state into the shared
 * GroupCardState. Each callback calls the superclass first. When scrolling goes idle it applies
 * card updates queued in the state during the scroll, and posts ClearCardsEvent if the last item
 * was on screen. When a touch scroll starts it turns on the adapter's loading animation.
 */
package com.solnerio.fragment.groupcard.ui;

import android.widget.AbsListView;

import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.logging.ChannelLogger;
import com.solnerio.logging.events.AutoloadState;
import com.solnerio.logging.events.ClearCardsEvent;

import it.gmariotti.cardslib.library.view.listener.SwipeOnScrollListener;

public class GroupCardListScrollListener extends SwipeOnScrollListener {

    private GroupCardListModule mListModule;
    private GroupCardState mState;

    private int mLastFirstVisibleItem;
    private int mLastLastVisibleItem;
    private int mTotalItemCount;

    public GroupCardListScrollListener(GroupCardState state, GroupCardListModule listModule) {
        this.mState = state;
        this.mListModule = listModule;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

        // Inclusive range: first 10 with 5 visible gives 10..14.
        setCurrentVisibleRange(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);

        if (mLastFirstVisibleItem < firstVisibleItem) {
        }

        if (mLastFirstVisibleItem > firstVisibleItem) {
        }

        mLastFirstVisibleItem = firstVisibleItem;
        // Exclusive end: 10 + 5 = 15, so a total of 15 means the last item was on screen.
        mLastLastVisibleItem = firstVisibleItem + visibleItemCount;
        mTotalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
        super.onScrollStateChanged(listView, scrollState);

        getState().setScrollState(scrollState);

        // Every scroll state change lets the refresh layout intercept touches again.
        mListModule.getSwipeRefreshLayout().requestDisallowInterceptTouchEvent(false);

        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // scroller already stopped
            onLayoutRelease();

            // Uses the values from the latest onScroll; with last 15 and total 15 the event is
            // posted.
            if (mLastLastVisibleItem >= mTotalItemCount) {
                postEvent(new ClearCardsEvent());
            }
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            mListModule.setEnableLoadingAnim(true);
        }
    }

    // applies the card updates that were held back while scrolling
    private void onLayoutRelease() {
        if (getState().pendingUpdate) {
            // The flag is cleared before the updates are applied.
            getState().pendingUpdate = false;

            // Posts AutoloadState(false) on the scope before the held-back updates are applied.
            ChannelLogger.post(mState.scope, new AutoloadState(false));

            for (Long updateId : getState().getPendingUpdateGroups()) {
                // Negative ids are skipped.
                if (updateId >= 0) {
                    mListModule.updateCardContent(updateId);
                    updateId = -1L;
                }
            }
            // The queue is emptied only after every valid id has been applied.
            mState.clearPendingUpdateGroups();
        }
    }

    private void postEvent(Object event) {
        ChannelLogger.post(mState.scope, event);
    }

    private GroupCardState getState() {
        return mState;
    }

    private void setCurrentVisibleRange(int firstItemIndex, int lastItemIndex) {
        this.mState.firstItemIndex = firstItemIndex;
        this.mState.lastItemIndex = lastItemIndex;
    }

}

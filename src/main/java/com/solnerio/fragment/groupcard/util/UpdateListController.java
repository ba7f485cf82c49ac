/*
 * Applies pending data to the card list when the user is not interacting with it, and otherwise
 * only sets pendingUpdate so a later call can apply it. After an update it manages the footer
 * status, the spinner and the empty-list background. reloadList restarts the loader.
 */
package com.solnerio.fragment.groupcard.util;

import android.content.Context;

import com.solnerio.fragment.groupcard.GroupCardComponent;
import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.loader.GroupCardLoaderModule;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.fragment.groupcard.ui.LoadingSpinnerHelper;
import com.solnerio.fragment.groupcard.ui.LoadingStatus;
import com.solnerio.fragment.groupcard.ui.LoadingStatusHelper;
import com.solnerio.util.LogUtil;

public class UpdateListController extends GroupCardComponent {
    private static final String TAG = "UpdateListController";

    // modules
    private GroupCardListModule mListModule;
    private GroupCardLoaderModule mLoaderModule;
    private GroupCardDataModule mDataModule;

    // controllers & helpers
    private LoadingStatusHelper mLoadingStatusHelper;
    private LoadingSpinnerHelper mLoadingSpinnerHelper;

    int prevCount = 0;

    public UpdateListController(Context context, GroupCardState state, GroupCardListModule listModule, GroupCardLoaderModule
            loaderModule, GroupCardDataModule dataModule, LoadingStatusHelper loadingStatusHelper, LoadingSpinnerHelper
            loadingSpinnerHelper) {
        super(context, state);
        mListModule = listModule;
        mLoaderModule = loaderModule;
        mDataModule = dataModule;
        mLoadingStatusHelper = loadingStatusHelper;
        mLoadingSpinnerHelper = loadingSpinnerHelper;
    }

    public void updateList(boolean forceUpdate) {
        updateList(forceUpdate, false);
    }

    /**
     * A call without force is deferred while scrolling, while a dialog is shown or while the list
     * is locked. It does nothing but set pendingUpdate, so some later call must run again to apply
     * the data. A forced call skips these checks.
     */
    public void updateList(boolean forceUpdate, boolean noFooter) {
        if (!forceUpdate) {
            if (getState().getScrollState() != 0 || getState().isShowingDialog) {
                getState().pendingUpdate = true;
                return;
            } else if (getState().isListLocked()) {
                getState().pendingUpdate = true;
                return;
            }
        }
        // only reached when forced, or when scrolling is idle, no dialog is shown and the list is not locked
        if (mDataModule.hasPending()) {
            getState().pendingUpdate = false;
            mDataModule.applyPending();
            mListModule.notifyDataSetChanged();
            mListModule.setupUndo();

            // show the "more" status at the bottom
            if (mListModule.isShowingFooter() && !noFooter && !getState().isUnreadOnly() && !getState()
                    .getIsLoading()) {
                mLoadingStatusHelper.showLoadingStatus(LoadingStatus.HAS_MORE_MANUALLY);
            }
        }

        // The spinner is hidden on every call that gets this far, even when there was nothing
        // pending.
        if (mLoadingSpinnerHelper != null) {
            mLoadingSpinnerHelper.hideLoading(false);
        }

        // check whether to show empty background
        if (mDataModule.getCount() == 0 && !mListModule.isShowingLoadingStatus()) {
            mListModule.showEmptyMessageBackground();
        } else {
            mListModule.showDefaultBackground();
        }

        // loading more message from db complete
        if (getState().isLoadingMoreFromDb) {
            mLoadingStatusHelper.showLoadingStatus(LoadingStatus.HAS_MORE);
            getState().isLoadingMoreFromDb = false;
        }

        // reset newly loaded count
        if (!mListModule.isShowingFooter() && !getState().isUnreadOnly() && !getState().getIsLoading()) {
            mLoadingStatusHelper.resetNewlyLoadedCount();
        }
    }

    public void reloadList() {
        LogUtil.d(TAG, "reloadList");
        mLoaderModule.restartLoader();
    }

    /**
     * Clears both swipe-related mode flags on the shared state.
     */
    public void resetUpdateListStatus() {
        getState().isSwipingMode = false;
        getState().isDiscardMode = false;
    }
}

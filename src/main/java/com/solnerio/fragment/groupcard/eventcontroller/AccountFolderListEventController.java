/*
 * Handles Otto bus events for an account folder's card list: refreshes, deferred new-mail checks,
 * paging older mail, and folder list updates. Loading more first grows the display size, then
 * reloads older items from the local database while the data module reports more, and otherwise
 * asks the action controller for older mail after a one-second delay. The shared state's isLoading
 * flag stops overlapping remote requests, and pendingCheckNewEmail defers a new-mail check until
 * loading ends.
 */
package com.solnerio.fragment.groupcard.eventcontroller;

import android.content.Context;
import android.os.Handler;

import com.squareup.otto.Subscribe;
import com.solnerio.ads.AdTracker;
import com.solnerio.analytics.AppTracker;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.AccountFolderActionController;
import com.solnerio.fragment.groupcard.AccountFolderComponent;
import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.loader.GroupCardLoaderModule;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.fragment.groupcard.ui.FolderListController;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.fragment.groupcard.ui.LoadingStatus;
import com.solnerio.fragment.groupcard.ui.LoadingStatusHelper;
import com.solnerio.fragment.groupcard.util.RefreshTimerController;
import com.solnerio.logging.LogTags;
import com.solnerio.logging.events.ClearCardsEvent;
import com.solnerio.logging.events.DismissEvent;
import com.solnerio.logging.events.LoadMailEvent;
import com.solnerio.logging.events.ScrollEvent;

public class AccountFolderListEventController extends AccountFolderComponent {
    private static final String TAG = "AccountFolderListEventController";
    private DataSource mDataSource;
    private AccountFolderActionController mActionController;
    private GroupCardDataModule mDataModule;
    private GroupCardLoaderModule mLoaderModule;
    private RefreshTimerController mRefreshTimerController;
    private LoadingStatusHelper mLoadingStatusHelper;
    private FolderListController mFolderListController;
    private GroupCardListModule mListModule;

    /**
     * A Handler made with the no-argument constructor posts to the Looper of the thread that built
     * this controller, so the delayed request runs on that thread.
     */
    private Handler mHandler;

    public AccountFolderListEventController(Context context, AccountFolderState state, DataSource dataSource,
            AccountFolderActionController actionController,
            GroupCardDataModule dataModule,
            GroupCardLoaderModule loaderModule,
            RefreshTimerController refreshTimerController,
            LoadingStatusHelper loadingStatusHelper,
            FolderListController folderListController,
            GroupCardListModule listModule) {
        super(context, state);
        mDataSource = dataSource;
        mActionController = actionController;
        mDataModule = dataModule;
        mLoaderModule = loaderModule;
        mRefreshTimerController = refreshTimerController;
        mLoadingStatusHelper = loadingStatusHelper;
        mFolderListController = folderListController;
        mListModule = listModule;

        mHandler = new Handler();
    }

    @Subscribe
    public void onTriggerRefresh(DismissEvent event) {
        final String email = getEmail();
        final String folder = getLocalFolder();
        int requestCode = getAccountFolderState().getLoadMailRequestCode();

        mRefreshTimerController.schedule();
        mActionController.syncLatestEmail(email, folder, true);
        mActionController.checkNewEmail(email, folder, requestCode);
    }

    @Subscribe
    public void onLoadingChanged(LoadMailEvent event) {
        if (!getState().getIsLoading()) {
            String email = event.email;
            String folder = event.localFolder;
            // Takes the account, folder and request code from the event, not from the state.
            int requestCode = event.loadMailRequestCode;
            if (getState().pendingCheckNewEmail) {
                getState().pendingCheckNewEmail = false;
                mActionController.checkNewEmail(email, folder, requestCode);
            }
        }
    }

    /**
     * Pages in older mail, first from local storage and then from the remote source; callers
     * decide whether a load is allowed.
     */
    private void performLoadMore() {
        AccountFolderState state = getAccountFolderState();
        int provider = state.getProvider();

        // The page size only affects the remote request: provider 0 asks for 50 items, any other
        // provider asks for 15.
        int pageSize = 15;
        if (provider == 0) pageSize = 50;

        // The display size is grown before either branch, so the next loader pass shows more rows
        // even when the data comes from the remote side.
        mLoaderModule.incrementDisplaySize();

        if (mDataModule.hasNext()) {
            // try to load old items which are stored locally
            state.isLoadingMoreFromDb = true;
            mLoadingStatusHelper.showLoadingStatus(LoadingStatus.LOADING);
            mLoaderModule.restartLoader();
        } else {
            // trying to load items which are not stored locally (if any)
            if (!state.getIsLoading()) {
                mLoadingStatusHelper.showLoadingStatus(LoadingStatus.LOADING);
                // isLoading is set before the delayed post, so further calls within the one-second
                // wait skip this branch, and the scroll handler ignores bottom-of-list events.
                this.getState().setIsLoading(true);
                final int amount = pageSize;
                // The remote request for older mail is posted with a 1000 ms delay.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mActionController.requestLoadOldMail(amount);
                    }
                }, 1000);
            }

        }

        // Both tracking events fire on every call, whichever branch ran and even if no remote
        // request was made.
        AdTracker.getInstance().submitEvent(AdTracker.TYPE_SYNC_NOW);

        AppTracker.getTrackerInstance().measureEvent(AppTracker.MAT_SYNC_NOW);
    }

    @Subscribe
    public void onLoadMoreButtonClick(ScrollEvent event) {
        // Marks the load as user-triggered before it starts.
        mLoadingStatusHelper.setTriggeredByHuman(true);
        performLoadMore();
    }

    @Subscribe
    public void onGroupListScrollToBottom(ClearCardsEvent event) {
        // Auto-loading at the bottom of the list needs three things: no load already running, a
        // status other than NO_MORE, and the unread-only filter turned off.
        if (!getState().getIsLoading()
                && mLoadingStatusHelper.getLoadingStatus() != LoadingStatus.NO_MORE) {
            if (!getState().isUnreadOnly()) {
                performLoadMore();
            }
        }
    }

    @Subscribe
    public void onUpdateFolderListEvent(LogTags event) {
        mFolderListController.updateFolderList();
    }
}

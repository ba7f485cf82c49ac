/*
 * Handles list-level bus events for the unified inbox: refresh requests, card loading animation
 * progress, load-more triggers and folder list updates. A refresh reschedules the refresh timer
 * and asks the action controller to sync and check new mail for every account in the state.
 * Loading more first looks for a bound sync record. Without one it falls back to a full refresh.
 * With one it grows the display size and either reloads from the database or requests older mail
 * from each account. mAddingCardShown links the start and end loading handlers so that a finish
 * status always follows an adding status.
 */
package com.solnerio.fragment.groupcard.eventcontroller;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.solnerio.ads.AdTracker;
import com.solnerio.analytics.AppTracker;
import com.solnerio.card.GroupCardArrayMultiChoiceAdapter;
import com.solnerio.database.DataSource;
import com.solnerio.database.SyncRecordDataSource;
import com.solnerio.fragment.groupcard.GroupCardComponent;
import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.UnifiedInboxActionController;
import com.solnerio.fragment.groupcard.loader.UnifiedInboxLoaderModule;
import com.solnerio.fragment.groupcard.state.UnifiedInboxState;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.fragment.groupcard.ui.LoadingStatus;
import com.solnerio.fragment.groupcard.ui.LoadingStatusHelper;
import com.solnerio.fragment.groupcard.ui.UnifiedFolderListController;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.fragment.groupcard.util.RefreshTimerController;
import com.solnerio.logging.LogTags;
import com.solnerio.logging.events.PositionEvent;
import com.solnerio.logging.events.IndexEvent;
import com.solnerio.logging.events.ClearCardsEvent;
import com.solnerio.logging.events.ScrollEvent;
import com.solnerio.logging.events.DismissEvent;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;
import com.solnerio.model.SyncRecord;

public class UnifiedInboxListEventController extends GroupCardComponent{
    private static final String TAG=UnifiedInboxListEventController.class.getSimpleName();
    private RefreshTimerController mRefreshTimerController;
    private UnifiedFolderListController mFolderListController;

	private GroupCardDataModule mDataModule;
	private LoadingStatusHelper mLoadingStatusHelper;
	private UnifiedInboxState mState;
	private GroupCardListModule mListModule;
	/**
	 * Set when the adding-card status is shown and cleared when its finish is shown, so
	 * FINISH_ADD_CARD is never posted without an ADDING_CARD before it.
	 */
	private boolean mAddingCardShown=false;
	private UnifiedInboxActionController mActionController;
	private UnifiedInboxLoaderModule mLoaderModule;
    private DataSource mDataSource;

	public UnifiedInboxListEventController(Context context,
                                           UnifiedInboxState state,
                                           GroupCardDataModule dataModule,
                                           GroupCardListModule listModule,
                                           UnifiedInboxLoaderModule loaderModule,
                                           UnifiedInboxActionController actionController,
                                           LoadingStatusHelper loadingStatusHelper,
                                           RefreshTimerController refreshTimerController,
                                           UnifiedFolderListController folderListController,
                                           DataSource dataSource) {
		super(context, state);
		mState=state;
		mDataModule=dataModule;
		mListModule=listModule;
		mLoaderModule=loaderModule;
		mActionController=actionController;
		mLoadingStatusHelper=loadingStatusHelper;
        mRefreshTimerController=refreshTimerController;
        mFolderListController=folderListController;
        mDataSource=dataSource;
	}

    @Subscribe
    public void onTriggerRefresh(DismissEvent event){
        mRefreshTimerController.schedule();
        triggerRefreshAll();
    }

    /**
     * The request code for each account comes from its email, its provider and the current folder
     * and is passed to checkNewEmail; syncLatestEmail is called with true. An empty account array
     * sends no requests.
     */
    private void triggerRefreshAll(){
        String folder=mState.getLocalFolder();
        // request load latest maill
        for(Account w:mState.getAccounts()){
            String accountName=w.getEmail();
            int reqCode=GroupCardUtil.getRequestCode(accountName,w.getProvider(),folder);
            mActionController.syncLatestEmail(accountName, folder, true);
            mActionController.checkNewEmail(accountName, folder, reqCode);
        }
    }
	
	@Subscribe
	public void onCardLoadingStart(IndexEvent event){
		int position=event.index;
        // Records whether the loading view was hidden when this card started loading.
        boolean loadingViewGone=mLoadingStatusHelper.getVisibility()==View.GONE;
		GroupCardArrayMultiChoiceAdapter adapter=mListModule.getAdapter();
		int currentAnimatedPosition=adapter.getCurrentAnimatedIndex();
		// The adapter's animated index only moves forward: with the index at 5, a start at 3
		// leaves it at 5 and a start at 7 raises it to 7.
		if (position > currentAnimatedPosition) {
            adapter.setCurrentAnimatedIndex(position);
        }
		if (!loadingViewGone){
			mAddingCardShown=true;
			mLoadingStatusHelper.showLoadingStatus(LoadingStatus.ADDING_CARD);
		}
	}

	@Subscribe
	public void onCardLoadingEnd(PositionEvent event){
		final int position=event.position;
        GroupCardArrayMultiChoiceAdapter adapter=mListModule.getAdapter();
		int currentAnimatePosition=adapter.getCurrentAnimatedIndex();
		// Loading is marked finished only when the card that completed is the furthest one
		// animated; earlier cards finishing do not end it. It is marked only after adding was,
		// so a footer hidden when loading began stays hidden.
		if (position==currentAnimatePosition) {
            if (mAddingCardShown){
                mAddingCardShown=false;
                mLoadingStatusHelper.showLoadingStatus(LoadingStatus.FINISH_ADD_CARD);
            }
        }
	}

	@Subscribe
	public void onLoadMoreButtonClick(ScrollEvent event) {
		performLoadMore();
	}
	
	/**
	 * Scrolling to the bottom is ignored while a load is running, once the footer shows NO_MORE,
	 * or when only unread mail is shown; the load-more button skips these checks.
	 */
	@Subscribe
	public void onGroupListScrollToBottom(ClearCardsEvent event){
        if (getState().getIsLoading() || mLoadingStatusHelper.getLoadingStatus() == LoadingStatus.NO_MORE || getState().isUnreadOnly()) {
            return;
        }
        performLoadMore();
	}

    private void performLoadMore(){
        final SyncRecord boundRecord=getBoundSyncRecord();
        // A null record means no sync record matched the state's accounts and request codes.
        if (boundRecord==null){ //folder not synced yet, just trigger it
            triggerRefreshAll();
            return ;
        }
        // The display size grows before either branch runs, whether the extra rows come from the
        // database or from the server.
        mLoaderModule.incrementDisplaySize();
        if(mDataModule.hasNext()) {
            // The flag marks the coming loader restart as a load-more, and it is set before the
            // restart.
            mState.isLoadingMoreFromDb =true;
            mLoadingStatusHelper.showLoadingStatus(LoadingStatus.LOADING);
            mLoaderModule.restartLoader();
        }else{
            Account[] accounts=mState.getAccounts();

            for(Account account:accounts) {
                String accountName=account.getEmail();
                int provider=AccountHelper.getAccountProvider(getContext(),accountName);
                // Older mail is requested in batches of 50 when the account's provider code is 0
                // and 15 for any other provider.
                int size=provider==0?50:15;
                mActionController.requestLoadOldMail(accountName,provider,size);
            }
        }
        // Both trackers are notified after either branch, but not when the method falls back to a
        // full refresh.
        AdTracker.getInstance().submitEvent(AdTracker.TYPE_SYNC_NOW);
        AppTracker.getTrackerInstance().trackEvent(AppTracker.MAT_SYNC_NOW);
    }

    private SyncRecord getBoundSyncRecord(){
        return SyncRecordDataSource.getBoundSyncRecord(getDB(),mState.getAccounts(),mState.getReqCodes());
    }

    /**
     * Fetches a writable database from the data source's helper on each call.
     */
    private SQLiteDatabase getDB(){
        return mDataSource.getDbHelper().getWritableDatabase();
    }

    /**
     * Any LogTags event rebuilds the folder list.
     */
    @Subscribe
    public void onUpdateFolderListEvent(LogTags event){
        mFolderListController.updateFolderList();
    }

}

/*
 * Keeps per-account loading, no-more-messages and check-mail-finished flags for the unified inbox
 * and turns them into one shared loading state and status-line updates. Each load-old-mail status
 * intent is first filtered by folder and request code. It then updates the intent account's
 * entries, and the aggregate state is recomputed over the accounts in mState. Check-new-mail
 * completions build up in a map until every account from AccountHelper has reported. The
 * pull-to-refresh indicator is then stopped and the map cleared for the next round.
 */
package com.solnerio.fragment.groupcard.eventcontroller;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.loader.GroupCardLoaderModule;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.fragment.groupcard.state.UnifiedInboxState;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.fragment.groupcard.ui.LoadingSpinnerHelper;
import com.solnerio.fragment.groupcard.ui.LoadingStatus;
import com.solnerio.fragment.groupcard.ui.LoadingStatusHelper;
import com.solnerio.fragment.groupcard.util.RefreshTimerController;
import com.solnerio.logging.events.AutoloadState;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.wemail.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Overrides the base controller's hooks for load-old-mail status and check-new-mail completion
 * intents, and supplies mState as the state those hooks read.
 */
public class UnifiedInboxReceiverController extends GroupCardReceiverController {
    private static final String TAG = "UnifiedInboxReceiverController";

    private LoadingSpinnerHelper mLoadingSpinnerHelper;
    private UnifiedInboxState mState;

    /**
     * Keyed by the intent's account string and read back by Account.getEmail(); true once that
     * account reported an amount of 0, and set back to false by a status 0 intent.
     */
    private Map<String,Boolean> mIsNoMoreMessageMap = new HashMap<String, Boolean>();
    /**
     * True for an account from its status 1 intent until a status 0 or status 2 intent for the
     * same account.
     */
    private Map<String,Boolean> mIsLoadingMap = new HashMap<String, Boolean>();
    Map<String,Boolean> mCheckMailCompleteCounter = new HashMap<String, Boolean>();	/** accounts' check mail complete status**/

    public UnifiedInboxReceiverController(
            Context context,
            UnifiedInboxState state,
            GroupCardDataModule dataModule,
            GroupCardListModule listModule,
            GroupCardLoaderModule loaderModule,
            LoadingStatusHelper loadingStatusHelper,
            LoadingSpinnerHelper loadingSpinnerHelper,
            RefreshTimerController refreshTimerController) {
        super(context, state, dataModule, listModule, loaderModule, loadingStatusHelper, refreshTimerController);
        mLoadingSpinnerHelper = loadingSpinnerHelper;
        mState = state;
    }

    /*
	 * Load old mail status receiver
	 */
    @Override
    protected void onLoadOldMailStatusReceived(Intent intent) {
        GroupCardState state = getState();

        // The account string is matched against Account.getEmail() in the aggregate checks, so a
        // value that is not one of those emails never counts toward them.
        final String a = intent.getStringExtra("account");
        int rc = intent.getIntExtra("request_code", -1);
        final String remoteF = intent.getStringExtra("folder");
        // Status and amount default to -1 when the extra is missing; status -1 matches no case,
        // and a missing amount with status 2 takes the negative-amount branch.
        int s = intent.getIntExtra("status", -1);
        int n = intent.getIntExtra("amount", -1);
        DebugLogger.wtf("intent recevied, status:" + s + "|amount:" + n + "|f:" + remoteF + "|rc:" + rc);

        // Intents for another folder or another request are dropped before any flag changes.
        if (!isFolderMatch(remoteF)) {
            LogUtil.d(TAG, "supressed intent", "remoteF:" + remoteF + "|rc:" + rc);
            return;
        }

        if (!isRequestMatch(rc)) {
            return;
        }

        switch (s) {
            case 0:
                setAccountNoMoreMessage(a, false);
                setAccountIsLoading(a, false);
                // The shared flag stays true while any account is still loading: if A and B both
                // sent status 1 and A then sends 0, isLoading remains true until B finishes.
                state.setIsLoading(isHavingAccountLoading());
                if (!isHavingAccountLoading()) {
                    mLoadingStatusHelper.showLoadingStatus(LoadingStatus.HAS_MORE_MANUALLY);
                }
                break;
            case 1:
                setAccountIsLoading(a, true);
                state.setIsLoading(isHavingAccountLoading());
                break;
            case 2:
                setAccountIsLoading(a, false);
                state.setIsLoading(isHavingAccountLoading());
                // A negative amount turns autoload off and offers manual loading; either way of
                // the inner check ends in the same break.
                if (n < 0) {
                    postEvent(new AutoloadState(false));
                    mLoadingStatusHelper.showLoadingStatus(LoadingStatus.HAS_MORE_MANUALLY);
                    if (!mListModule.isShowingFooter() && !getState().isUnreadOnly()) {
                        break;
                    }
                    break;
                } else if (n == 0) {
                    setAccountNoMoreMessage(a, true);
                    mRefreshTimerController.cancel();
                    mListModule.setRefreshing(false);
                    mLoadingStatusHelper.showLoadingStatus(LoadingStatus.HAS_MORE_MANUALLY);
                    if (isAllAccountsNoMoreMessage()) {
                        Toast.makeText(getBaseActivity(), getString(R.string.no_more_message), Toast.LENGTH_LONG).show();
                        mLoadingStatusHelper.showLoadingStatus(LoadingStatus.NO_MORE);
                        postEvent(new AutoloadState(false));
                    }
                } else {
                    postEvent(new AutoloadState(false));
                    // After 2000 ms, shows the manual-load status unless the footer is showing
                    // outside unread-only mode, and resets the newly loaded count in both cases.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (!mListModule.isShowingFooter() || getState().isUnreadOnly()) {
                                mLoadingStatusHelper.showLoadingStatus(LoadingStatus.HAS_MORE_MANUALLY);
                            }

                            mLoadingStatusHelper.resetNewlyLoadedCount();
                        }

                    }, 2000);

                    mListModule.setBackgroundColorId(R.color.transparent);
                }
                break;
        }

        // The spinner is hidden for every status 2 intent, whichever amount branch ran above.
        switch (s) {
            case 2:
                mLoadingSpinnerHelper.hideLoading(true);
                break;
        }
    }
    /*
	 * Check new mail complete receiver
	 */
    @Override
    protected void onCheckNewMailComplete(Intent intent) {
        String a = intent.getStringExtra("account");
        String remoteF = intent.getStringExtra("folder");
        LogUtil.d(TAG, "intent recevied|a:" + a + "|f:" + remoteF);

        if (!isFolderMatch(remoteF)) {
            LogUtil.d(TAG, "supressed intent", "remoteF:" + remoteF);
            return;
        }

        // Refreshing is stopped only when this completion is the last one missing among the
        // configured accounts.
        if (isAllAccountCheckMailFinish(a)) {
            mRefreshTimerController.cancel();
            mListModule.setRefreshing(false);
        }
    }
    /**
     * Records the reporting account, then requires a true entry for every account from
     * AccountHelper; an absent entry counts as unfinished, so an incomplete round carries over to
     * later calls.
     */
    private boolean isAllAccountCheckMailFinish(String a) {
        mCheckMailCompleteCounter.put(a, true);

        Account[] accounts = AccountHelper.getAccounts(getContext());
        for (Account account : accounts) {
            Boolean isCheckMailComplete = mCheckMailCompleteCounter.get(account.getEmail());
            if (isCheckMailComplete == null || isCheckMailComplete == false) {

                return false;
            }
        }

        // Reset status
        mCheckMailCompleteCounter.clear();
        return true;
    }
    private void setAccountIsLoading(String accountName, boolean b) {
        mIsLoadingMap.put(accountName, b);

    }
    /**
     * Only accounts listed in mState are consulted; entries for other account strings are ignored.
     */
    private boolean isHavingAccountLoading() {
        for (Account account : mState.getAccounts()) {
            Boolean isLoading = mIsLoadingMap.get(account.getEmail());
            if (isLoading != null && isLoading) {
                return true;
            }
        }

        return false;
    }
    private void setAccountNoMoreMessage(String accountName, boolean b) {
        mIsNoMoreMessageMap.put(accountName, b);
    }

    /**
     * Returns true for an empty account list, since the loop then never runs.
     */
    private boolean isAllAccountsNoMoreMessage() {
        for (Account account : mState.getAccounts()) {
            Boolean isNoMoreMessage = mIsNoMoreMessageMap.get(account.getEmail());
            if (isNoMoreMessage == null || isNoMoreMessage == false) {
                return false;
            }
        }

        return true;
    }
    @Override
    protected GroupCardState getState() {

        return mState;
    }
}

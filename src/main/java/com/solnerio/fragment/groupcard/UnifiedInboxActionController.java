/*
 * Carries out user actions on card groups in the unified inbox, which spans several accounts, and
 * starts and tracks mail syncing for it. The bulk actions split the chosen groups by account email
 * with CardGroupInfo.obtainAccountIdMapping and start one MessageHelperTask per account, each
 * against the state's local folder. Syncing begins in checkSyncStatus. For each account it either
 * calls checkNewEmail and syncLatestEmail or queries old-mail loading, and then marks the shared
 * UnifiedInboxState as loading. checkNewEmail reads that loading flag and only records a pending
 * request while it is set.
 */
package com.solnerio.fragment.groupcard;

import android.content.Context;
import android.text.TextUtils;
import android.view.ActionMode;

import com.solnerio.activity.BaseActivity;
import com.solnerio.ads.AdTracker;
import com.solnerio.analytics.AppTracker;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.database.SyncRecordDataSource;
import com.solnerio.fragment.groupcard.state.UnifiedInboxState;
import com.solnerio.fragment.groupcard.ui.LoadingStatus;
import com.solnerio.fragment.groupcard.ui.LoadingStatusHelper;
import com.solnerio.fragment.groupcard.ui.UnifiedFolderListController;
import com.solnerio.fragment.groupcard.util.GroupCardDialogUtil;
import com.solnerio.fragment.groupcard.util.GroupCardGA;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.logging.events.AutoloadState;
import com.solnerio.mail2.GroupActionHelper;
import com.solnerio.mail2.MessageSeenHelper;
import com.solnerio.model.Account;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.task.MessageHelperTask;
import com.solnerio.task.MessageHelperTaskParam;
import com.solnerio.util.LogUtil;
import com.solnerio.util.MailFolderHelper;
import com.solnerio.util.SolnerioUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Implements ActionController for the unified inbox. mState is the same state object passed to the
 * superclass, kept as UnifiedInboxState so the account list and request codes can be read.
 */
public class UnifiedInboxActionController extends GroupCardComponent implements ActionController {

    private final static String TAG = "UnifiedInboxActionController";

    private DataSource mDataSource;
    private LoadingStatusHelper mLoadingStatusHelper;
    private UnifiedInboxState mState;
    private GroupCardGA mGA;
    private GroupCardDataModule mDataModule;
    private UnifiedFolderListController mFolderListController;

    public UnifiedInboxActionController(Context context, UnifiedInboxState state, LoadingStatusHelper loadingStatusHelper,
            GroupCardDataModule dataModule, DataSource dataSource, UnifiedFolderListController folderListController, GroupCardGA ga) {
        super(context, state);
        mState = state;
        mLoadingStatusHelper = loadingStatusHelper;
        mDataSource = dataSource;
        mGA = ga;
        mDataModule = dataModule;
        mFolderListController = folderListController;
    }

    @Override
    public void archiveGroups(CardGroupInfo[] groups) {
        // Groups are bucketed by account email so that each task only receives ids that belong to
        // one account.
        Map<String, List<Long>> idMapping = CardGroupInfo.obtainAccountIdMapping(groups);

        for (Map.Entry<String, List<Long>> entry : idMapping.entrySet()) {
            String accountEmail = entry.getKey();
            List<Long> ids = entry.getValue();

            MessageHelperTask task = new MessageHelperTask();
            // The leading constant is the only argument that differs between archiveGroups (5),
            // deleteGroups (9) and moveGroupsToInbox (1). The boxed id list is unboxed to long[]
            // for the task, and ArrayUtils.toPrimitive throws on a null element.
            task.execute(new MessageHelperTaskParam(
                    5,
                    getContext(),
                    accountEmail,
                    mDataSource,
                    ArrayUtils.toPrimitive(ids.toArray(new Long[ids.size()])),
                    getState().getLocalFolder(),
                    null,
                    null));

        }
    }

    @Override
    public void deleteGroups(CardGroupInfo[] groups) {
        Map<String, List<Long>> idMapping = CardGroupInfo.obtainAccountIdMapping(groups);

        for (Map.Entry<String, List<Long>> entry : idMapping.entrySet()) {
            String accountEmail = entry.getKey();
            List<Long> ids = entry.getValue();

            MessageHelperTask task = new MessageHelperTask();
            // Same per-account fan-out as archiveGroups, with constant 9.
            task.execute(new MessageHelperTaskParam(
                    9,
                    getContext(),
                    accountEmail,
                    mDataSource,
                    ArrayUtils.toPrimitive(ids.toArray(new Long[ids.size()])),
                    getState().getLocalFolder(),
                    null,
                    null));
        }
    }

    @Override
    public void moveGroupsToInbox(CardGroupInfo[] groups) {
        Map<String, List<Long>> idMapping = CardGroupInfo.obtainAccountIdMapping(groups);

        for (Map.Entry<String, List<Long>> entry : idMapping.entrySet()) {
            String accountEmail = entry.getKey();
            List<Long> ids = entry.getValue();

            MessageHelperTask task = new MessageHelperTask();
            // Same per-account fan-out as archiveGroups, with constant 1.
            task.execute(new MessageHelperTaskParam(
                    1,
                    getContext(),
                    accountEmail,
                    mDataSource,
                    ArrayUtils.toPrimitive(ids.toArray(new Long[ids.size()])),
                    getState().getLocalFolder(),
                    null,
                    null));
        }
    }

    @Override
    public void moveGroupsToSocialPromotion(CardGroupInfo[] groups) {
        //UnifiedInbox doesn't support this yet
    }

    @Override
    public void markGroupsAsRead(CardGroupInfo[] groups) {
        // ids[i] is paired with groups[i], so obtainGroupIds must return one id per group in the
        // same order. Each group is marked seen under its own account.
        long[] ids = CardGroupInfo.obtainGroupIds(groups);
        for (int i = 0; i < ids.length; i++) {
            MessageSeenHelper.setFolderThreadsSeen(getContext(), mDataSource, groups[i].getAccount(), getState().getLocalFolder(), ids[i], true);
        }
        // A single AutoloadState(false) is posted after all groups are processed, not one per
        // group.
        postEvent(new AutoloadState(false));
    }

    @Override
    public void markGroupsAsUnreadForLatestThreads(CardGroupInfo[] groups) {
        long[] ids = CardGroupInfo.obtainGroupIds(groups);
        for (int i = 0; i < ids.length; i++) {
            // Unlike markGroupsAsRead, this calls setLatestThreadsSeen with false and a trailing 3
            // for each group.
            MessageSeenHelper.setLatestThreadsSeen(getContext(), mDataSource, groups[i].getAccount(), getState().getLocalFolder(), ids[i], false, 3);
        }
        postEvent(new AutoloadState(false));
    }


    @Override
    public void moveGroupsToSpam(CardGroupInfo[] groups) {
        //UnifiedInbox doesn't support this yet
    }

    @Override
    public void moveGroupsToFolder(CardGroupInfo[] groups, String folder) {
        // Only a one-group selection is moved. With zero groups or several groups the call does
        // nothing.
        if (groups.length == 1) {
            CardGroupInfo group = groups[0];
            // The source folder is the inbox label for that group's account provider, not the
            // unified state's local folder.
            int accountProvider = AccountHelper.getAccountProvider(getContext(), group.getAccount());
            String localFolder = MailFolderConst.getInboxLabelName(accountProvider);
            GroupActionHelper.moveGroups(getContext().getApplicationContext(), group.getAccount(), mDataSource, CardGroupInfo.obtainGroupIds(groups), localFolder, folder);
        }
    }

    @Override
    public void moveGroupsToSelected(ActionMode actionMode, String title) {
        // The folder adapter is built from the given title, and the dialog is bound to the current
        // action mode.
        GroupCardDialogUtil.createMoveFolderDialog(getContext(), getState().scope,
                mFolderListController.getAdapter(title), actionMode, title).show();
        // Recorded in shared state after show() so that other components can see a dialog is open.
        getState().isShowingDialog = true;
    }

    @Override
    public void openThreadCard(BaseActivity baseActivity, CardGroupInfo group, long groupId, long threadId) {
        String localFolder = getState().getLocalFolder();
        // The self-note group is recognised by comparing its id with the account's self-note group
        // id. It opens the unified self-note screen without click tracking.
        if (group.getId() == SolnerioUtil.getSelfNoteGroupId(mDataSource, group.getAccount())) {
            baseActivity.goToUnifiedSelfNote(localFolder);
        } else {
            AdTracker.getInstance().submitEvent(AdTracker.TYPE_CLICK_ON_CARDS);
            AppTracker.getTrackerInstance().trackEvent(AppTracker.MAT_CLICK_ON_CARDS);
            baseActivity.goToConvThread(localFolder, groupId, threadId);
            mGA.trackButtonClick("group_card_thread");
        }

        // Runs after either branch. Opening any group clears its contain_new value in the database
        // when it is set.
        if (group.getContain_new() > 0) {
            mDataSource.updateGroupContainNewValue(group.getId(), 0);
        }
    }

    @Override
    public void checkNewEmail(String account, String localFolder, int requestCode) {
        // While a load is in progress, the request is only flagged in pendingCheckNewEmail and is
        // not issued here.
        if (getState().getIsLoading()) {
            getState().pendingCheckNewEmail = true;
        } else {
            LogUtil.d(TAG, "checkNewEmail|f:" + localFolder + "|rc:" + requestCode);
            MailServiceHelper.checkNewMail(getContext(), mDataSource, account, localFolder, requestCode, true);
        }
    }

    @Override
    public void syncLatestEmail(String account, String localFolder, boolean isFirstCheck) {
        // The sync amount is fixed at 500 for every call. The trailing 1 is passed to syncFolder
        // unchanged.
        int amount = 500;
        LogUtil.d(TAG, "syncLatestEmail|f:" + localFolder + "|amount:" + amount);
        MailServiceHelper.syncFolder(getContext(), mDataSource, account, localFolder, amount, isFirstCheck, 1);
    }

    @Override
    public void checkSyncStatus() {
        String localFolder = getState().getLocalFolder();
        // Starts as true and becomes false once any account has no minimum sync record for the
        // state's request codes.
        boolean finishSync = true;
        for (Account account : mState.getAccounts()) {
            // Opens a writable database on every pass of the loop.
            if (SyncRecordDataSource.getMinSyncRecord(mDataSource.getDbHelper().getWritableDatabase(), account.getEmail(), mState.getReqCodes()) == null) {
                finishSync = false;
                int requestCode = GroupCardUtil.getRequestCode(account.getEmail(), account.getProvider(), localFolder);
                // checkNewEmail runs immediately here unless a load was already in progress,
                // because setIsLoading(true) is only applied after the loop.
                checkNewEmail(account.getEmail(), localFolder, requestCode);
                syncLatestEmail(account.getEmail(), localFolder, true);
            } else {
                int requestCode = GroupCardUtil.getRequestCode(account.getEmail(), account.getProvider(), localFolder);
                ArrayList<String> remoteFolders = getRemoteFolder(account.getEmail(), account.getProvider(), localFolder);
                // An account that already has a sync record is not synced again. Only its old-mail
                // loading status is queried, for its mapped remote folders.
                MailServiceHelper.isLoadingOldMail(getContext(), account.getEmail(), remoteFolders, 0, requestCode);
            }
        }

        // The loading flag and the LOADING indicator are set once, and only when at least one
        // account started a fresh sync.
        if (!finishSync) {
            mState.setIsLoading(true);
            mLoadingStatusHelper.showLoadingStatus(LoadingStatus.LOADING);
        }
    }

    /**
     * An empty or null account gives a one-element list holding an empty string instead of a
     * provider folder mapping.
     */
    private ArrayList<String> getRemoteFolder(String account, int provider, String localFolder) {
        ArrayList<String> remoteFolders = new ArrayList<String>();
        if (TextUtils.isEmpty(account)) {
            remoteFolders.add("");
        } else {
            remoteFolders = MailFolderHelper.getProviderSyncFoldersMapping(getContext(), provider, account, localFolder);
        }
        return remoteFolders;
    }

    /**
     * Sets the loading flag before the request is sent, so checkNewEmail calls made during the
     * load are deferred.
     */
    public void requestLoadOldMail(String account, int provider, int folderDepth) {
        getState().setIsLoading(true);
        mLoadingStatusHelper.showLoadingStatus(LoadingStatus.LOADING);
        int requestCode = GroupCardUtil.getRequestCode(account, provider, getState().getLocalFolder());
        ArrayList<String> remoteFolders = MailFolderHelper.getProviderSyncFoldersMapping(getContext(), provider, account, getState().getLocalFolder());
        // The account's current task is interrupted (code 11) before the old-mail load is queued
        // with the given folderDepth.
        MailServiceHelper.interruptCurrentTask(getContext(), account, 11);
        MailServiceHelper.loadOldMail(getContext(), mDataSource, account, remoteFolders, folderDepth, requestCode, true);
    }
}

/*
 * Carries out group-card actions for one account folder, reading account, email, provider and
 * folder from the shared AccountFolderState. Bulk actions turn the selected cards into group ids
 * and pass them, with the current local folder, either to a new MessageHelperTask or to
 * GroupActionHelper. Read-state changes run inline through MessageSeenHelper, then post an
 * AutoloadState event on the state's scope. Mail loading goes through MailServiceHelper, taking a
 * label path or a folder path by provider. The state's isLoading flag, raised by
 * requestLoadOldMail, makes checkNewEmail record a pending check instead of sending one.
 */
package com.solnerio.fragment.groupcard;

import android.content.Context;
import android.view.ActionMode;

import com.solnerio.ads.AdTracker;
import com.solnerio.activity.BaseActivity;
import com.solnerio.analytics.AppTracker;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.logging.events.AutoloadState;
import com.solnerio.mail2.GroupActionHelper;
import com.solnerio.mail2.MessageSeenHelper;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.fragment.groupcard.ui.FolderListController;
import com.solnerio.fragment.groupcard.ui.LoadingStatus;
import com.solnerio.fragment.groupcard.ui.LoadingStatusHelper;
import com.solnerio.fragment.groupcard.util.GroupCardDialogUtil;
import com.solnerio.fragment.groupcard.util.GroupCardGA;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.task.MessageHelperTask;
import com.solnerio.task.MessageHelperTaskParam;
import com.solnerio.util.LogUtil;
import com.solnerio.util.MailFolderHelper;
import com.solnerio.util.SolnerioUtil;

import java.util.ArrayList;

public class AccountFolderActionController extends AccountFolderComponent implements ActionController {
    private static final String TAG = "AccountFolderActionController";

    private DataSource mDataSource;
    private LoadingStatusHelper mLoadingStatusHelper;
    private FolderListController mFolderListController;
    /**
     * Used only to record which kind of thread card was opened.
     */
    private GroupCardGA mGA;

    public AccountFolderActionController(Context context, AccountFolderState state,
                                         LoadingStatusHelper loadingStatusHelper,
                                         FolderListController folderListController,
                                         DataSource dataSource, GroupCardGA ga) {
        super(context, state);
        mDataSource = dataSource;
        mLoadingStatusHelper = loadingStatusHelper;
        mFolderListController = folderListController;
        mGA = ga;
    }

    @Override
    public void archiveGroups(CardGroupInfo[] groups) {

        LogUtil.d(TAG, "onArchive");

        // The first argument selects the task's operation; the group ids come from the selected
        // cards and the source folder is the current local folder, with the last two slots left
        // null.
        MessageHelperTaskParam p = new MessageHelperTaskParam(
                5,
                getContext(),
                getEmail(),
                mDataSource,
                CardGroupInfo.obtainGroupIds(groups),
                getLocalFolder(),
                null,
                null);

        new MessageHelperTask().execute(p);
    }

    @Override
    public void deleteGroups(CardGroupInfo[] groups) {

        LogUtil.d(TAG, "onDelete");

        // Same parameter layout as archiveGroups; only the operation code differs.
        MessageHelperTaskParam p = new MessageHelperTaskParam(
                9,
                getContext(),
                getEmail(),
                mDataSource,
                CardGroupInfo.obtainGroupIds(groups),
                getLocalFolder(),
                null,
                null);

        new MessageHelperTask().execute(p);
    }

    @Override
    public void moveGroupsToInbox(CardGroupInfo[] groups) {

        LogUtil.d(TAG, "onMoveToInbox");

        MessageHelperTaskParam p = new MessageHelperTaskParam(
                1,
                getContext(),
                getEmail(),
                mDataSource,
                CardGroupInfo.obtainGroupIds(groups),
                getLocalFolder(),
                null,
                null);

        new MessageHelperTask().execute(p);
    }

    @Override
    public void moveGroupsToSocialPromotion(CardGroupInfo[] groups) {

        MessageHelperTaskParam p = new MessageHelperTaskParam(
                13,
                getContext(),
                getEmail(),
                mDataSource,
                CardGroupInfo.obtainGroupIds(groups),
                getLocalFolder(),
                null,
                null);

        new MessageHelperTask().execute(p);
    }

    @Override
    public void markGroupsAsRead(CardGroupInfo[] groups) {
        // Groups are updated one call at a time on the calling thread; an empty selection makes no
        // calls but still posts the event below.
        long[] groupIds = CardGroupInfo.obtainGroupIds(groups);
        for (int i = 0; i < groupIds.length; i++) {
            MessageSeenHelper.setFolderThreadsSeen(
                    getContext(),
                    mDataSource,
                    getEmail(),
                    getLocalFolder(),
                    groupIds[i],
                    true);
        }

        // Posted once after the whole batch, on this folder's scope only.
        postEvent(new AutoloadState(false));
    }

    @Override
    public void markGroupsAsUnreadForLatestThreads(CardGroupInfo[] groups) {
        long[] groupIds = CardGroupInfo.obtainGroupIds(groups);

        for (int i = 0; i < groupIds.length; i++) {
            // Unlike markGroupsAsRead, this goes through setLatestThreadsSeen with false as the
            // seen flag and a fixed 3 as the last argument.
            MessageSeenHelper.setLatestThreadsSeen(
                    getContext(),
                    mDataSource,
                    getEmail(),
                    getLocalFolder(),
                    groupIds[i],
                    false,
                    3);
        }

        postEvent(new AutoloadState(false));
    }

    @Override
    public void moveGroupsToSpam(CardGroupInfo[] groups) {
        // Goes straight to GroupActionHelper with the application context instead of a
        // MessageHelperTask, naming the destination by folder constant.
        GroupActionHelper.moveGroups(
                getContext().getApplicationContext(),
                getEmail(),
                mDataSource,
                CardGroupInfo.obtainGroupIds(groups),
                getLocalFolder(),
                MailFolderConst.WEMAIL_SPAM);
    }

    @Override
    public void moveGroupsToFolder(CardGroupInfo[] groups, String folder) {
        GroupActionHelper.moveGroups(
                getContext().getApplicationContext(),
                getEmail(),
                mDataSource,
                CardGroupInfo.obtainGroupIds(groups),
                getLocalFolder(),
                folder);
    }

    @Override
    public void moveGroupsToSelected(ActionMode mode, String selected) {
        // The dialog is built from the state's scope, the folder list adapter and the action mode.
        GroupCardDialogUtil.createMoveFolderDialog(
                getContext(),
                getState().scope,
                mFolderListController.getAdapter(),
                mode,
                null).show();

        // Raised right after show(), so other components sharing the state can see a dialog is up.
        getState().isShowingDialog = true;
    }

    @Override
    public void openThreadCard(BaseActivity activity, CardGroupInfo groupInfo, long convId, long selectedMessageId) {
        String fromFolder = getLocalFolder();

        // The self-note group is found by comparing ids with the one SolnerioUtil looks up for
        // this account; it opens the self-note screen instead of a conversation and is tracked
        // under its own label.
        if (groupInfo.getId() == SolnerioUtil.getSelfNoteGroupId(mDataSource, getAccount())) {
            activity.goToSelfNote(getEmail(), fromFolder);
            mGA.trackButtonClick("self_note_card_thread");

        } else {
            // Ordinary cards record a click with both trackers, then open conversation convId
            // focused on selectedMessageId.
            AdTracker.getInstance().submitEvent(AdTracker.TYPE_CLICK_ON_CARDS);
            AppTracker.getTrackerInstance().trackEvent(AppTracker.MAT_CLICK_ON_CARDS);
            activity.goToConvThread(fromFolder, convId, selectedMessageId);
            mGA.trackButtonClick("group_card_thread");
        }

        // Clears the group's new-content marker whichever branch ran; a value of zero or less
        // skips the database write.
        if (groupInfo.getContain_new() > 0) {
            mDataSource.updateGroupContainNewValue(groupInfo.getId(), 0);
        }
    }

    @Override
    public void checkNewEmail(String email, String folder, int showError) {

        // we are loading old mail, check new email must be pending
        if (getState().getIsLoading()) {
            // No request is sent now; the flag only records that a check was asked for while
            // loading.
            getState().pendingCheckNewEmail = true;
        } else {
            LogUtil.d(TAG, "checkNewEmail|f:" + folder + "|rc:" + showError);
            MailServiceHelper.checkNewMail(getContext(), mDataSource, email, folder, showError, true);
        }
    }

    @Override
    public void syncLatestEmail(String email, String folder, boolean showError) {
        LogUtil.d(TAG, "syncLatestEmail|f:" + folder + "|amount:500");
        // Requests the newest 500 messages, the same amount written to the log.
        MailServiceHelper.syncFolder(
                getContext(), mDataSource, email, folder, 500, showError, 1);
    }

    @Override
    public void checkSyncStatus() {
        String localFolder = getLocalFolder();
        int loadMailRequestCode = getAccountFolderState().getLoadMailRequestCode();

        // Both branches ask whether old mail is still loading for the folder's remote names under
        // the state's request code; they differ only in the fourth argument, 0 for a plain folder
        // and 1 for a label.
        if (!MailFolderConst.isLabel(getProvider(), localFolder)) {
            ArrayList<String> remoteFolder = getRemoteFolder();

            MailServiceHelper.isLoadingOldMail(
                    getContext(), getEmail(), remoteFolder, 0, loadMailRequestCode);
            
        } else {
            ArrayList<String> remoteFolder = getRemoteFolder();

            MailServiceHelper.isLoadingOldMail(
                    getContext(), getEmail(), remoteFolder, 1, loadMailRequestCode);
        }
    }

    /**
     * Does nothing without an account. Otherwise it sets isLoading before starting the load, which
     * makes checkNewEmail defer, and shows the loading status.
     */
    public void requestLoadOldMail(int amount) {
        String localFolder = getLocalFolder();
        int loadMailRequestCode = getAccountFolderState().getLoadMailRequestCode();

        if (getAccount() != null) {
            getState().setIsLoading(true);
            mLoadingStatusHelper.showLoadingStatus(LoadingStatus.LOADING);

            // Labels load by local label name; plain folders first interrupt the account's current
            // task, then load old mail for the mapped remote folders.
            if (MailFolderConst.isLabel(getProvider(), localFolder)) {
                MailServiceHelper.loadMailByLabel(
                        getContext(),
                        mDataSource,
                        getEmail(),
                        localFolder,
                        true,
                        amount,
                        loadMailRequestCode);

            } else {
                MailServiceHelper.interruptCurrentTask(
                        getContext(), getEmail(), 11);
                MailServiceHelper.loadOldMail(
                        getContext(), mDataSource, getEmail(), getRemoteFolder(), amount, loadMailRequestCode, true);
            }
        }
    }

    /**
     * With no email, returns a single-entry list holding an empty string instead of asking for the
     * provider mapping from the local folder to remote names.
     */
    private ArrayList<String> getRemoteFolder() {
        ArrayList<String> remoteFolders = new ArrayList<String>();

        if (getEmail() == null) {
            remoteFolders.add("");

        } else {
            remoteFolders = MailFolderHelper.getProviderSyncFoldersMapping(
                    getContext(), getProvider(), getEmail(), getLocalFolder());
        }

        return remoteFolders;
    }
}

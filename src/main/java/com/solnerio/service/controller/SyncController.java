/*
 * Reconciles locally stored messages with the server state of an account's folders. syncFolders
 * reads the newest stored UIDs for each folder and passes them to syncMails. syncMails throttles
 * repeat syncs through the shared lastSyncTime map and picks a Gmail or a generic IMAP fetch by
 * provider. The fetch reports back through a listener that works inside one database transaction:
 * it deletes messages the server no longer reports, updates seen, flagged and Gmail label state,
 * then refreshes affected threads and groups. Finished syncs send a sync-complete intent and clear
 * or report the sync_folder timer that syncMails started.
 */
package com.solnerio.service.controller;

import android.content.Context;
import android.database.SQLException;

import javax.mail.MessagingException;
import com.solnerio.CrashReport;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.database.DataSource;
import com.solnerio.exception.CannotConnectToIMAPHostException;
import com.solnerio.exception.GetUIDValidityFailedException;
import com.solnerio.helper.GroupingHelper;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.helper.MessageHelper;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.model.MailExtraInfo;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.service.listener.OnFetchMailInfoFinishListener;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TimeEvent;
import com.solnerio.util.TimerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class SyncController extends MailServiceComponent {

    /**
     * Time in epoch milliseconds of the last dispatched sync, keyed by the account email joined
     * directly to the folder name. It is read and written only in syncMails, and a missing key
     * reads as 0, so a first sync is never throttled.
     */
    private ConcurrentHashMap<String, Long> lastSyncTime = new ConcurrentHashMap<String, Long>();

    public SyncController(Context c, DataSource ds) {
        super(c, ds);
    }

    /**
     * Syncs each listed folder in order, then starts a body download for stored messages whose
     * content is incomplete. fetchCount bounds how many of the newest stored UIDs are checked per
     * folder, and lastSyncFolder only decides whether syncMails validates a folder or a label. An
     * exception escaping syncMails, such as a rethrown MessagingException, stops the loop before
     * later folders and before the content fetch.
     */
    public void syncFolders(final IMAPClient client, final Account account,
            final ArrayList<String> folders, final String lastSyncFolder,
            final int fetchCount, final boolean addToQueueIfRecentlySynced) {
        DebugLogger.e("a:" + account.getEmail() + "|f:" + folders.toString());
        DataSource ds = getDS();
        for (String folder : folders) {
            // The check is limited to UIDs already stored locally, so this pass reconciles changes
            // and deletions of known messages.
            long[] uids = ds.getLatestMessageUIDs(account.getEmail(),
                    folder, fetchCount);
            // A folder with nothing stored still sends a completion intent.
            if (uids == null || uids.length == 0) {
                DebugLogger.d("a:" + account.getEmail() + "|f:" + folder
                        + "|no uid to sync ");
                sendSyncMailCompleteIntent(account);
            } else {
                syncMails(client, account, folder, lastSyncFolder, uids,
                        addToQueueIfRecentlySynced);
            }
        }

        // get messages without body download yet
        ArrayList<Long> messageIds = new ArrayList<Long>();
        // Fills messageIds with stored messages whose body has not been downloaded; the content
        // fetch is requested only when at least one is found.
        ds.loadIncompleteMessageId(account.getEmail(),
                messageIds, 8);
        if (messageIds.size() > 0) {
            MailServiceHelper.fetchMailContent(this.getContext(),
                    ds, account.getEmail(), messageIds, 3);
        }
    }

    /**
     * Runs one folder sync in this order: start the timer, validate, apply the 30-second throttle,
     * dispatch by provider, record the sync time. GetUIDValidityFailedException and
     * CannotConnectToIMAPHostException are absorbed here, while MessagingException is logged and
     * then rethrown unchanged to the caller.
     */
    private void syncMails(final IMAPClient client, final Account account,
            final String folder, final String lastSyncFolder, final long[] uids,
            final boolean addToQueueIfRecentlySynced) {
        // The TimeEvent string is the TimerUtil key, and the listener callbacks rebuild a
        // TimeEvent from the same email, provider and folder to look up and remove this start
        // time.
        TimeEvent event = new TimeEvent("sync_folder", account != null ? account.getEmail() : null,
                account != null ? account.getProvider() : 0, folder);
        TimerUtil.recordStartTime(event.toString());
        DataSource ds = getDS();
        // With no usable account there is nothing to fetch, so the timer entry is dropped and
        // completion is reported at once.
        if (accountNotAvaliable(account)) {
            DebugLogger.e("a:null|f:" + folder);
            sendSyncMailCompleteIntent(account);
            TimerUtil.removeTimeEvent(event.toString());
        } else {
            try {
                // declares the checked exceptions caught below
                if (false) {
                    throw (GetUIDValidityFailedException) null;
                }
                if (false) {
                    throw (MessagingException) null;
                }
                // lastSyncFolder, not folder, decides the branch: when it is a label for this
                // provider, the label is validated instead of the folder.
                if (!MailFolderConst.isLabel(account.getProvider(), lastSyncFolder)) {
                    ValidateUtil.validateFolder(ds, account, folder);
                } else {
                    ValidateUtil.validateLabel(ds, account, lastSyncFolder);
                }
                String key = account.getEmail() + folder;
                // With no entry the value is 0, so the elapsed time equals the whole current epoch
                // time, far above the threshold.
                long lastSyncTime = this.lastSyncTime.get(key) == null ? 0
                        : this.lastSyncTime.get(key).longValue();
                // Example: a last sync at 1,000,000 ms and a current time of 1,020,000 ms give
                // 20,000 < 30,000, so the sync is skipped; at 1,031,000 ms it runs. Passing
                // addToQueueIfRecentlySynced as true bypasses the throttle.
                if (!addToQueueIfRecentlySynced
                        && (System.currentTimeMillis() - lastSyncTime) < 30 * 1000) {// 30s
                    DebugLogger.d("a:" + account.getEmail() + "|f:"
                            + folder + "|just synced recently, skip sync");
                    sendSyncMailCompleteIntent(account);
                    TimerUtil.removeTimeEvent(event.toString());
                } else {
                    // Provider 0 takes the Gmail path with labels, and 1, 2, 3 and 5 take the
                    // flag-only IMAP path. Other values only log: they send no completion intent
                    // and leave the timer entry in place.
                    switch (account.getProvider()) {
                        case 0:
                            _syncGmailFolder(client, account, folder, uids,
                                    addToQueueIfRecentlySynced);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                            _syncIMAPFolder(client, account, folder, uids,
                                    addToQueueIfRecentlySynced);
                            break;
                        default:
                            DebugLogger
                                    .e("not supported for a:"
                                            + account.getEmail() + "|p:"
                                            + account.getProvider());
                            break;
                    }
                    // Stamped only after dispatch returns without an exception, so a failed sync
                    // does not throttle a retry; a skipped sync keeps the older stamp.
                    this.lastSyncTime.put(key, System.currentTimeMillis());
                }
            }  catch (GetUIDValidityFailedException e) {
                // A UID-validity failure is reported as a handled error, and the sync ends here
                // without propagating.
                CrashReport.logHandledException(e);
                LogUtil.printStackTrace(e);
                sendSyncMailCompleteIntent(account);
                TimerUtil.removeTimeEvent(event.toString());
            } catch (MessagingException e) {
                CrashReport.logHandledException(e);
                LogUtil.printStackTrace(e);
                sendSyncMailCompleteIntent(account);
                TimerUtil.removeTimeEvent(event.toString());
                // sneakyThrow never returns; the throw statement only lets the compiler see this
                // branch end.
                throw sneakyThrow(e);
            } catch (CannotConnectToIMAPHostException e) {
                // Connection failures are printed but not sent to the crash reporter, and they are
                // not rethrown.
                LogUtil.printStackTrace(e);
                sendSyncMailCompleteIntent(account);
                TimerUtil.removeTimeEvent(event.toString());
            }
        }
    }

    /**
     * Asks the client for Gmail info on the given UIDs and reconciles the result in the listener.
     * The listener closes over emailInfoMap and messages, which it clears and refills on each
     * callback.
     */
    private void _syncGmailFolder(final IMAPClient client,
            final Account account, final String folder,
            final long[] uids, final boolean addToQueueIfRecentlySynced) throws MessagingException, CannotConnectToIMAPHostException{
        if (accountNotAvaliable(account)) {
            DebugLogger.e("a:null ");
            sendSyncMailCompleteIntent(account);
        } else {
            final HashMap<Long, MailExtraInfo> emailInfoMap = new HashMap<Long, MailExtraInfo>();
            final ArrayList<SolnerioMessage> messages = new ArrayList<SolnerioMessage>();
            final Context context = getContext();
            final DataSource ds = getDS();
            OnFetchMailInfoFinishListener listener = new OnFetchMailInfoFinishListener() {

                @Override
                public void onInfoFetched(Object[] emailInfo) {
                    TimeEvent event = new TimeEvent(
                            "sync_folder", account.getEmail(), account.getProvider(), folder);
                    int count = ds.getTaskCountExcept(account.getEmail(),
                            2);
                    int pendingCount = ds.getPendingTaskCountExcept(account.getEmail(),
                            2);
                    // When the caller did not ask to queue and other tasks for this account are
                    // queued or pending, the fetched info is discarded and a new sync of this
                    // folder is appended behind those tasks.
                    if (!addToQueueIfRecentlySynced
                            && (count + pendingCount) > 0) {
                        MailServiceHelper.syncFolder(context, ds,
                                account.getEmail(), folder, 500, false,
                                2);
                        DebugLogger.e("More than one non sync tasks exists, add sync to the end|a:"
                                        + account.getEmail()
                                        + "|f:"
                                        + folder
                                        + "|u:"
                                        + Arrays.toString(uids));
                        // The timer entry is removed without sending timing because no update was
                        // applied.
                        TimerUtil.removeTimeEvent(event.toString());
                    } else {
                        // All deletes and updates for this batch share one transaction. If an
                        // SQLException occurs, setTransactionSuccessful is skipped and
                        // endTransaction rolls the whole batch back.
                        ds.getDbHelper().getWritableDatabase()
                                .beginTransactionNonExclusive();
                        try {
                            emailInfoMap.clear();
                            // Maps each UID the server returned to its info; local messages whose
                            // UID is absent from the map are treated as deleted in updateMessages.
                            for (Object object : emailInfo) {
                                GmailExtraInfo _emailInfo = (GmailExtraInfo) object;
                                emailInfoMap.put(_emailInfo.uid, _emailInfo);
                            }
                            messages.clear();
                            // Loads local rows for the same UIDs that were sent to the server, so
                            // each requested UID either matches server info or is deleted.
                            ds.loadMessagesByUid(account.getEmail(),
                                    folder, messages, uids, false);
                            updateMessages(account.getEmail(), messages,
                                    emailInfoMap);
                            ds.getDbHelper().getWritableDatabase()
                                    .setTransactionSuccessful();
                        } catch (SQLException e) {
                            CrashReport.logHandledException(e);
                            LogUtil.printStackTrace(e);
                        } finally {
                            ds.getDbHelper().getWritableDatabase()
                                    .endTransaction();
                        }

                        // Timing is labelled with the number of info entries the server returned.
                        Integer ms = TimerUtil.getDuration(event.toString());
                        TimerUtil.removeTimeEvent(event.toString());
                        GATrackerManager.sendTiming(event.getAction(), ms,
                                event.getProvider(), String.valueOf(emailInfo.length));
                    }
                    // Sent after both the requeue branch and the update branch.
                    sendSyncMailCompleteIntent(account);
                }

                @Override
                public void onError(Exception ex) {
                    // ignore imap errors
                    DebugLogger.e("_syncGmailFolder.onError a:"
                            + account.getEmail() + "|f:" + folder + "|u:"
                            + Arrays.toString(uids));
                    // On error no local rows are touched and no timing is sent.
                    emailInfoMap.clear();
                    LogUtil.printStackTrace(ex);
                    sendSyncMailCompleteIntent(account);
                    TimerUtil.removeTimeEvent(new TimeEvent(
                            "sync_folder", account.getEmail(), account.getProvider(), folder).toString());
                }

                @Override
                public void onNoInfoFetched() {
                    // With no info returned nothing is deleted or updated, yet timing is still
                    // sent with a count of 0.
                    DebugLogger.d("a:" + account.getEmail() + "|f:" + folder
                            + "|u:" + Arrays.toString(uids));
                    emailInfoMap.clear();
                    sendSyncMailCompleteIntent(account);
                    TimeEvent event = new TimeEvent(
                            "sync_folder", account.getEmail(), account.getProvider(), folder);
                    Integer ms = TimerUtil.getDuration(event.toString());
                    TimerUtil.removeTimeEvent(event.toString());
                    GATrackerManager.sendTiming(event.getAction(), ms,
                            event.getProvider(), String.valueOf(0));
                }
            };
            DebugLogger.d("a:" + account.getEmail() + "|f:" + folder + "|u:"
                    + Arrays.toString(uids));
            // The result, the completion intent and the timing are all handled in the listener
            // callbacks, not after this call.
            client.fetchGmailInfo(account, folder, uids, listener);
        }
    }

    /**
     * Follows the same flow as _syncGmailFolder for the other IMAP providers. Server flags come
     * through fetchMailFlag and are cast to MailExtraInfo, so only seen and flagged state and
     * deletions are reconciled. With no usable account this method only logs.
     */
    private void _syncIMAPFolder(final IMAPClient client,
            final Account account, final String folder,
            final long[] uids, final boolean addToQueueIfRecentlySynced) throws MessagingException, CannotConnectToIMAPHostException {
        if (accountNotAvaliable(account)) {
            DebugLogger.e("a:null");
        } else {
            final HashMap<Long, MailExtraInfo> emailInfoMap = new HashMap<Long, MailExtraInfo>();
            final ArrayList<SolnerioMessage> messages = new ArrayList<SolnerioMessage>();
            final Context context = getContext();
            final DataSource ds = getDS();
            OnFetchMailInfoFinishListener listener = new OnFetchMailInfoFinishListener() {

                @Override
                public void onInfoFetched(Object[] emailInfo) {
                    TimeEvent event = new TimeEvent(
                            "sync_folder", account.getEmail(), account.getProvider(), folder);
                    int count = ds.getTaskCountExcept(account.getEmail(),
                            2);
                    int pendingCount = ds.getPendingTaskCountExcept(account.getEmail(),
                            2);
                    if (!addToQueueIfRecentlySynced
                            && (count + pendingCount) > 0) {
                        MailServiceHelper.syncFolder(context, ds,
                                account.getEmail(), folder, 500, false,
                                2);
                        DebugLogger.e("More than one non sync tasks exists, add sync to the end|a:"
                                        + account.getEmail()
                                        + "|f:"
                                        + folder
                                        + "|u:"
                                        + Arrays.toString(uids));
                        TimerUtil.removeTimeEvent(event.toString());
                    } else {
                        DebugLogger
                                .d("amount:" + (emailInfo.length) + "|a:"
                                        + account.getEmail() + "|f:" + folder
                                        + "|u:" + Arrays.toString(uids));
                        // Same single-transaction rule as the Gmail path: an SQLException rolls
                        // back the whole batch.
                        ds.getDbHelper().getWritableDatabase()
                                .beginTransactionNonExclusive();
                        try {
                            emailInfoMap.clear();
                            for (Object object : emailInfo) {
                                MailExtraInfo _emailInfo = (MailExtraInfo) object;
                                emailInfoMap.put(_emailInfo.uid, _emailInfo);
                            }
                            messages.clear();
                            ds.loadMessagesByUid(account.getEmail(),
                                    folder, messages, uids, false);
                            updateMessages(account.getEmail(), messages,
                                    emailInfoMap);
                            ds.getDbHelper().getWritableDatabase()
                                    .setTransactionSuccessful();
                        } catch (SQLException e) {
                            CrashReport.logHandledException(e);
                            LogUtil.printStackTrace(e);
                        } finally {
                            ds.getDbHelper().getWritableDatabase()
                                    .endTransaction();
                        }

                        Integer ms = TimerUtil.getDuration(event.toString());
                        TimerUtil.removeTimeEvent(event.toString());
                        GATrackerManager.sendTiming(event.getAction(), ms,
                                event.getProvider(), String.valueOf(emailInfo.length));
                    }
                    sendSyncMailCompleteIntent(account);
                }

                @Override
                public void onError(Exception ex) {
                    // ignore imap errors
                    DebugLogger.e("_syncIMAPFolder.onError a:"
                            + account.getEmail() + "|f:" + folder + "|u:"
                            + Arrays.toString(uids));
                    emailInfoMap.clear();
                    LogUtil.printStackTrace(ex);
                    sendSyncMailCompleteIntent(account);
                    TimerUtil.removeTimeEvent(new TimeEvent(
                            "sync_folder", account.getEmail(), account.getProvider(), folder).toString());
                }

                @Override
                public void onNoInfoFetched() {
                    DebugLogger.d("a:" + account.getEmail() + "|f:" + folder
                            + "|u:" + Arrays.toString(uids));
                    emailInfoMap.clear();
                    sendSyncMailCompleteIntent(account);

                    TimeEvent event = new TimeEvent(
                            "sync_folder", account.getEmail(), account.getProvider(), folder);
                    Integer ms = TimerUtil.getDuration(event.toString());
                    TimerUtil.removeTimeEvent(event.toString());
                    GATrackerManager.sendTiming(event.getAction(), ms,
                            event.getProvider(), String.valueOf(0));
                }
            };
            DebugLogger.d("a:" + account.getEmail() + "|f:" + folder + "|u:"
                    + Arrays.toString(uids));
            // Results arrive only through the listener above.
            client.fetchMailFlag(account, folder, false, uids, listener);
        }
    }

    /**
     * Applies server state to local messages in three passes: per-message deletes and updates,
     * then a cached-value refresh for threads whose seen or flagged state changed, then regrouping
     * of threads whose messages or labels changed, followed by their groups. The sets deduplicate
     * IDs, so each thread or group is refreshed once however many of its messages changed.
     * Example: local UIDs 10 and 11 in thread 7, and the server returns only 11, marked seen while
     * the local copy is unseen. UID 10 is deleted and 11 is marked seen, and thread 7 gets one
     * cached-value update and one regroup.
     */
    private void updateMessages(String accountEmail,
            ArrayList<SolnerioMessage> messages,
            HashMap<Long, MailExtraInfo> emailInfoMap) {
        DebugLogger.d("a:" + accountEmail + "|msgs count:" + messages.size());
        HashSet<Long> threadIds = new HashSet<Long>();
        HashSet<Long> groupIds = new HashSet<Long>();
        // Despite its name this set holds thread IDs; these threads get only a cached-value
        // refresh, not regrouping.
        HashSet<Long> updateCachedValueGroupIds = new HashSet<Long>();
        DataSource ds = getDS();
        for (SolnerioMessage message : messages) {
            MailExtraInfo _emailInfo = emailInfoMap.get(message.getUid());
            // A UID with no server info is taken as removed from the folder on the server.
            if (_emailInfo == null) {
                DebugLogger.d("a:" + accountEmail + "|u:"
                        + message.getUid() + "|deleteMsg");
                long groupIdBeforeDelete = ds.findGroupIdByThreadId(message
                        .getThreadId()); // must be read before delete
                ds.deleteMessage(accountEmail, message);
                // The thread joins the regroup pass because its set of messages changed.
                threadIds.add(message.getThreadId());
                sendMailDeletedIntent(groupIdBeforeDelete,
                        message.getThreadId(), message.getId());
            } else {
                if (message.isSeen() != _emailInfo.isSeen()) {
                    DebugLogger.d("a:" + accountEmail + "|u:"
                            + message.getUid() + "|update seen:"
                            + _emailInfo.isSeen());
                    ds.updateMessageSeenStatus(message.getId(),
                            message.getThreadId(), _emailInfo.isSeen());
                    updateCachedValueGroupIds.add(message.getThreadId());
                }

                // Flagged state is written when local and server differ, and also whenever the
                // local flag was never initialized, even if the values match.
                if (!message.isFlaggedFlagInitialized()
                        || message.isImportant() != _emailInfo.isFlagged()) {
                    DebugLogger.d("a:" + accountEmail + "|u:"
                            + message.getUid() + "|update flagged:"
                            + _emailInfo.isFlagged());
                    ds.updateMessageImportantStatus(message.getId(),
                            message.getThreadId(), _emailInfo.isFlagged());
                    updateCachedValueGroupIds.add(message.getThreadId());
                }

                if (_emailInfo instanceof GmailExtraInfo) {
                    GmailExtraInfo __emailInfo = (GmailExtraInfo) _emailInfo;
                    GmailExtraInfo localMailExtra = message.getGmailExtraInfo();
                    // Labels are compared element by element in order, so the same labels in a
                    // different order count as a change.
                    if (!Arrays.equals(localMailExtra.labels, __emailInfo.labels)) {
                        DebugLogger.d("a:" + accountEmail + "|u:"
                                + __emailInfo.uid + "|local labels:"
                                + Arrays.toString(localMailExtra.labels)
                                + "|update labels:"
                                + Arrays.toString(__emailInfo.labels));
                        MessageHelper.updateMessage(accountEmail, ds,
                                message, __emailInfo);
                        // A label change sends the thread through the regroup pass, as a deletion
                        // does.
                        threadIds.add(message.getThreadId());
                    }
                }
            }
        }

        for (long threadId : updateCachedValueGroupIds) {
            ds.updateThreadCachedValue(threadId, false, -1);
        }
        // Groups are notified once for the whole batch rather than once per thread.
        if(!updateCachedValueGroupIds.isEmpty()) {
            ds.notifyGroupChange();
        }

        for (long threadId : threadIds) {
            DebugLogger.d("a:" + accountEmail + "|t:" + threadId
                    + " updating affected thread");
            // Collects the thread's group so that each distinct group is updated once in the next
            // loop.
            long groupId = ds.findGroupIdByThreadId(threadId);
            groupIds.add(groupId);
            // update message and thread first, then update group
            GroupingHelper.updateThread(ds, accountEmail, threadId);
        }

        for (long groupId : groupIds) {
            DebugLogger.d("a:" + accountEmail + "|g:" + groupId
                    + " updating affected group");
            GroupingHelper.updateGroup(ds, accountEmail, groupId);
        }
    }

    /**
     * Delegates to the result intent helper from MailServiceComponent.
     */
    private void sendSyncMailCompleteIntent(Account account) {
        getResultIntentHelper().sendSyncMailCompleteIntent(account);
    }

    private void sendMailDeletedIntent(long groupId, long threadId,
            long messageId) {
        getResultIntentHelper().sendMailDeletedIntent(groupId, threadId,
                messageId);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception propagates
        // as-is. The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

/*
 * Moves, deletes and relabels mail threads by changing local rows inside a database transaction
 * and only then queueing remote requests through the mail service. moveThreads picks the path by
 * provider: providers 1, 2, 3 and 5 get a folder move. Provider 0 either swaps labels when both
 * folders map to All Mail, or moves and then adds a label when the target is All Mail. Deleting is
 * a move to the trash folder. Moved messages are copied to a temp table and deleted locally, and
 * one deletion intent is sent per message.
 */
package com.solnerio.mail2;

import android.content.Context;
import android.database.SQLException;
import android.text.TextUtils;

import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.GroupingHelper;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.helper.MessageHelper;
import com.solnerio.model.MessageThread;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.service.controller.ResultIntentHelper;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.MailFolderHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ThreadActions {
    /**
     * Resolves the remote target folder and, in one transaction, deletes every message not already
     * there and refreshes the affected threads and groups. Afterwards it sends per-message
     * deletion intents and one remote move per source folder.
     */
    private static void moveThreadsToFolder(Context context, DataSource ds, String account_email,
                                             MessageThread[] threads, String to_folder) {
        int provider = AccountHelper.getAccountProvider(context, account_email);
        String to_remote_folder = MailFolderHelper.getProviderDefaultFolderMapping(context, provider, account_email, to_folder);
        // Provider 0 uses the Gmail attribute mapping instead of the default folder mapping. An
        // empty result ends the call with nothing changed.
        if (provider == 0) {
            to_remote_folder = MailFolderConst.getGmailRemoteFolderAttributeMapping(to_folder);
        }
        if (TextUtils.isEmpty(to_remote_folder)) {
            return;
        }
        // The two maps key UIDs and message ids by source folder. Threads and groups are sets so
        // each is refreshed once.
        HashMap<String, ArrayList<Long>> mailUidsMap = new HashMap<>();
        HashMap<String, ArrayList<Long>> messageIdsMap = new HashMap<>();
        HashSet<Long> containGroupIds = new HashSet<>();
        HashSet<Long> threadIds = new HashSet<>();
        HashSet<Long> messageIds = new HashSet<>();
        // deletedThreads gets one entry per deleted message, so it stays index-aligned with
        // deletedMessages.
        ArrayList<MessageThread> deletedThreads = new ArrayList<>();
        ArrayList<SolnerioMessage> deletedMessages = new ArrayList<>();

        try {
            ds.getDbHelper().getWritableDatabase().beginTransaction();
            for (MessageThread thread : threads) {
                LogReport.i("moveThreads", "t:" + thread.getId() + "|to f:" + to_remote_folder + "a:" + account_email);
                List<SolnerioMessage> messages = new ArrayList<>();
                ds.loadMessages(account_email, messages, thread.getId(), false);
                for (SolnerioMessage message : messages) {
                    String from_remote_folder = message.getRemoteFolder();
                    // Messages already in the target folder are skipped entirely and keep their
                    // local rows.
                    if (TextUtils.equals(from_remote_folder, to_remote_folder)) {
                        LogReport.e("moveThreads", "t:" + thread.getId() + "|IGNORE SAME FOLDER " + "u:" + message.getUid() + "|m:" + message.getId() + "from f:" + message.getRemoteFolder() + "|to f:" + to_remote_folder + "|a:" + account_email);
                        continue;
                    }

                    // Pending-to-send and instant messages are still deleted locally below but are
                    // kept out of the remote move maps.
                    if (message.isInPendingToSendTable() || message.isInstantMessage()) {

                        LogReport.e("moveThreads", "t:" + thread.getId() + "|IGNORE PENDING OR IM " + "u:" + message.getUid() + "|m:" + message.getId() + "from f:" + message.getRemoteFolder() + "|to f:" + to_remote_folder + "|a:" + account_email);
                    } else {
                        LogReport.i("moveThreads", "t:" + thread.getId() + "|u:" + message.getUid() + "|m:" + message.getId() + "from f:" + message.getRemoteFolder() + "|to f:" + to_remote_folder + "|a:" + account_email);
                        ArrayList<Long> request_mail_uids = mailUidsMap.get(from_remote_folder);
                        ArrayList<Long> request_message_ids = messageIdsMap.get(from_remote_folder);
                        // A new list is created on first use of a source folder. The put is
                        // repeated on every message, which leaves an existing list unchanged.
                        if (request_mail_uids == null) {
                            request_mail_uids = new ArrayList<>();
                        }
                        if (request_message_ids == null) {
                            request_message_ids = new ArrayList<>();
                        }
                        request_mail_uids.add(message.getUid());
                        request_message_ids.add(message.getId());
                        mailUidsMap.put(from_remote_folder, request_mail_uids);
                        messageIdsMap.put(from_remote_folder, request_message_ids);
                    }
                    // Each message is copied to the temp table before its row is deleted. The log
                    // notes that later mail checks and syncing are left to handle it.
                    ds.addToTempMessageTable(account_email, message);
                    ds.deleteMessage(account_email, message);
                    deletedThreads.add(thread);
                    deletedMessages.add(message);
                    LogReport.i("MessageThreadHelper", "moveThreadsToFolder|" + "account:" + account_email + "|" + "delete the existing msgs. let checkNewMail and syncMail handle it");
                }

                threadIds.add(thread.getId());
                containGroupIds.add(thread.getGroupId());

            }
            // Threads and groups are recomputed only after all their messages are removed, within
            // the same transaction.
            for (Long thread_id : threadIds) {
                GroupingHelper.updateThread(ds, account_email, thread_id);
            }
            for (Long containGroupId : containGroupIds) {
                GroupingHelper.updateGroup(ds, account_email, containGroupId);
            }
            ds.getDbHelper().getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
            mailUidsMap.clear();
            messageIdsMap.clear();
            deletedThreads.clear();
            deletedMessages.clear();
        } finally {
            ds.getDbHelper().getWritableDatabase().endTransaction();
        }
        // Example: two messages deleted from thread 7 give two intents, each with thread 7's group
        // and id plus that message's id.
        for (int i = 0; i < deletedMessages.size(); i++) {
            MessageThread thread = deletedThreads.get(i);
            new ResultIntentHelper(context)
                    .sendMailDeletedIntent(thread.getGroupId(), thread.getId(), deletedMessages.get(i).getId());
        }
        // Runs after the transaction ends, so remote tasks start only once the local state has
        // been committed.
        for (String from_folder : messageIdsMap.keySet()) {
            ArrayList<Long> request_mail_uids = mailUidsMap.get(from_folder);
            ArrayList<Long> request_message_ids = messageIdsMap.get(from_folder);
            if (!request_message_ids.isEmpty()) {
                LogReport.i("moveThreads", "addTask u:" + request_mail_uids.toString() + "|m:" + request_mail_uids.toString() + "|f:" + from_folder + "|a" + account_email);
                // Only the UIDs are sent, unboxed to long[]. The request code comes from the
                // account, its provider and the target folder name.
                MailServiceHelper.moveMail(context, ds, account_email, org.apache.commons.lang3.ArrayUtils.toPrimitive(request_mail_uids.toArray(new Long[request_mail_uids.size()])), from_folder, to_remote_folder, GroupCardUtil.getRequestCode(account_email, AccountHelper.getAccountProvider(context, account_email), to_folder));
            }
        }
    }

    /**
     * Providers 1, 2, 3 and 5 always get a plain folder move. Any other provider except 0 is only
     * logged.
     */
    public static void moveThreads(Context context, DataSource ds, String account_email, MessageThread[] threads, String from_folder, String to_folder) {
        int provider = AccountHelper.getAccountProvider(context, account_email);
        switch (provider) {
            case 1:
            case 2:
            case 3:
            case 5:
                LogReport.i("moveThreads", "|to:" + to_folder + "|moveThreadstoFolder|a:" + account_email);
                moveThreadsToFolder(context, ds, account_email, threads, to_folder);
                break;
            case 0: // Gmail
                if (isBothInAllMail(provider, from_folder, to_folder)) { // if both moved from & to are in All Mail, we shall modify the label
                    LogReport.i("moveThreads", "|to:" + to_folder + "|addGmailLabel|a:" + account_email);
                    addLabelToThreads(context, ds, account_email, threads, MailFolderConst.getProviderDefaultFolderMapping(provider, to_folder));
                    if (!TextUtils.isEmpty(from_folder)) { // only remove the old label when a source folder is given
                        // load all threads of the affected groups in the source folder
                        ArrayList<Long> thread_group_ids = new ArrayList<>();
                        // Group ids are deduplicated with contains. All threads of those groups in
                        // the source folder are then loaded, which can include threads not passed
                        // in, and the source label is removed from them.
                        for (MessageThread thread : threads) {
                            if (!thread_group_ids.contains(thread.getGroupId())) {
                                thread_group_ids.add(thread.getGroupId());
                            }
                        }
                        ArrayList<MessageThread> need_to_remove_from_threads = new ArrayList<>();
                        for (Long group_id : thread_group_ids) {
                            MessageHelper.loadThreads(context, ds, from_folder, account_email, group_id, need_to_remove_from_threads);
                        }
                        removeLabelFromThreads(context, ds, account_email, need_to_remove_from_threads.toArray(new MessageThread[need_to_remove_from_threads.size()]), MailFolderConst.getProviderDefaultFolderMapping(provider, from_folder));
                    }
                } else {
                    LogReport.i("moveThreads", "|to:" + to_folder + "|moveThreadstoFolder|a:" + account_email);
                    moveThreadsToFolder(context, ds, account_email, threads, to_folder);
                    // A move into a folder that maps to \AllMail also adds the target label after
                    // the move.
                    if (MailFolderConst.getGmailRemoteFolderAttributeMapping(to_folder).equals("\\AllMail")) {
                        addLabelToThreads(context, ds, account_email, threads, MailFolderConst.getProviderDefaultFolderMapping(provider, to_folder));
                    }
                }
                break;
            default:
                DebugLogger.e("moveThreads not supported for p:" + provider);
        }
    }

    /**
     * Only provider 0 can give true, and both folders must map to \AllMail. Example: source and
     * target both mapping to \AllMail give true; a target mapping to \Sent gives false.
     */
    public static boolean isBothInAllMail(int provider, String from_folder, String to_folder) {
        boolean isBothInAllMail = false;
        if (provider == 0) {
            String from_remote_folder = MailFolderConst.getGmailRemoteFolderAttributeMapping(from_folder);
            String to_remote_folder = MailFolderConst.getGmailRemoteFolderAttributeMapping(to_folder);
            if (from_remote_folder.equals("\\AllMail") && from_remote_folder.equals(to_remote_folder)) {
                isBothInAllMail = true;
            }
        }
        return isBothInAllMail;
    }

    /**
     * The thread is looked up by id; a missing thread is ignored.
     */
    public static void moveThread(Context context, DataSource ds, String account_email, long thread_id, String from_folder, String to_folder) {
        MessageThread thread = ds.getThreadByThreadId(thread_id);
        if (thread == null) {
            return;
        }
        moveThreads(context, ds, account_email, new MessageThread[]{thread}, from_folder, to_folder);
    }

    /**
     * Passes null as the source folder, with the trash constant as the target.
     */
    public static void deleteThreads(Context context, DataSource ds, String account_email, MessageThread[] threads) {
        LogReport.i("deleteThreads", "theads size:" + threads.length + "|a:" + account_email);
        moveThreads(context, ds, account_email, threads, null, MailFolderConst.WEMAIL_TRASH);
    }

    public static void deleteThread(Context context, DataSource ds, String account_email, long thread_id) {
        LogReport.i("deleteThreads", "t:" + thread_id + "|a:" + account_email);
        // A thread id with no stored thread is ignored.
        MessageThread thread = ds.getThreadByThreadId(thread_id);
        if (thread == null) {
            return;
        }
        deleteThreads(context, ds, account_email, new MessageThread[]{thread});
    }

    /**
     * Local labels on messages and threads are changed inside one transaction. The remote label
     * request is sent only once that transaction has been committed.
     */
    private static void markThreadsLabel(Context context, DataSource ds, String account_email, MessageThread[] threads, String label, boolean add) {
        List<SolnerioMessage> messages = new ArrayList<>();
        boolean committed = false;
        try {
            ds.getDbHelper().getWritableDatabase().beginTransaction();
            for (MessageThread thread : threads) {
                messages.clear();
                // The list is reused across threads, so it is emptied before each load. Only the
                // thread's messages in \AllMail are loaded and relabelled.
                ds.loadMessages(account_email, "\\AllMail", messages, thread.getId(), false);
                for (SolnerioMessage message : messages) {
                    MessageHelper.markMessageLabel(context, ds, account_email, message, label, add);
                }
                markThreadLabel(context, ds, account_email, thread, label, add);
            }
            ds.getDbHelper().getWritableDatabase().setTransactionSuccessful();
            committed = true;
        } catch (SQLException e) {
            CrashReport.logHandledException(e);
        } finally {
            ds.getDbHelper().getWritableDatabase().endTransaction();
        }
        // The remote call runs only after a commit. Each thread's matcher is parsed as a long to
        // build the id array, so a matcher "1234" becomes 1234.
        if (committed && threads != null && threads.length > 0) {
            long[] thread_ids = new long[threads.length];
            int i = 0;
            for (MessageThread thread : threads) {
                thread_ids[i++] = Long.parseLong(thread.getMatcher());
            }
            if (add) {
                MailServiceHelper.markGmailLabel(context, ds, account_email, thread_ids, label);
            } else {
                MailServiceHelper.removeGmailLabel(context, ds, account_email, thread_ids, label);
            }
        }
    }

    public static void addLabelToThreads(Context context, DataSource ds, String account_email,
                                          MessageThread[] threads, String label) {
        markThreadsLabel(context, ds, account_email, threads, label, true);
    }

    public static void removeLabelFromThreads(Context context, DataSource ds,
                                               String account_email, MessageThread[] threads,
                                               String label) {
        markThreadsLabel(context, ds, account_email, threads, label, false);
    }

    private static void markThreadLabel(Context context, DataSource ds, String account_email, MessageThread thread, String label, boolean add) {
        // Labels are copied into a mutable list. Adding skips a label already present, while
        // removing drops one occurrence and does nothing if it is absent.
        ArrayList<String> labels = new ArrayList<>();
        if (thread.getLabels() != null) {
            labels.addAll(Arrays.asList(thread.getLabels()));
        }
        LogUtil.d("MessageThreadHelper", "markLabel for thread " + thread.getSubject());
        LogUtil.d("MessageThreadHelper", " __markThreadLabel set:" + add);
        if (add) {
            if (!labels.contains(label)) {
                labels.add(label);
            }
        } else {
            labels.remove(label);
        }
        // The new label array is stored by matcher, then the thread's group is recomputed.
        ds.updateThreadLabelByMatcher(account_email, thread.getMatcher(), labels.toArray(new String[labels.size()]));
        GroupingHelper.updateGroup(ds, account_email, thread.getGroupId());
    }
}

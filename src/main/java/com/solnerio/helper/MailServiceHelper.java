/*
 * Turns UI requests about a mail account into work for MailService. Most methods follow one
 * pattern: build an Intent for MailService carrying an "action" string and the account, store a
 * task in DataSource with the request's details (often with a trailing value of 0, 1 or 2), and
 * then start the service. isLoadingOldMail, searchMailByKeywords, executeTasks and
 * interruptCurrentTask use only Intent extras and store no task, while periodSyncIntent only
 * builds the Intent for its caller. Folder lists come from getSyncFoldersMapping, which maps one
 * logical folder to the provider's folders for that account.
 */
package com.solnerio.helper;

import android.content.Context;
import android.content.Intent;

import com.solnerio.activity.BaseSearchActivity;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.mail.task.SyncFoldersTaskArgs;
import com.solnerio.service.MailService;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.MailFolderHelper;

import java.util.ArrayList;

/**
 * helper for MailService
 */

public class MailServiceHelper {
    private final static String TAG = "MailServiceHelper";

    /**
     * No task is stored here; the service receives only the "execute_pending_tasks" action and the
     * account.
     */
    public static void executeTasks(Context context, String email) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "execute_pending_tasks");
        intent.putExtra("account", email);
        context.startService(intent);
    }

    /**
     * The folder list, type and request code all travel as Intent extras, and nothing is written
     * to DataSource.
     */
    public static void isLoadingOldMail(Context context,
                                        String account,
                                        ArrayList<String> folder_list,
                                        int type,
                                        int request_code) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "is_loading_old_mail");
        intent.putExtra("account", account);
        intent.putExtra("folder_list", folder_list);
        intent.putExtra("type", type);
        intent.putExtra("request_code", request_code);
        context.startService(intent);
    }

    /**
     * Uses the provider folders mapped from the inbox, then hands off to the list-based overload.
     */
    public static void loadOldMail(Context context,
                                   DataSource dataSource,
                                   String account,
                                   int amount,
                                   int request_code,
                                   boolean run_now) {
        ArrayList<String> folder_list  = getSyncFoldersMapping(context, account,
                AccountHelper.getAccountProvider(context, account),
                MailFolderConst.WEMAIL_INBOX);
        loadOldMail(context, dataSource, account, folder_list, amount, request_code, run_now);
    }

    /**
     * The Intent carries no amount or folders; those are kept only in the stored task.
     */
    public static void loadOldMail(Context context,
                                   DataSource dataSource,
                                   String account,
                                   ArrayList<String> folder_list,
                                   int amount,
                                   int request_code,
                                   boolean run_now) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "load_old_mail");
        intent.putExtra("account", account);
        // run_now sets the trailing value stored with the task: 0 when true, 2 when false. The
        // task is stored before startService, so it already exists when the service is started.
        dataSource.addLoadOldMailTask(account,
                folder_list,
                amount,
                request_code,
                run_now ? 0 : 2);
        context.startService(intent);
    }

    /**
     * Always uses the inbox mapping and stores the task with trailing value 0, unlike loadOldMail,
     * where that value depends on run_now.
     */
    public static void loadMailByContact(Context context,
                                         DataSource dataSource,
                                         String account,
                                         String participant,
                                         int amount,
                                         int request_code) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "load_mail_by_contact");
        intent.putExtra("account", account);
        ArrayList<String> folder_list  = getSyncFoldersMapping(context, account,
                AccountHelper.getAccountProvider(context, account),
                MailFolderConst.WEMAIL_INBOX);
        dataSource.addLoadMailByContactTask(account, folder_list, participant, amount, request_code,
                0);
        context.startService(intent);
    }

    /**
     * No folder list is computed; the task records the label, the read flag, the amount and the
     * request code, with trailing value 2.
     */
    public static void loadMailByLabel(Context context,
                                       DataSource dataSource,
                                       String account,
                                       String label,
                                       boolean read,
                                       int amount,
                                       int request_code) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "load_mail_by_label");
        intent.putExtra("account", account);
        dataSource.addLoadMailByLabelTask(account,
                label,
                read,
                amount,
                request_code,
                2);
        context.startService(intent);
    }

    /**
     * Every search parameter, including the mode and the timestamp, travels as an Intent extra,
     * and no DataSource task is stored.
     */
    public static void searchMailByKeywords(Context context,
                                            String account,
                                            String folder,
                                            String[] keywords,
                                            BaseSearchActivity.SearchMode mode,
                                            long timestamp,
                                            int amount,
                                            int request_code) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "search_mail_by_keywords");
        intent.putExtra("account", account);
        intent.putExtra("folder", folder);
        intent.putExtra("keywords", keywords);
        intent.putExtra("search_mode", mode);
        intent.putExtra("amount", amount);
        intent.putExtra("request_code", request_code);
        intent.putExtra("timestamp", timestamp);
        context.startService(intent);
    }

    /**
     * Stores the id of the mail to send with trailing value 0, then starts the service.
     */
    public static void sendMail(Context context, DataSource dataSource, String account, long mailId) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "send_mail");
        intent.putExtra("account", account);
        dataSource.addSendMailTask(account,
                mailId,
                0);
        context.startService(intent);
    }

    /**
     * Removes duplicate sync requests. It serializes the folder list, folder, amount and run_now
     * to JSON and asks DataSource for a matching stored task with the value 2. request_id is not
     * part of that JSON, so a second call that differs only in request_id is dropped.
     */
    public static void syncFolder(Context context, DataSource dataSource, String account,
            String folder, int amount, boolean run_now,int request_id) {
        ArrayList<String> folder_list  = getSyncFoldersMapping(context, account,
                AccountHelper.getAccountProvider(context, account),
                folder);
        SyncFoldersTaskArgs taskArgs = new SyncFoldersTaskArgs(folder_list,folder,amount,run_now);
        LogUtil.i(TAG,"syncFolder add task a:" + account
            + "|at:sync_folder|ta:" + JsonUtil.toJson(taskArgs));
        long taskId = dataSource.getMatchingTaskId(account,2,
                JsonUtil.toJson(taskArgs));
        // -1 means no match. On a match the call only logs: it neither stores a task nor starts
        // the service.
        if (taskId != -1) {
            LogUtil.i(TAG,"syncFolder task already exists for a:" + account
                    + "|at:sync_folder|ta:" + JsonUtil.toJson(taskArgs));
        } else {
            Intent intent = new Intent(context, MailService.class);
            intent.putExtra("action", "sync_folder");
            intent.putExtra("account", account);
            // Unlike most actions, the amount is also sent as an Intent extra here.
            intent.putExtra("amount", amount);
            dataSource.addSyncFoldersTask(account,
                    folder_list,
                    folder,
                    amount,
                    run_now,
                    request_id);
            context.startService(intent);
        }
    }

    /**
     * Shared body of markGmailLabel and removeGmailLabel: toAdd chooses whether the stored label
     * task adds or removes the label for the given uids, with trailing value 2.
     */
    private static void _markGmailLabel(Context context,
                                        DataSource dataSource,
                                        String account,
                                        long[] uids,
                                        String label,
                                        boolean toAdd) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "label_mail");
        intent.putExtra("account", account);
        dataSource.addLabelTask(account, label, uids, toAdd, 2);
        context.startService(intent);
    }

    public static void markGmailLabel(Context context,
                                      DataSource dataSource,
                                      String account,
                                      long[] uids,
                                      String label) {
        _markGmailLabel(context, dataSource, account, uids, label, true);
    }

    public static void removeGmailLabel(Context context,
                                        DataSource dataSource,
                                        String account,
                                        long[] uids,
                                        String label) {
        _markGmailLabel(context, dataSource, account, uids, label, false);
    }

    public static void markSeen(Context context,
                                DataSource dataSource,
                                String account,
                                long[] uids,
                                String folder){
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "set_flags");
        intent.putExtra("account", account);
        // The Java literal "\\Seen" is the IMAP system flag \Seen; true asks for it to be set, and
        // markUnseen passes false with the same flag to clear it.
        dataSource.addFlagTask(account, uids, folder, new String[] { "\\Seen" }, true, 2);
        context.startService(intent);
    }

    public static void markUnseen(Context context,
                                  DataSource dataSource,
                                  String account,
                                  long[] uids,
                                  String folder){
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "unset_flags");
        intent.putExtra("account", account);
        dataSource.addFlagTask(account, uids, folder, new String[] { "\\Seen" }, false, 2);
        context.startService(intent);
    }

    public static void markAsImportant(Context context,
                                       DataSource dataSource,
                                       String account,
                                       long[] uids,
                                       String folder,
                                       boolean important) {
        Intent intent = new Intent(context, MailService.class);
        // The action string follows important, and the same boolean tells the \Flagged flag task
        // whether to set or clear the flag.
        intent.putExtra("action", important? "set_flags" : "unset_flags");
        intent.putExtra("account", account);
        dataSource.addFlagTask(account, uids, folder, new String[] { "\\Flagged" }, important, 2);
        context.startService(intent);
    }

    public static void moveMail(Context context,
                                DataSource dataSource,
                                String account,
                                long[] uids,
                                String src_folder,
                                String dest_folder,
                                int type) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "move_mail");
        intent.putExtra("account", account);
        // type is passed unchanged to the move task, with trailing value 2.
        dataSource.addMoveMailTask(account, uids, src_folder, dest_folder, type, 2);
        context.startService(intent);
    }

    public static void deleteMail(Context context,
                                  DataSource dataSource,
                                  String account,
                                  long[] uids,
                                  String folder) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "delete_mail");
        intent.putExtra("account", account);
        // Deletes are stored with trailing value 1, as list-folder tasks are, while label, flag
        // and move tasks use 2.
        dataSource.addDeleteMailTask(account, uids, folder, 1);
        context.startService(intent);
    }

    /**
     * Convenience overload that creates a new DataSource from the context for this one call.
     */
    public static void listFolder(Context context, String account) {
        listFolder(context, new DataSource(context), account);
    }

    public static void listFolder(Context context,
                                  DataSource dataSource,
                                  String account) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "list_folder");
        intent.putExtra("account", account);
        DebugLogger.d("listFolder");
        dataSource.addListFoldersTask(account, 1);
        context.startService(intent);
    }

    public static void fetchMailContent(Context context,
                                        DataSource dataSource,
                                        String account,
                                        long uid,
                                        int request_code) {
        // Wraps the single uid in a one-element list so both overloads store the same kind of
        // task.
        ArrayList<Long> uids = new ArrayList<Long>();
        uids.add(uid);
        fetchMailContent(context, dataSource, account, uids, request_code);
    }

    public static void fetchMailContent(Context context,
                                        DataSource dataSource,
                                        String account,
                                        ArrayList<Long> uids,
                                        int request_code) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "fetch_mail_content");
        intent.putExtra("account", account);
        dataSource.addFetchMailContentTask(account, uids, request_code);
        context.startService(intent);
    }

    public static void initializedFlaggedFlag(Context context,
                                              DataSource dataSource,
                                              String account,
                                              String folder,
                                              long max_uid,
                                              ArrayList<Long> uids,
                                              int request_code) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "initialized_flagged_flag");
        intent.putExtra("account", account);
        // max_uid and the uids list are kept in the stored task, not in the Intent.
        dataSource.addInitializedFlaggedFlagTask(account, folder, max_uid, uids, request_code);
        context.startService(intent);
    }

    /**
     * Defaults to the all-mail folder and gets the request code from GroupCardUtil, using the
     * account, its provider and that folder.
     */
    public static void checkNewMail(Context context, DataSource dataSource, String account, boolean run_now) {
        DebugLogger.d("MailServiceHelper checkNewMail");
        String folder = MailFolderConst.WEMAIL_ALL_MAIL;
        int request_code = GroupCardUtil.getRequestCode(account, AccountHelper.getAccountProvider(context, account), folder);
        checkNewMail(context, dataSource, account, folder, request_code, run_now);
    }

    public static void checkNewMail(Context context,
                                    DataSource dataSource,
                                    String account,
                                    String folder,
                                    int request_code,
                                    boolean run_now) {
        DebugLogger.d("MailServiceHelper checkNewMail");
        ArrayList<String> folder_list = getSyncFoldersMapping(context, account,
                AccountHelper.getAccountProvider(context, account),
                folder);
        Intent intent = new Intent(context, MailService.class);
        // The Intent carries the same action string as loadOldMail; the kind of work stored is set
        // by addCheckNewMailTask.
        intent.putExtra("action", "load_old_mail");
        intent.putExtra("account", account);

        // run_now maps to 1 when true and 2 when false, not the 0 and 2 that loadOldMail uses.
        dataSource.addCheckNewMailTask(account, folder_list, folder, request_code, run_now ? 1 : 2);
        context.startService(intent);
    }

    /**
     * Only builds the Intent, with no account extra; the caller decides when and how to deliver
     * it.
     */
    public static Intent periodSyncIntent(Context context) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "periodic_sync");
        return intent;
    }

    /**
     * Resolves the folders to work on. Without an account it returns a one-element list holding an
     * empty string instead of asking MailFolderHelper.
     */
    private static ArrayList<String> getSyncFoldersMapping(Context context, String account,
                                                           int provider, String folder) {
        ArrayList<String> folder_list;
        if (account == null) {
            folder_list = new ArrayList<String>();
            folder_list.add("");
        } else {
            folder_list = MailFolderHelper.getProviderSyncFoldersMapping(context, provider, account, folder);
        }
        return folder_list;
    }

    /**
     * startIdle and stopIdle send the same "idle_operation" action; the stored start or stop task
     * is what tells them apart.
     */
    public static void startIdle(Context context, DataSource dataSource, String account) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "idle_operation");
        intent.putExtra("account", account);
        dataSource.addStartIdleTask(account);
        context.startService(intent);
    }

    public static void stopIdle(Context context, DataSource dataSource, String account) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "idle_operation");
        intent.putExtra("account", account);
        dataSource.addStopIdleTask(account);
        context.startService(intent);
    }

    /**
     * -1 is passed when no particular action is given.
     */
    public static void interruptCurrentTask(Context context, String account) {
        interruptCurrentTask(context, account, -1);
    }

    public static void interruptCurrentTask(Context context, String account, int action) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("action", "interrupt_current_task");
        intent.putExtra("account", account);
        intent.putExtra("interrup_action", action);
        context.startService(intent);
    }
}

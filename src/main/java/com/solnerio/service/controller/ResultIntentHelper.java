/*
 * Turns mail service events into broadcasts limited to this app. Each public method creates an
 * Intent with a fixed action, stores its arguments as extras and passes it to sendBroadcast, which
 * restricts delivery to the app's own package. Several actions share extra keys such as account,
 * amount, folder and request_code, so receivers must read the exact keys used here.
 */
package com.solnerio.service.controller;

import android.content.Context;
import android.content.Intent;

import com.solnerio.model.Account;
import com.solnerio.util.DebugLogger;

public class ResultIntentHelper {

    private Context mContext;

    public ResultIntentHelper(Context context) {
        mContext = context;
    }

    /**
     * Identifies the account by its email under the account key.
     */
    public void sendFolderListIntent(Account account) {
        Intent intent = new Intent("com.wemail.on_list_folder_complete");
        intent.putExtra("account", account.getEmail());
        sendBroadcast(intent);
    }

    /**
     * Uses the key account_email instead of account, and leaves it out entirely when account is
     * null, so a receiver may get this event with no account extra.
     */
    public void sendSyncMailCompleteIntent(Account account) {
        Intent intent = new Intent("com.wemail.on_sync_mail_complete");
        if (account != null) {
            intent.putExtra("account_email", account.getEmail());
        }
        sendBroadcast(intent);
    }

    /**
     * All five arguments become extras under the keys account, amount, folder, request_code and
     * status.
     */
    public void sendLoadOldMailStatusIntent(String account, int amount, String folder, int requestCode, int status) {
        Intent intent = new Intent("com.wemail.on_load_old_mail_status");
        intent.putExtra("account", account);
        intent.putExtra("amount", amount);
        intent.putExtra("folder", folder);
        intent.putExtra("request_code", requestCode);
        intent.putExtra("status", status);
        sendBroadcast(intent);
    }

    /**
     * Reuses the keys of the load-old-mail result: the match count goes under amount and the
     * search string under folder.
     */
    public void sendSearchMailCompleteIntent(int count, String searchStr, int requestCode, int status) {
        Intent intent = new Intent("com.wemail.on_search_mail_complete");
        intent.putExtra("amount", count);
        intent.putExtra("folder", searchStr);
        intent.putExtra("request_code", requestCode);
        intent.putExtra("status", status);
        sendBroadcast(intent);
    }

    public void sendAuthenticationSuccessIntent(String account) {
        Intent intent = new Intent("com.wemail.on_authentication");
        intent.putExtra("account", account);
        intent.putExtra("is_success", true);
        sendBroadcast(intent);
    }

    /**
     * Success and error share one action; receivers tell them apart by is_success, and only the
     * error form carries a message extra.
     */
    public void sendAuthenticationErrorIntent(String account, String message) {
        DebugLogger.wtf("send auth error");
        Intent intent = new Intent("com.wemail.on_authentication");
        intent.putExtra("account", account);
        intent.putExtra("message", message);
        intent.putExtra("is_success", false);
        sendBroadcast(intent);
    }

    /**
     * Puts the same three id extras as sendMailDeletedIntent, under a different action.
     */
    public void sendMailSentIntent(long groupId, long threadId, long messageId) {
        Intent intent = new Intent("com.wemail.on_mail_sent");
        intent.putExtra("group_id", groupId);
        intent.putExtra("thread_id", threadId);
        intent.putExtra("message_id", messageId);
        sendBroadcast(intent);
    }

    public void sendMailDeletedIntent(long groupId, long threadId, long messageId) {
        Intent intent = new Intent("com.wemail.on_mail_deleted");
        intent.putExtra("group_id", groupId);
        intent.putExtra("thread_id", threadId);
        intent.putExtra("message_id", messageId);
        sendBroadcast(intent);
    }

    public void sendNoConnectionIntent(){
        Intent intent = new Intent("com.wemail.on_no_connection");
        sendBroadcast(intent);
    }

    /**
     * Carries the three ids of the failed message plus its subject.
     */
    public void sendFailToSendMailIntent(long gid, long threadId, long messageId, String subject) {
        Intent intent = new Intent("com.wemail.on_fail_to_send");
        intent.putExtra("group_id", gid);
        intent.putExtra("thread_id", threadId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("subject", subject);
        sendBroadcast(intent);
    }

    /**
     * groupType is stored under the key type; the three flags go under is_archived, is_new and
     * is_mine.
     */
    public void sendMailReceivedIntent(String account, long gid, long threadId, long messageId, int groupType, boolean isArchived, boolean isNew, boolean isMine) {
        Intent intent = new Intent("com.wemail.on_mail_received");
        intent.putExtra("account", account);
        intent.putExtra("group_id", gid);
        intent.putExtra("thread_id", threadId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("type", groupType);
        intent.putExtra("is_archived", isArchived);
        intent.putExtra("is_new", isNew);
        intent.putExtra("is_mine", isMine);
        sendBroadcast(intent);
    }

    /**
     * newMessageCount goes under amount, the same key other actions use for counts.
     */
    public void sendCheckMailCompleteIntent(String account, String folder, int newMessageCount) {
        Intent intent = new Intent("com.wemail.on_check_mail_complete");
        intent.putExtra("account", account);
        intent.putExtra("folder", folder);
        intent.putExtra("amount", newMessageCount);
        sendBroadcast(intent);
    }

    public void sendMailContentFetchedIntent(long gid, long tid, long mid) {
        Intent intent = new Intent("com.wemail.on_mail_content_fetched");
        intent.putExtra("group_id", gid);
        intent.putExtra("thread_id", tid);
        intent.putExtra("message_id", mid);
        sendBroadcast(intent);
    }

    public void sendMailFlagsFetchedIntent(long tid, boolean initializeFlaggedFlagOnly, boolean flagsUpdated) {
        Intent intent = new Intent("com.wemail.on_thread_flags_fetched");
        intent.putExtra("thread_id", tid);
        intent.putExtra("initialize_flagged_flag_only", initializeFlaggedFlagOnly);
        intent.putExtra("flags_updated", flagsUpdated);
        sendBroadcast(intent);
    }

    public void sendMailServiceErrorIntent(String errorMessage) {
        Intent errorIntent = new Intent("com.wemail.on_mail_service_error");
        errorIntent.putExtra("message", errorMessage);
        sendBroadcast(errorIntent);
    }

    /**
     * The two int arguments are stored under keys unlike their names: uidmin as
     * fetched_message_count and uidself as total_message_count.
     */
    public void sendMailServiceReportStatusIntent(String operation, int uidmin, int uidself, int requestCode) {
        Intent intent = new Intent("com.wemail.on_mail_service_report_status");
        intent.putExtra("message", operation);
        intent.putExtra("fetched_message_count", uidmin);
        intent.putExtra("total_message_count", uidself);
        intent.putExtra("request_code", requestCode);
        sendBroadcast(intent);
    }

    /**
     * setPackage makes the broadcast explicit to this app's package, so only the app's own
     * receivers get these events.
     */
    private void sendBroadcast(Intent intent) {
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

}

/*
 * Names the broadcast intent actions the app sends and listens for: mail sync, check, send,
 * search, fetch and delete events, folder listing, widget refresh, connection and service errors,
 * settings and account changes, plus a service action and one extra key. Senders and receivers
 * must use the same string exactly, so each action value has to stay unique; two constants sharing
 * a value would make a receiver for one event also fire for the other. The action strings all
 * begin with com.wemail, keeping them apart from other apps' actions.
 */
package com.solnerio.constant;

public class BroadcastIntentConst {

    // note that all intent name must be prefix with wemail, if not there will be conflict with other apps in Android broadcast system
    public static final String ON_SYNC_INTERVAL_CHANGED_INTENT = "com.wemail.on_sync_interval_changed";
    public static final String ON_MAIL_SERVICE_REPORT_STATUS_INTENT = "com.wemail.on_mail_service_report_status";
    public static final String ON_MAIL_RECEIVED_INTENT = "com.wemail.on_mail_received";
    public static final String ON_MAIL_SENT_INTENT = "com.wemail.on_mail_sent";
    public static final String ON_SYNC_MAIL_COMPLETE_INTENT = "com.wemail.on_sync_mail_complete";
    public static final String ON_CHECK_MAIL_COMPLETE_INTENT = "com.wemail.on_check_mail_complete";
    public static final String ON_GET_ALL_STATUS_COMPLETE_INTENT = "com.wemail.on_get_all_status_complete";
    public static final String ON_FAIL_TO_SEND_MAIL_INTENT = "com.wemail.on_fail_to_send";
    public static final String ON_SEARCH_MAIL_COMPLETE_INTENT = "com.wemail.on_search_mail_complete";
    public static final String ON_LIST_FOLDER_COMPLETE_INTENT = "com.wemail.on_list_folder_complete";
    public static final String ON_LOAD_OLD_MAIL_STATUS_INTENT = "com.wemail.on_load_old_mail_status";
    public static final String ON_MAIL_CONTENT_FETCHED_INTENT = "com.wemail.on_mail_content_fetched";
    public static final String ON_MAIL_DELETED_INTENT = "com.wemail.on_mail_deleted";
    public static final String ON_THREAD_FLAGS_FETCHED_INTENT = "com.wemail.on_thread_flags_fetched";
    /**
     * Unlike most neighbours, this constant has no _INTENT suffix and its value no on_ prefix;
     * receivers must match the value as written.
     */
    public static final String ON_BOX_TOKEN_REFRESH_FAIL = "com.wemail.box_oauth_fail";
    public static final String ON_WIDGET_REFRESH_ACTION_CLICKED_INTENT = "com.wemail.on_widget_refresh_action_clicked";
    public static final String ON_NO_CONNECTION  = "com.wemail.on_no_connection";
    public static final String ON_MAIL_SERVICE_ERROR_INTENT = "com.wemail.on_mail_service_error";
    public static final String ON_GENERAL_SETTINGS_CHANGED_INTENT = "com.wemail.on_general_settings_changed";

    /**
     * Account lifecycle actions, kept apart from the mail events above.
     */
    public static final String ON_AUTHENTICATION = "com.wemail.on_authentication";
    public static final String ON_ACCOUNT_ADDED_INTENT = "com.wemail.on_account_added";
    public static final String ON_ACCOUNT_DELETED_INTENT = "com.wemail.on_account_deleted";
    public static final String ON_ACCOUNT_CHANGED_INTENT = "com.wemail.on_account_changed";
    /**
     * Its value has the form of a package-qualified service class name rather than an on_ event
     * name.
     */
    public static final String CHAT_SERVICE_INTENT = "com.wemail.service.ChatService";

    public static final String EXTRA_ACCOUNT_EMAIL = "account_email";

}

/*
 * Builds, posts and cancels the status-bar notifications for a mail account: new-message alerts, a
 * per-account summary of failed sends, and per-message failure alerts. Each notification id is the
 * account name's hashCode plus a kind constant, and per-message failures also add the message id,
 * so the same inputs always land in the same slot and can be replaced or cancelled later.
 * showNewMessageNotification reads settings through AppConfigHelper and stored messages through
 * DataSource, picks a single-message or an inbox layout, and attaches PendingIntents. Some of
 * those intents open activities through TaskStackBuilder; the others send action extras to
 * MailService. The cancel helpers recompute the same ids, so any change to the id formulas must be
 * made in both the posting and the cancelling paths.
 */
package com.solnerio.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.solnerio.AccountLogReport;
import com.solnerio.LogReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.activity.BaseActivity;
import com.solnerio.activity.ConvThreadActivity;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.draft.AccountDraftFragment;
import com.solnerio.model.Account;
import com.solnerio.model.Group;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.service.MailService;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.util.ArrayList;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    /**
     * Tint for the sender name in getSingleMessagePreview: white on KitKat and older, dark gray on
     * later releases. One static span instance is shared by every call.
     */
    static final ForegroundColorSpan NOTIFICATION_SPAN = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
            ? new ForegroundColorSpan(0xffffffff)
            : new ForegroundColorSpan(0xff444444);

    /**
     * Kind offsets added to the account hash by getNotificationId; the new-message alert and the
     * fail-to-send summary each get one slot per account.
     */
    public static final int NOTIFICATION_NEW_MSG = 1;
    public static final int NOTIFICATION_FAIL_TO_SEND = 10;

    // show notification for failed to send msg when no retry is left
    public static final int NOTIFICATION_FAIL_TO_SEND_NO_RETRY = 100;

    /**
     * Extra keys put on the intents built below; whatever receives those intents has to read them
     * back under the same names.
     */
    public static final String EXTRA_STRING_PARENT_FOLDER = "parent_folder";
    public static final String EXTRA_STRING_ACCOUNT = "account";
    public static final String EXTRA_INT_NOTIFICATION_ID = "notification_id";
    public static final String EXTRA_INT_ACTION = "action";
    public static final String EXTRA_LONG_THREAD_ID = "thread_id";
    public static final String EXTRA_LONG_THREAD_IDS = "thread_ids";

    /**
     * Action slots combined with the account hash in getRequestCode, giving one service
     * PendingIntent per account and action.
     */
    public static final int DELETE_REQUEST_CODE = 0;
    public static final int ARCHIVE_REQUEST_CODE = 1;
    public static final int MARK_ALL_AS_READ_REQUEST_CODE = 2;

    /**
     * Multiplier in getRequestCode; it must stay larger than the biggest action slot, or one
     * account's codes would run into the next hash value's codes.
     */
    public static final int REQUEST_CODE_COUNT = 3;

    /**
     * Posts a per-message failure alert with the caller's content and no tap action. Its id
     * includes the message id, so several failed messages can show side by side.
     */
    public static void showFailToSendNoRetryNotification(Context context, String account, long localMsgId,
            String title, String content) {
        int notificationId = getNotificationId(NOTIFICATION_FAIL_TO_SEND_NO_RETRY, account, localMsgId);

        showFailToSendNotification(context, account, title, content, null, notificationId);
    }

    /**
     * Uses the same per-message id as the no-retry alert, so for the same message it replaces that
     * alert. Tapping opens the drafts screen, and the draft PendingIntent also uses notificationId
     * as its request code.
     */
    public static void showFailToSendSaveAsDraftNotification(Context context, String account, long localMsgId,
            String title) {
        int notificationId = getNotificationId(NOTIFICATION_FAIL_TO_SEND_NO_RETRY, account, localMsgId);
        PendingIntent intent = getDraftPendingIntent(context, account, notificationId);

        showFailToSendNotification(context, account, title,
                context.getString(R.string.message_saved_as_draft), intent, notificationId);
    }

    /**
     * Runs the title through the fail_to_send plural with quantity 1 and format args (title, 1).
     * The content appears as the collapsed text and again as the expanded BigTextStyle text, with
     * the account as the summary line. The alert plays the default sound and is dismissed on tap.
     */
    private static void showFailToSendNotification(Context context, String account, String title,
            String content, PendingIntent intent, int notificationId) {

        title = modifyTitleByBuildType(context.getResources().getQuantityString(R.plurals.fail_to_send,
                1, title, 1));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setDefaults(Notification.DEFAULT_SOUND);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(content);
        style.setBigContentTitle(title);
        style.setSummaryText(account);
        builder.setStyle(style);

        // A null intent leaves no content intent, so tapping only dismisses the alert.
        if (intent != null) {
            builder.setContentIntent(intent);
        }

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, builder.build());
        AccountLogReport.d(TAG, account, "failToSend|showNotification|noRetry|id:" + notificationId);
    }

    public static void cancelNotificationForFailToSendSaveAsDraft(Context context, String account, long msgId) {
        DebugLogger.wtf("cancel showFailToSendSaveAsDraftNotification: " + msgId +
                " id : " + getNotificationId(NOTIFICATION_FAIL_TO_SEND, account, msgId));
        // Both the no-retry alert and the saved-as-draft alert use this NO_RETRY id, so this one
        // cancel removes whichever of them is showing for msgId.
        int notificationId = getNotificationId(NOTIFICATION_FAIL_TO_SEND_NO_RETRY, account, msgId);
        cancelNotification(context, notificationId);
    }

    /**
     * Result is account.hashCode() + id, with Java int wrap-around on overflow; account must not
     * be null.
     */
    private static int getNotificationId(int id, String account) {
        return account.hashCode() + id;
    }

    /**
     * Adds the message id, truncated to int. Example: hash 1000, kind 100 (NO_RETRY), msgId 7
     * gives 1107.
     */
    private static int getNotificationId(int id, String account, long msgId) {
        return account.hashCode() + id + (int)msgId;
    }

    /**
     * Keeps one per-account summary of failed sends in step with DataSource's count: at zero it
     * cancels the summary, otherwise it posts or replaces it under the same id. An unknown account
     * returns early, before anything is logged.
     */
    public static void updateFailToSendNotification(Context context, String account) {

        Account acc = AccountHelper.getAccount(context, account);
        if (acc == null) {
            DebugLogger.e("Account not available, skip showing notification");
            return;
        }

        int id = getNotificationId(NOTIFICATION_FAIL_TO_SEND, account);

        DataSource dataSource = new DataSource(context);
        int pendingCount = dataSource.getFailToSendMessageCount(account);

        if (pendingCount == 0) {
            cancelNotification(context, id);
        } else {

            String title;
            // With exactly one failure the title names that message's subject, or the no-subject
            // text. This path expects ids[0] to exist and the message to load.
            if (pendingCount == 1) {
                long[] ids = dataSource.getFailToSendMessageIds(account);
                SolnerioMessage msg = dataSource.getPendingToSendMessage(ids[0]);
                String subject = TextUtils.isEmpty(msg.getSubject()) ?
                        context.getString(R.string.no_subject) : msg.getSubject();
                title = context.getResources().getQuantityString(R.plurals.fail_to_send, pendingCount,
                        subject, pendingCount);
            } else {
                // With several failures the subject argument is empty, and the plural form carries
                // the count.
                title = context.getResources().getQuantityString(R.plurals.fail_to_send, pendingCount,
                        "", pendingCount);
            }

            title = modifyTitleByBuildType(title);

            // The summary has no sound and no tap intent; its text is the account's email.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(title)
                    .setContentText(acc.getEmail());

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(id, builder.build());
        }

        AccountLogReport.d(TAG, account, "failToSend|showNotification|id:" + id + "|pendingCount:" + pendingCount);
    }

    /**
     * Clears everything posted for the account. The new-message alert and the failure summary go
     * by fixed ids; no-retry and draft alerts need one cancel per stored message id, because their
     * ids depend on msgId.
     */
    public static void deleteNotificationForAccount(Context context, String account) {

        int notificationId = getNotificationId(NOTIFICATION_NEW_MSG, account);
        cancelNotification(context, notificationId);

        notificationId = getNotificationId(NOTIFICATION_FAIL_TO_SEND, account);
        cancelNotification(context, notificationId);

        DataSource dataSource = new DataSource(context);
        long[] msgIds = dataSource.getFailToSendNoRetryMessageIds(account);
        // A null array from DataSource means there is nothing to cancel.
        if (msgIds != null) {
            for (long msgId : msgIds) {
                notificationId = getNotificationId(NOTIFICATION_FAIL_TO_SEND_NO_RETRY, account, msgId);
                cancelNotification(context, notificationId);
            }
        }

        long[] draftIds = dataSource.getDraftMessageIds(account);
        if (draftIds != null) {
            for (long msgId : draftIds) {
                // For drafts this computes the same NO_RETRY id as the loop above.
                cancelNotificationForFailToSendSaveAsDraft(context, account, msgId);
            }
        }
    }

    /**
     * Gives the message ids and thread ids, displays notification for it.
     *
     * @param account
     *              this user's account's name
     * @param groupId
     *              which group this message belongs to
     * @param messageId
     *              which message arrived
     */
    public static void showNewMessageNotification(Context context, String account,
                                                  long groupId, long threadId, long messageId) {
        int numMsgUnread = 0;

        Account acc = AccountHelper.getAccount(context, account);
        if (acc == null) {
            LogUtil.e(TAG, "Account not available, skip showing notification");
            return;
        }

        // Nothing is posted unless both the per-account switch and the global switch are on.
        boolean notificationOn = AppConfigHelper.enableNotification(context, account);
        boolean globalSwitchOn = AppConfigHelper.enableGlobalNotification(context);

        if (!notificationOn || !globalSwitchOn) {
            DebugLogger.d("Push received but user turn it off for account " + account);
            return;
        }

        // The foreground activity is asked first; if it returns true, nothing is read from the
        // database and nothing is posted.
        SolnerioApplication application = (SolnerioApplication) context.getApplicationContext();
        BaseActivity currentActivity = application.getCurrentActivity();
        if (currentActivity != null &&
                currentActivity.onPreNotificationShow(account, groupId, threadId, messageId)) {
            /* if the activity handles the notification in some way, its return value
            should be true.
             */
            DebugLogger.d("notification is consumed!!!");

            return;
        }

        DataSource dataSource = new DataSource(context);
        // newMessage and group are used below without null checks, so whenever the preview list is
        // non-empty, both must load.
        SolnerioMessage newMessage = dataSource.getMessageByMessageId(messageId);

        Group group = dataSource.getGroupByGroupId(groupId);

        int id = getNotificationId(NOTIFICATION_NEW_MSG, account);

        String title = "";

        // Filled by getLatestNewMessageNotificationPreview as an out-parameter and later passed to
        // the mark-all-read action.
        ArrayList<Long> threadIds = new ArrayList<Long>();
        // Returns one preview line per entry, and its length is used as numMsgUnread; null counts
        // as zero.
        CharSequence[] texts =
                dataSource.getLatestNewMessageNotificationPreview(context, acc.getEmail(),
                        AppConfigHelper.isFilterSP(context, acc.getEmail()),
                        threadIds);
        if (texts == null) {
            numMsgUnread = 0;
        } else {
            numMsgUnread = texts.length;
        }

        // At zero nothing is posted, and whatever is already showing under this id stays as it
        // was.
        if (numMsgUnread > 0) {

            String tickerText = "";
            boolean html = false;

            // Picks the preview source: type 0 uses plain content; type 1 uses HTML; type 2 uses a
            // fixed image label. Type 4 and any other type fall to the default, which uses HTML
            // content. Type 3 also lands in default, but its preview text is replaced by the voice
            // text below.
            switch (newMessage.getType()) {
                case 0:
                    tickerText = newMessage.getContent();
                    break;
                case 1:
                    tickerText = newMessage.getHtmlContent();
                    html = true;
                    break;
                case 2:
                    tickerText = context.getString(R.string.image_file);
                    break;
                case 4:
                    newMessage.getContent();
                    // falls through
                default:
                    tickerText = newMessage.getHtmlContent();
                    html = true;
                    break;
            }

            String unknownSender = context.getString(R.string.sender_not_available);
            String sender = unknownSender;
            // The sender-not-available text is used only when getFrom() returns null.
            if (newMessage.getFrom() != null) {
                sender = newMessage.getFrom().getName();
            }

            // The subject, or the no-subject text when it is empty, then the body preview. Type 3
            // shows a fixed voice text instead of a preview.
            String contentText = (TextUtils.isEmpty(newMessage.getSubject()) ?
                    context.getString(R.string.no_subject) : newMessage.getSubject()) + "\n" +
                    (newMessage.getType() == 3 ? context.getString(R.string.voice_message_default_content_for_wemail_user) :
                    TextUtil.extractPreviewText(tickerText, html, CONTENT_LEN));

            // Built the same way as contentText but cut at BIG_TEXT_CONTENT_LEN (288) instead of
            // CONTENT_LEN (100), for the expanded single-message view.
            String bigText = (TextUtils.isEmpty(newMessage.getSubject()) ?
                    context.getString(R.string.no_subject) : newMessage.getSubject()) + "\n" +
                    (newMessage.getType() == 3 ? context.getString(R.string.voice_message_default_content_for_wemail_user) :
                            TextUtil.extractPreviewText(tickerText, html, BIG_TEXT_CONTENT_LEN));

            // If there is more than one contact that has unread message(s),
            // the notification should show "N New Messages"
            if (numMsgUnread > 1) {
                // With more than one entry, the title becomes the plural count and the collapsed
                // text becomes the account name.
                title = context.getResources().getQuantityString(R.plurals.new_message,
                        numMsgUnread, numMsgUnread);
                contentText = account;
            } else {
                // If there is only one contact that has unread message,
                // the notification should be title with contact
                title = sender;
            }

            // Every title goes through this method, which returns it unchanged.
            title = modifyTitleByBuildType(title);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(title)
                    .setContentText(contentText);

            // Uses the account's stored ringtone URI when one is set, otherwise the system default
            // notification sound.
            if (AppConfigHelper.enableSounds(context, account)) {
                Uri soundUri = null;
                // check if user has set a specific ringtone for this account, if not, use system default for message
                String mAccountRingtone = AppConfigHelper.getRingtone(context, account);

                if (!TextUtils.isEmpty(mAccountRingtone)) {
                    soundUri = Uri.parse(mAccountRingtone);
                }

                if (soundUri == null) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                DebugLogger.d("get ringtone = " + soundUri.toString());
                builder.setSound(soundUri);
            }

            if (AppConfigHelper.enableVibrations(context, account)) {
                // Pattern in milliseconds: wait 0, vibrate 300, pause 200, vibrate 300.
                builder.setVibrate(new long[]{0, 300, 200, 300});
            }

            if (AppConfigHelper.enableLights(context, account)) {
                // Blue light, 500 ms on and 3000 ms off.
                builder.setLights(Color.BLUE, 500, 3000);
            }

            // One entry gets BigTextStyle, with the group's latest sender name as the expanded
            // title and the group avatar as the large icon. More than one entry gets InboxStyle
            // with at most six preview lines, so 9 texts show 6 lines. Case 0 cannot occur here
            // because zero was excluded above.
            switch (numMsgUnread) {
                case 1:
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.bigText(bigText);
                    style.setBigContentTitle(modifyTitleByBuildType(group.getLatestSenderName()));
                    style.setSummaryText(account);

                    builder.setLargeIcon(group.getAvatar());
                    builder.setStyle(style);
                    builder.setSubText(account);
                    break;
                case 0:
                    break;
                default:
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                    // Moves events into the expanded layout
                    int MAX_LINES = 6;
                    int length = texts.length > MAX_LINES ? MAX_LINES : texts.length;
                    for (int i = 0; i < length; i++) {
                        inboxStyle.addLine(texts[i]);
                    }

                    // Moves the expanded layout object into the notification object.
                    inboxStyle.setSummaryText(account);

                    builder.setStyle(inboxStyle);
                    break;
            }

            String parentFolder = MailFolderConst.WEMAIL_INBOX;
            // The group type picks the folder given to the tap and action intents: types 0, 1, 5
            // and any unlisted type map to inbox; types 2 and 3 map to social/promotion.
            switch (group.getType()) {
                case 0:
                case 1:
                case 5:
                    parentFolder = MailFolderConst.WEMAIL_INBOX;
                    break;
                case 2:
                case 3:
                    parentFolder = MailFolderConst.WEMAIL_SOCIAL_PROMOTION;
                    break;
                default:
                    parentFolder = MailFolderConst.WEMAIL_INBOX;
                    break;
            }
            PendingIntent pendingIntent= null;
            // For one message, tapping opens its thread. Archive is added only when the provider
            // value is 0; delete and mark-as-read act on this one thread. The service intents
            // reuse one request code per account and action, so FLAG_UPDATE_CURRENT replaces their
            // extras each time a notification is posted for the account.
            if (numMsgUnread == 1) {
                pendingIntent = getMessageListPendingIntent(context,
                        account, parentFolder, newMessage, id);

                int accountProvider = AccountHelper.getAccountProvider(context, account);
                if (accountProvider == 0) {
                    PendingIntent archiveIntent = getArchiveMessagePendingIntent(context,
                            account, parentFolder, newMessage, id);
                    builder.addAction(R.drawable.action_button_archive,
                            context.getResources().getString(R.string.archive), archiveIntent);
                }

                PendingIntent deleteIntent = getDeleteMessagePendingIntent(context,
                        account, parentFolder, newMessage, id);
                builder.addAction(R.drawable.button_trash,
                        context.getResources().getString(R.string.delete), deleteIntent);

                PendingIntent markAllIntent = getMarkAllMessagesAsReadPendingIntent(context,
                        account, new long[] {newMessage.getThreadId()}, id);
                builder.addAction(R.drawable.ic_mark_as_read,
                        context.getResources().getString(R.string.mark_as_read), markAllIntent);
            } else {
                // For several entries, tapping opens the account's inbox list, and the single
                // action marks every collected thread as read.
                pendingIntent = getGroupListPendingIntent(context, account, id);

                // Unboxes the thread-id list into the long[] form the intent extra takes.
                long[] threads = new long[threadIds.size()];
                for (int i = 0; i < threadIds.size(); i++) {
                    threads[i] = threadIds.get(i);
                }

                PendingIntent markAllIntent = getMarkAllMessagesAsReadPendingIntent(context,
                        account, threads, id);
                builder.addAction(R.drawable.ic_mark_as_read,
                        context.getResources().getString(R.string.mark_read_all), markAllIntent);
            }

            // On KitKat, cancel the previous PendingIntent and create a fresh one.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                // pendingIntent is non-null here because both branches above assign it; the new
                // one is built with the same arguments as the one cancelled.
                pendingIntent.cancel();
                if (numMsgUnread == 1) {
                    pendingIntent = getMessageListPendingIntent(context,
                            account, parentFolder, newMessage, id);
                } else {
                    pendingIntent = getGroupListPendingIntent(context, account, id);
                }
            }

            builder.setContentIntent(pendingIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Replaces any earlier alert under the per-account id, so each account shows at most
            // one new-message notification.
            mNotificationManager.notify(id, builder.build());
            LocalPushHelper.recordShowNotification(context, dataSource, account);
            LogReport.i(TAG, "show notification|account:" + account + "|localMsgId:" + newMessage.getId());
        }
    }

    /**
     * Returns the title unchanged.
     */
    private static String modifyTitleByBuildType(String title) {
        return title;
    }

    /**
     * The first sender's name comes first and is tinted with NOTIFICATION_SPAN. The span covers
     * exactly senderName.length(), so with no sender it is empty and nothing is colored.
     */
    public static SpannableStringBuilder getSingleMessagePreview(Context context, String subject,
                                                          Member[] from) {
            if (TextUtils.isEmpty(subject)) {
                subject = context.getString(R.string.no_subject);
            }
            String senderName = "";
            if (from != null && from.length > 0) {
                senderName = from[0].getName();
            }
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // The text is sender, space, subject. Example: sender "Ann" and an empty subject give
            // "Ann " plus the no-subject text, with the span over 0..3. With no sender the text
            // starts with a space.
            sb.append(senderName + " " + subject);
            sb.setSpan(NOTIFICATION_SPAN, 0, senderName.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            return sb;
    }

    /**
     * Cancelling an id that is not showing does nothing.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    /**
     * Builds the tap action for a single message: the back stack holds the folder list (with its
     * declared parents), then the thread screen scrolled to the message. The request code is the
     * notification id, so each new post for the same id updates this PendingIntent.
     */
    private static PendingIntent getMessageListPendingIntent(Context context, String account,
                                                             String folder, SolnerioMessage message, int id) {
        Intent intent = new Intent(context, ConvThreadActivity.class);
        intent.setAction("no_action");
        intent.putExtra(EXTRA_STRING_ACCOUNT, account);
        intent.putExtra(EXTRA_STRING_PARENT_FOLDER, folder);
        intent.putExtra(EXTRA_LONG_THREAD_ID, message.getThreadId());
        intent.putExtra("scroll_to_message_id", message.getId());
        intent.putExtra(EXTRA_INT_NOTIFICATION_ID, id);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent folderIntent = new Intent(context, DrawerFragmentActivity.class);
        folderIntent.putExtra("com.solnerio.extra.string.folder", folder);
        folderIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(folderIntent);
        stackBuilder.addNextIntent(intent);

        return stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Like the message-list intent, but with action show_reply_action and the reply and
     * from-notification flags set.
     */
    private static PendingIntent getReplyMessagePendingIntent(Context context,
                                                              String account, String folder, SolnerioMessage message, int id) {
        Intent intent = new Intent(context, ConvThreadActivity.class);
        intent.setAction("show_reply_action");
        intent.putExtra(EXTRA_STRING_ACCOUNT, account);
        intent.putExtra(EXTRA_STRING_PARENT_FOLDER, folder);
        intent.putExtra(EXTRA_LONG_THREAD_ID, message.getThreadId());
        intent.putExtra("scroll_to_message_id", message.getId());
        intent.putExtra(EXTRA_INT_NOTIFICATION_ID, id);
        intent.putExtra("is_reply_action", true);
        intent.putExtra("from_notification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent folderIntent = new Intent(context, DrawerFragmentActivity.class);
        folderIntent.putExtra("com.solnerio.extra.string.folder", folder);
        folderIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(folderIntent);
        stackBuilder.addNextIntent(intent);

        return stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Example: an account hash of 5 gives 15 for delete, 16 for archive and 17 for mark-all-read;
     * overflow wraps as Java int arithmetic.
     */
    public static int getRequestCode(String account, int action) {
        return account.hashCode() * REQUEST_CODE_COUNT + action;
    }

    /**
     * Service request with action 6 for the message's thread, carrying the folder and the
     * notification id.
     */
    private static PendingIntent getArchiveMessagePendingIntent(Context context,
                                                                String account, String folder, SolnerioMessage message, int id) {

        Intent intent = newBaseIntent(context);
        intent.putExtra(EXTRA_STRING_ACCOUNT, account);
        intent.putExtra(EXTRA_STRING_PARENT_FOLDER, folder);
        intent.putExtra(EXTRA_LONG_THREAD_ID, message.getThreadId());
        intent.putExtra(EXTRA_INT_NOTIFICATION_ID, id);
        intent.putExtra(EXTRA_INT_ACTION, 6);
        return PendingIntent.getService(context, getRequestCode(account, ARCHIVE_REQUEST_CODE),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Service request with action 10 for the message's thread, carrying the folder and the
     * notification id.
     */
    private static PendingIntent getDeleteMessagePendingIntent(Context context,
                                                               String account, String folder, SolnerioMessage message, int id) {
        Intent intent = newBaseIntent(context);
        intent.putExtra(EXTRA_STRING_ACCOUNT, account);
        intent.putExtra(EXTRA_STRING_PARENT_FOLDER, folder);
        intent.putExtra(EXTRA_LONG_THREAD_ID, message.getThreadId());
        intent.putExtra(EXTRA_INT_NOTIFICATION_ID, id);
        intent.putExtra(EXTRA_INT_ACTION, 10);
        return PendingIntent.getService(context, getRequestCode(account, DELETE_REQUEST_CODE),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Service request with action 14 for every thread in threadIds; unlike archive and delete, it
     * carries no parent folder.
     */
    private static PendingIntent getMarkAllMessagesAsReadPendingIntent(Context context,
                                                                       String account, long[] threadIds, int id) {

        Intent intent = newBaseIntent(context);
        intent.putExtra(EXTRA_STRING_ACCOUNT, account);
        intent.putExtra(EXTRA_LONG_THREAD_IDS, threadIds);
        intent.putExtra(EXTRA_INT_ACTION, 14);
        intent.putExtra(EXTRA_INT_NOTIFICATION_ID, id);
        return PendingIntent.getService(context, getRequestCode(account, MARK_ALL_AS_READ_REQUEST_CODE),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Opens the drawer activity on the account's inbox, with the declared parent stack of
     * DrawerFragmentActivity beneath it; the request code is the notification id.
     */
    private static PendingIntent getGroupListPendingIntent(Context context, String account, int id) {
        Intent intent = new Intent(context, DrawerFragmentActivity.class);
        intent.putExtra("com.solnerio.extra.string.account", account);
        intent.putExtra("com.solnerio.extra.string.folder", MailFolderConst.WEMAIL_INBOX);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(DrawerFragmentActivity.class);
        stackBuilder.addNextIntent(intent);
        return stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the drawer activity showing AccountDraftFragment, named by its class name, for the
     * account.
     */
    private static PendingIntent getDraftPendingIntent(Context context, String account, int id) {
        Intent intent = new Intent(context, DrawerFragmentActivity.class);
        intent.putExtra("com.solnerio.extra.string.account", account);
        intent.putExtra("com.solnerio.extra.string.fragment", AccountDraftFragment.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(DrawerFragmentActivity.class);
        stackBuilder.addNextIntent(intent);
        return stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Every service action intent starts here, so each one targets MailService and carries the
     * intent_type_noti flag.
     */
    private static Intent newBaseIntent(Context context) {
        Intent intent = new Intent(context, MailService.class);
        intent.putExtra("intent_type_noti", true);
        return intent;
    }

    // plain abbreviation of the content.
    public static final int CONTENT_LEN = 100;

    // rich text content, only used in message content now
    public static final int BIG_TEXT_CONTENT_LEN = 288;
}

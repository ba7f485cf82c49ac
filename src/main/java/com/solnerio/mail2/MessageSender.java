/*
 * Queues an outgoing message for sending. It resolves the account, copies inline files, builds the
 * Message-ID and reply headers, and picks per-provider folder names and extra info. It then stores
 * the message as pending to send and copies regular attachments under the pending row id. Next it
 * files the message into a thread and reports the row and thread ids to the listener. It may push
 * an instant copy before the mail service is asked to send, and tracking events are recorded last.
 */
package com.solnerio.mail2;

import android.content.Context;

import com.solnerio.CrashReport;
import com.solnerio.ads.AdTracker;
import com.solnerio.analytics.AppTracker;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.GroupingHelper;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.helper.PushHelper;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.model.MailExtraInfo;
import com.solnerio.model.MailHeader;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.CustomImapUtil;
import com.solnerio.util.FileUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class MessageSender {

    /**
     * Receives the pending-send row id and the thread id assigned to it, before any push or send
     * request is made.
     */
    public interface SendingListener {
        void onMailSending(long message_id, long thread_id);
    }

    /**
     * Delegates with no replied message and -1 as the replied thread id.
     */
    public static void sendMessage(Context context, String account_email, DataSource ds,
                                   String fromEmail, ArrayList<Member> toList, ArrayList<Member> ccList,
                                   ArrayList<Member> bccList, String subject, String plainBody, String htmlBody,
                                   ArrayList<Attachment> attachments, ArrayList<Attachment> inlineAttachments, Date now, int type, SendingListener listener) {

        sendMessage(context, account_email, ds, fromEmail, toList, ccList, bccList, null, subject, plainBody, htmlBody, attachments, inlineAttachments, now, type, -1, listener);
    }

    /**
     * toList, ccList and bccList must be non-null because their sizes are read. inlineAttachments
     * may be null, and attachments may be null unless type is 3. replied_thread_id is replaced by
     * the replied message's thread id whenever repliedMessage is given.
     */
    public static void sendMessage(Context context, String account_email, DataSource ds,
                                   String fromEmail, ArrayList<Member> toList, ArrayList<Member> ccList,
                                   ArrayList<Member> bccList, SolnerioMessage repliedMessage, String subject,
                                   String plainBody, String htmlBody, ArrayList<Attachment> attachments,
                                   ArrayList<Attachment> inlineAttachments, Date now, int type, long replied_thread_id, SendingListener listener) {

        Account account = AccountHelper.getAccount(context, account_email);
        // With no account for the email, nothing is copied, stored or sent.
        if (account == null) {
            LogUtil.e("MessageSendHelper", "send|a:null");
            return;
        }
        Member from = new Member(account.getDisplayName(), fromEmail);

        /**
         * Copy inline attachments to the local image path.
         */
        if (inlineAttachments != null && inlineAttachments.size() > 0) {
            // Each inline file is copied into the account's image path under its own name. A
            // target that already exists is left as is, and an IOException is logged so the
            // remaining files are still copied.
            for (Attachment att : inlineAttachments) {
                File from_file = new File(att.getLocalFilePath());
                try {
                    String pendingToSendInlinePath = SolnerioUtil.getImageFilePath(account_email, null, -1, from_file.getName());
                    LogUtil.e("MessageSendHelper", "pendingToSendInlinePath " + pendingToSendInlinePath);
                    File to_file = new File(pendingToSendInlinePath);
                    if (!to_file.exists()) {
                        FileUtil.makeDirIfNotExist(pendingToSendInlinePath);
                        to_file.createNewFile();
                        FileUtil.copy(from_file, to_file);
                    }
                } catch (IOException e) {
                    CrashReport.logHandledException(e);
                    LogUtil.printStackTrace(e);
                }
            }
        }

        String message_id = MessageContentHelper.generateMessageId(account_email);
        String in_reply_to_uid = null;
        // For a reply, the replied message's Message-ID header value becomes both In-Reply-To and
        // References.
        if (repliedMessage != null) {
            MailHeader replied_uid = repliedMessage.getHeader("Message-ID");
            in_reply_to_uid = replied_uid != null ? replied_uid.value : null;
            replied_thread_id = repliedMessage.getThreadId();
        }
        MailHeader[] headers = null;
        // Reply headers are added only when the replied message had a Message-ID header. Both sets
        // carry the new Message-ID and the pending-send header holding now.getTime() in
        // milliseconds.
        if (in_reply_to_uid != null) {
            headers = new MailHeader[]{
                    new MailHeader("Message-ID", message_id),
                    new MailHeader("In-Reply-To", in_reply_to_uid),
                    new MailHeader("References", in_reply_to_uid),
                    new MailHeader("X-WEMAIL-PENDING-SEND-MESSAGE-ID", String.valueOf(now.getTime()))
            };
        } else {
            headers = new MailHeader[]{
                    new MailHeader("Message-ID", message_id),
                    new MailHeader("X-WEMAIL-PENDING-SEND-MESSAGE-ID", String.valueOf(now.getTime()))
            };
        }

        String remoteTrashFolder = null;
        String localTrashFolder = null;
        MailExtraInfo extraInfo = null;
        // Chooses the remote folder stored with the pending message, the local folder used for
        // threading, and the extra info passed to both.
        switch (account.getProvider()) {
            case 1:
            case 2:
            case 3:
                remoteTrashFolder = "Sent";
                localTrashFolder = "Sent";
                extraInfo = new MailExtraInfo(-1, true, false);
                break;
            case 0: // Gmail
                remoteTrashFolder = "\\Sent";
                localTrashFolder = "\\AllMail";
                // Math.random() is in [0, 1), so each placeholder is a random value in
                // (-Long.MAX_VALUE, 0]. The thread placeholder is swapped for the stored Gmail
                // thread id only when replied_thread_id is non-negative and the lookup does not
                // return -1.
                long g_uid = (long) ((-1) * Math.random() * Long.MAX_VALUE);
                long tempThreadId = replied_thread_id;
                long g_thread_id = (long) ((-1) * Math.random() * Long.MAX_VALUE);
                if (tempThreadId >= 0) {
                    long gt = ds.getGmailThreadIdByThreadId(tempThreadId);
                    if (gt != -1) {
                        g_thread_id = gt;
                    }
                }
                extraInfo = new GmailExtraInfo(-1, g_uid, g_thread_id, new String[]{"\\Sent"}, true, false);
                break;
            case 5: // custom IMAP
                CustomImapUtil.CustomImapFolderMapping mapping = CustomImapUtil.getFolderMappingObj(context, account.getEmail());
                // Uses the account's mapped sent folder when one exists, otherwise "Sent".
                if (mapping != null && mapping.hasSent()) {
                    remoteTrashFolder = mapping.sent;
                    localTrashFolder = mapping.sent;
                } else {
                    remoteTrashFolder = "Sent";
                    localTrashFolder = "Sent";
                }
                extraInfo = new MailExtraInfo(-1, true, false);
                break;
            // Unknown providers fall back to the sent constant and log the provider number.
            default:
                remoteTrashFolder = MailFolderConst.WEMAIL_SENT;
                localTrashFolder = MailFolderConst.WEMAIL_SENT;
                extraInfo = new MailExtraInfo(-1, true, false);
                LogUtil.e("MessageSendHelper", "SENT not support for provider " + account.getProvider());
                break;
        }
        String[] folders = new String[]{
                remoteTrashFolder
        };
        // toArray fills the presized arrays, so to, cc and bcc keep the list order.
        Member[] to = new Member[toList.size()];
        to = toList.toArray(to);
        Member[] cc = new Member[ccList.size()];
        cc = ccList.toArray(cc);
        Member[] bcc = new Member[bccList.size()];
        bcc = bccList.toArray(bcc);

        // Stores the message as pending to send with the single remote folder. The returned row id
        // keys the sending file path, the listener call and the send request below.
        long id = ds.addPendingToSendMessage(account_email,
                new Member[]{from}, to, cc, bcc, headers, subject, plainBody, htmlBody,
                attachments, inlineAttachments, now, -1, replied_thread_id, type, folders, extraInfo, 1);

        /**
         * Copy attachments to the sending path of the pending message.
         */
        if (attachments != null && attachments.size() > 0) {
            // Regular attachments are copied only after the row exists because their target path
            // includes its id. They follow the same skip-if-exists and log-on-IOException rules as
            // inline files.
            for (Attachment att : attachments) {
                File attachment_from_file = new File(att.getLocalFilePath());
                try {
                    String pendingToSendInlinePath = SolnerioUtil.getSendingFilePath(account_email, id, attachment_from_file.getName());
                    LogUtil.d("MessageSendHelper", "pendingToSendInlinePath " + pendingToSendInlinePath);
                    File to_file = new File(pendingToSendInlinePath);
                    if (!to_file.exists()) {
                        FileUtil.makeDirIfNotExist(pendingToSendInlinePath);
                        to_file.createNewFile();
                        FileUtil.copy(attachment_from_file, to_file);
                    }
                } catch (IOException e) {
                    CrashReport.logHandledException(e);
                    LogUtil.printStackTrace(e);
                }
            }
        }

        long new_thread_id = -1L;

        String snippet = TextUtil.extractPreviewText(htmlBody, true);
        // All recipients from to, cc and bcc are combined for threading and for the self-reply
        // check.
        ArrayList<Member> memberList = new ArrayList<>();
        memberList.addAll(toList);
        memberList.addAll(ccList);
        memberList.addAll(bccList);
        Member[] members = new Member[memberList.size()];
        members = memberList.toArray(members);
        // The thread is assigned under the local folder, with the pending row id negated as the
        // message id. For example, row 42 is passed as -42, and the returned thread id goes to the
        // listener.
        new_thread_id = GroupingHelper.assignMessageToThread(ds, account_email, localTrashFolder, -1,
                -id, replied_thread_id, from, members, subject, plainBody, htmlBody, snippet, new Date(),
                type, message_id, in_reply_to_uid, extraInfo, true);

        if (listener != null) {
            listener.onMailSending(id, new_thread_id);
        }
        // A push is attempted for any provider other than 2, and only when the sender is not found
        // among the recipients.
        boolean isGooglePush = account.getProvider() != 2;
        boolean isReplyToSelf = (memberList.size() >= 1 && memberList.contains(from));
        if (isGooglePush && !isReplyToSelf) {
            // Type 3 pushes the first attachment as a voice file. Other types push text only when
            // there are no attachments and the plain body is under 100 * 1024 = 102400 characters.
            if (type == 3) {
                PushHelper.sendInstantVoice(new Member[]{from}, to, cc, bcc, message_id,
                        in_reply_to_uid, subject, plainBody, new File(attachments.get(0).getLocalFilePath()));
            } else if ((attachments == null || attachments.size() == 0) && plainBody.length() < 100 * 1024) {
                PushHelper.sendInstantText(new Member[]{from}, to, cc, bcc, message_id,
                        in_reply_to_uid, subject, plainBody);
            }
        }
        // The send request is made for every stored message, whether or not a push was sent.
        MailServiceHelper.sendMail(context, ds, account_email, id);

        AdTracker.getInstance().submitEvent(
                AdTracker.TYPE_EMAIL_REPLY_OR_COMPOSE);
        AppTracker.getTrackerInstance().trackEvent(AppTracker.MAT_EMAIL_REPLY_OR_COMPOSE);
    }
}

/*
 * Stores a fetched IMAP message in the local database and files it into a thread and group. The
 * envelope entry points take a pre-parsed ENVELOPE, FLAGS and PartResult, while the MimeMessage
 * entry point reads headers and bodies itself and also downloads voice attachments. Both skip
 * Gmail drafts, check whether the folder and uid are already stored, build plain and HTML bodies
 * plus a message type, and pass everything to insertMessage. insertMessage derives labels,
 * reconciles a matching pending outgoing message, inserts or updates the row, assigns a thread and
 * reports the outcome through the OnMessageAddedListener.
 */
package com.solnerio.mail2;

import android.content.Context;
import android.text.TextUtils;

import com.sun.mail.imap.protocol.ENVELOPE;
import com.sun.mail.imap.protocol.FLAGS;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import com.solnerio.CrashReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.database.DataSource;
import com.solnerio.helper.GroupingHelper;
import com.solnerio.listener.OnMessageAddedListener;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.AttachmentInfo;
import com.solnerio.model.Group;
import com.solnerio.model.MailHeader;
import com.solnerio.model.Member;
import com.solnerio.model.PartResult;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.wemail.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class AddMessageHelper {
    /**
     * Calls the shared implementation with isSkipBadFormat true. A row already stored for this
     * folder and uid is rebuilt when it reports itself unassigned, and a new row gets priority 0,
     * so it is assigned to a thread right away.
     */
    public static long addEnvelopeMessage(Context context, DataSource ds, String remoteAccount, String remoteFolder,
            long u, ENVELOPE env, FLAGS flags, PartResult parts, Date date, Object extraInfo, int origin,
            OnMessageAddedListener listener, long pendingTimestamp) {
        return addEnvelopeMessageImpl(context, ds, remoteAccount, remoteFolder, u, env, flags, parts, date, extraInfo,
                origin, listener, pendingTimestamp, true);
    }

    /**
     * Calls the shared implementation with isSkipBadFormat false. Any row already stored for the
     * folder and uid is returned untouched, and a new row is inserted with priority 7, which keeps
     * its thread id at -1 and skips thread assignment in insertMessage.
     */
    public static long addEnvelopeMessageIfNew(Context context, DataSource ds, String remoteAccount,
            String remoteFolder,
            long u, ENVELOPE env, FLAGS flags, PartResult parts, Date date, Object extraInfo, int origin,
            OnMessageAddedListener listener, long pendingTimestamp) {
        return addEnvelopeMessageImpl(context, ds, remoteAccount, remoteFolder, u, env, flags, parts, date, extraInfo,
                origin, listener, pendingTimestamp, false);
    }

    /**
     * Returns the stored row id, the existing id when the uid is already stored and not rebuilt,
     * or -1 for a Gmail draft. onFailed is called for drafts and for any exception while parsing
     * or inserting.
     */
    private static long addEnvelopeMessageImpl(Context context, DataSource ds, String remoteAccount,
            String remoteFolder, long u, ENVELOPE env, FLAGS flags, PartResult parts, Date date, Object extraInfo,
            int origin, OnMessageAddedListener listener,
            long pendingTimestamp, boolean isSkipBadFormat) {
        LogUtil.d("AddMessageHelper", "addMessage adding message uid " + u);

        long m = -1;
        // Messages carrying the Gmail draft label are rejected before any database lookup.
        if (extraInfo instanceof GmailExtraInfo && MessageContentHelper.hasDraftLabel((GmailExtraInfo) extraInfo)) {
            listener.onFailed(new Exception("isDraft"));
            return m;
        }

        /*************************
         * Should we add it? Skip messages already in the database unless they are unassigned.
         *************************/
        m = ds.isMessageInDb(remoteAccount, remoteFolder, u);
        // A non-negative value is the id of the row already stored for this account, folder and
        // uid.
        if (m >= 0) {
            DebugLogger.d("u:" + u + " is already in DB");
            // An unassigned stored row falls through to be rebuilt only when isSkipBadFormat is
            // true; in every other case the existing id is returned at once.
            if (isSkipBadFormat && ds.getMessageByMessageId(m).isUnassigned()) {
                DebugLogger.d("u:" + u + " is alredy in DB but UNASSIGNED and we are gonna assign it this time for real");
            } else {
                return m;
            }
        }

        /*************************
         * Getting the from Address List
         *************************/
        try {
            Member[] from = MessageContentHelper.toMembers(env.from);
            Member[] to = MessageContentHelper.toMembers(env.to);
            Member[] cc = MessageContentHelper.toMembers(env.cc);
            Member[] bcc = MessageContentHelper.toMembers(env.bcc);
            // The raw envelope subject may hold RFC 2047 encoded-words, so it is decoded here; a
            // null subject stays null.
            String subject = env.subject == null ? null : MimeUtility.decodeText(env.subject);
            boolean isSeen = flags.contains(Flags.Flag.SEEN);
            boolean isImportant = flags.contains(Flags.Flag.FLAGGED);
            String messageId = env.messageId;
            String inReplyTo = env.inReplyTo;

            String content = null;
            List<AttachmentInfo> contentAttachments = new ArrayList<AttachmentInfo>();
            List<String> contentBodies = new ArrayList<String>();
            List<String> contentHtmls = new ArrayList<String>();

            // PartResult supplies at most one plain body and one HTML body, so each list ends up
            // with zero or one entry.
            if (parts.content != null) {
                contentBodies.add(parts.content);
            }
            if (parts.htmlContent != null) {
                contentHtmls.add(parts.htmlContent);
            }
            if (parts.attachments != null) {
                contentAttachments.addAll(parts.attachments);
            }

            if (contentBodies.size() > 0) {
                // Plain bodies are joined with a separator line; a single body comes through
                // unchanged.
                content = TextUtils.join("\n===========================\n", contentBodies);
            }

            String contentHtml = null;
            // Only the first HTML part is kept. Without one, HTML is built from the plain text,
            // which may itself be null.
            if (contentHtmls.size() > 0) {
                contentHtml = contentHtmls.get(0);
            } else {
                DebugLogger.d("before TextUtil.getFormatedHtmlFromPlainText " + u);
                contentHtml = TextUtil.getFormatedHtmlFromPlainText(content);
                DebugLogger.d("after TextUtil.getFormatedHtmlFromPlainText " + u);
            }

            // When neither form exists, the localized unsupported-format text is stored as the
            // body.
            if (content == null && contentHtml == null) {
                content = SolnerioApplication.getInstance().getString(R.string.unsupported_format_message);
            }

            // The type computed here is only a starting value; insertMessage adjusts it further.
            int type = MessageTypeResolver.getVoiceAwareType(contentBodies, contentHtmls, contentAttachments);

            // Priority is 0 on the rebuild path and 7 on the if-new path. pendingSendMessageId is
            // -1 because envelope input never reconciles a pending send.
            m = insertMessage(context, ds, remoteAccount, remoteFolder, u, from, to, cc, bcc, date,
                    subject, content, contentHtml, contentAttachments, type, isSeen, -1, messageId, inReplyTo,
                    extraInfo, isSkipBadFormat ? 0 : 7, origin, isImportant, listener, pendingTimestamp, false);
        } catch (Exception e) {
            // Catch exception here and move on.
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
            // After a failure, m still holds the isMessageInDb result. That is the existing row id
            // when an unassigned row was being rebuilt.
            listener.onFailed(new Exception("Fail to add message"));
        }

        return m;
    }

    /**
     * Works like the envelope variant but takes a full MimeMessage and always uses isSkipBadFormat
     * true. isPendingSendMessage enables reading the pending-send id header.
     */
    public static long addMimeMessage(Context context, DataSource ds, String remoteAccount, String remoteFolder,
            long u, boolean isPendingSendMessage, MimeMessage message, Date date, Object extraInfo, OnMessageAddedListener listener,
            long pendingTimestamp) {
        return addMimeMessageImpl(context, ds, remoteAccount, remoteFolder, u, isPendingSendMessage, message, date, extraInfo, listener,
                pendingTimestamp, true);
    }

    private static long addMimeMessageImpl(Context context, DataSource ds, String remoteAccount, String remoteFolder,
            long u, boolean isPendingSendMessage, MimeMessage message, Date date, Object extraInfo, OnMessageAddedListener listener,
            long pendingTimestamp, boolean isSkipBadFormat) {
        DebugLogger.d("addMessage adding message u:" + u);

        long m = -1;
        // The client is obtained up front because voice attachments are downloaded over it inside
        // the try block.
        IMAPClient client = IMAPClient.getInstance(remoteAccount);
        if (extraInfo instanceof GmailExtraInfo && MessageContentHelper.hasDraftLabel((GmailExtraInfo) extraInfo)) {
            listener.onFailed(new Exception("isDraft"));
            return m;
        }

        /*************************
         * Should we add it? Skip messages already in the database unless they are unassigned.
         *************************/
        m = ds.isMessageInDb(remoteAccount, remoteFolder, u);
        if (m >= 0) {
            DebugLogger.d("u:" + u + " is already in DB");
            if (isSkipBadFormat && ds.getMessageByMessageId(m).isUnassigned()) {
                DebugLogger.d("u:" + u + " is alredy in DB but UNASSIGNED and we are gonna assign it this time for real");
            } else {
                return m;
            }
        }

        /*************************
         * Getting the from Address List
         *************************/
        try {
            Member[] from = MessageContentHelper.toMembers(message.getFrom());
            Member[] to = MessageContentHelper.toMembers(message.getRecipients(Message.RecipientType.TO));
            Member[] cc = MessageContentHelper.toMembers(message.getRecipients(Message.RecipientType.CC));
            Member[] bcc = MessageContentHelper.toMembers(message.getRecipients(Message.RecipientType.BCC));
            String subject = message.getSubject();
            boolean isSeen = message.isSet(Flags.Flag.SEEN);
            boolean isImportant = message.isSet(Flags.Flag.FLAGGED);
            String messageId = null;
            String inReplyTo = null;

            // Only the first value of a repeated Message-ID or In-Reply-To header is used.
            String[] mids = message.getHeader("Message-ID");
            if (mids != null && mids.length > 0) {
                messageId = mids[0];
            }

            String[] reids = message.getHeader("In-Reply-To");
            if (reids != null && reids.length > 0) {
                inReplyTo = reids[0];
            }

            String content = null;
            List<AttachmentInfo> contentAttachments = new ArrayList<AttachmentInfo>();
            List<String> contentBodies = new ArrayList<String>();
            List<String> contentHtmls = new ArrayList<String>();

            // extractContent fills the three lists from the MIME structure, so unlike the envelope
            // path there may be several plain bodies to join.
            MessageContentHelper.extractContent(remoteAccount, remoteFolder, u, message, contentBodies, contentHtmls,
                    contentAttachments);

            if (contentBodies.size() > 0) {
                content = TextUtils.join("\n===========================\n", contentBodies);
            }

            String contentHtml = null;
            if (contentHtmls.size() > 0) {
                contentHtml = contentHtmls.get(0);
            } else {
                contentHtml = TextUtil.getFormatedHtmlFromPlainText(content);
            }

            if (content == null && contentHtml == null) {
                content = SolnerioApplication.getInstance().getString(R.string.unsupported_format_message);
            }

            int type = MessageTypeResolver.getVoiceAwareType(contentBodies, contentHtmls, contentAttachments);

            /**
             * Download the voice message attachments.
             */
            if (contentAttachments.size() > 0) {
                // Only attachments recognised as voice files are downloaded. Each goes into the
                // account's voice folder under its own attachment file name.
                for (AttachmentInfo attachment : contentAttachments) {
                    if (SolnerioUtil.isWeMailVoice(attachment.filename)) {
                        String voiceDir = SolnerioUtil.getVoiceFilePath(remoteAccount);
                        String voicePath = voiceDir + "/" + attachment.filename;
                        // The file name comes from the message, so a name such as ../x would
                        // resolve outside voiceDir. Such an attachment is logged and skipped, and
                        // the loop continues with the rest.
                        if (!isInsideDirectory(voiceDir, voicePath)) {
                            DebugLogger.e("skip voice attachment outside voice folder u:" + u);
                            continue;
                        }
                        MessageContentHelper.downloadAttachment(context, client, remoteAccount, remoteFolder, u, attachment.partId,
                                attachment.encoding,
                                attachment.filename, voicePath);
                    }
                }
            }

            // A value of -1 means there is no pending outgoing message to reconcile.
            long pendingSendMessageId = -1;

            if (isPendingSendMessage) {
                String[] pendingSendMessageFinder = message.getHeader("X-WEMAIL-PENDING-SEND-MESSAGE-ID");
                if (pendingSendMessageFinder != null && pendingSendMessageFinder.length > 0) {
                    // The header value must be a decimal long. A non-numeric value throws into the
                    // catch below, and the message is then not inserted.
                    pendingSendMessageId = Long.parseLong(pendingSendMessageFinder[0]);
                    LogUtil.d("AddMessageHelper", "pending To Send id " + pendingSendMessageId);

                }
            }

            // Origin is fixed at 2 for this path. isPendingSendMessage is passed on so that
            // insertMessage can replace the plain body with text taken from the HTML.
            m = insertMessage(context, ds, remoteAccount, remoteFolder, u, from, to, cc, bcc, date,
                    subject, content, contentHtml, contentAttachments, type, isSeen,
                    pendingSendMessageId,
                    messageId, inReplyTo, extraInfo, isSkipBadFormat ? 0 : 7, 2,
                    isImportant, listener, pendingTimestamp, isPendingSendMessage);
        } catch (Exception e) {
            // Some message would cause MimeMessage.getFrom() or getMessageId()
            // exception.
            // Catch exception here and move on.
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
            listener.onFailed(new Exception("Fail to add message"));
        }

        return m;
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the comparison. A separator is
     * appended to the base, so for a base of /data/voice a target /data/voice2/a.amr does not
     * match the prefix /data/voice/. A target equal to the base itself also fails, and any
     * IOException counts as outside.
     */
    private static boolean isInsideDirectory(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the new or updated row id. It returns -1 when the thread was interrupted, when a row
     * already existed under priority 6 or 7, or when the database step failed before an id was
     * obtained. from must have at least one entry, because from[0] drives grouping and the
     * pending-send check.
     */
    public static long insertMessage(Context context, DataSource ds, String account,
            String xfolder, long u, Member[] from,
            Member[] to, Member[] cc, Member[] bcc, Date date, String subject, String content, String htmlContent,
            List<AttachmentInfo> contentAttachments, int type, boolean isSeen, long pendingSendMessageId,
            String messageId, String inReplyTo, Object extraInfo, int priority, int origin,
            boolean isImportant, OnMessageAddedListener listener, long pendingTimestamp, boolean isPendingSentMessage) {
        // Message-ID is the only custom header handed to addMessage and updateMessage.
        MailHeader[] customHeaders = new MailHeader[1];
        customHeaders[0] = new MailHeader("Message-ID", messageId);

        /*************************
         * Collect the members of the message.
         *************************/

        HashSet<Member> members = new HashSet<Member>();
        // Recipients are kept apart from the sender because thread assignment later receives only
        // the recipients, while group detection sees everyone. The sets drop duplicates by Member
        // equality.
        HashSet<Member> mailMembers = new HashSet<Member>();
        if (to != null) {
            mailMembers.addAll(Arrays.asList(to));
        }
        if (cc != null) {
            mailMembers.addAll(Arrays.asList(cc));
        }
        if (bcc != null) {
            mailMembers.addAll(Arrays.asList(bcc));
        }
        if (from != null) {
            members.addAll(Arrays.asList(from));
        }
        members.addAll(mailMembers);

        DebugLogger.d("before determineGroupType ");
        int groupType = GroupingHelper.determineGroupType(account, xfolder, u,
                members, from[0], content, htmlContent);
        DebugLogger.d("after determineGroupType ");

        // For group types 2 and 3, a message with HTML starts from type 1 before getMessageType
        // refines it.
        if (groupType == 2 || groupType == 3) {
            if (htmlContent != null) {
                type = 1;
            }
        }

        /*************************
         * Reflect the folder type in label
         *************************/
        String[] finalLabels = null;
        // For Gmail, the Trash and Spam folders replace the labels with that single folder name;
        // any other folder keeps the labels from the Gmail extra info.
        if (extraInfo instanceof GmailExtraInfo) {
            GmailExtraInfo gx = (GmailExtraInfo) extraInfo;
            if (xfolder.equals("\\Trash")) {
                finalLabels = new String[1];
                finalLabels[0] = "\\Trash";
            } else if (xfolder.equals("\\Spam")) {
                finalLabels = new String[1];
                finalLabels[0] = "\\Spam";
            } else {
                finalLabels = gx.labels;
            }
        } else {
            // In plain IMAP account, use the xFolder as its label.
            finalLabels = new String[1];
            finalLabels[0] = xfolder;
        }

        /*************************
         * Check message type
         *************************/
        // For a pending sent message, use the plain text extracted from the
        // HTML content when there is any.
        if (isPendingSentMessage) {
            // If the extracted text is empty, the original plain content is kept.
            String plainContent = MessageContentHelper.extractPlainText(context, htmlContent);
            if (!TextUtils.isEmpty(plainContent)) {
                content = plainContent;
            }
        }

        LogUtil.d("AddMessageHelper", "before  guessMessageTypeFromContent ");

        // getMessageType receives the type chosen so far as its starting point.
        type = MessageTypeResolver.getMessageType(type, subject, content, htmlContent, contentAttachments);

        LogUtil.d("AddMessageHelper", "after  guessMessageTypeFromContent ");

        long m = -1;
        // Thread.interrupted clears the interrupt status. An interrupted call stores nothing,
        // returns -1 and does not notify the listener.
        if (Thread.interrupted()) {
            LogUtil.e("AddMessageHelper", "MessageHelper interrupted!");
        } else {
            /*************************
             * Handle pending send message when something in sync with IMAP
             * server is received.
             *************************/
            if (from[0].getEmail().equalsIgnoreCase(account) && pendingSendMessageId >= 0) {
                // Reconciliation runs only when the sender is the account itself and a pending id
                // was supplied. The header value serves as the timestamp key of the pending row.
                SolnerioMessage pending = ds.getPendingToSendMessageByTimestamp(pendingSendMessageId);

                if (pending != null) {
                    long pending_threadId = pending.getThreadId();

                    DebugLogger.d("before GroupingHelper.updateThread " + pending_threadId);

                    // The pending row's id and thread id are read above, before the row is deleted
                    // here.
                    ds.deletePendingToSendMessageByTimestamp(pending.getId(), pendingSendMessageId);

                    DebugLogger.d("rename folder!!! - msgId: " + pending.getId() + ", hashCode: " + Math.abs(xfolder.hashCode()) + ", uid: " + u);
                    File sentAttachmentsFolder = new File(SolnerioUtil.getSendingAttachmentDirectory(account, pending.getId()));
                    // Attachments saved while sending are keyed by the pending id. They are moved
                    // to the directory keyed by the folder and uid of the arrived message.
                    File sendingAttachmentsRenamed = new File(SolnerioUtil.getSentAttachmentDirectory(account, xfolder, u));

                    if (sentAttachmentsFolder.exists() && sentAttachmentsFolder.isDirectory()) {
                        try {
                            // rename the sending folder to sent folder
                            sentAttachmentsFolder.renameTo(sendingAttachmentsRenamed);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A Gmail account links the pending thread to Gmail's thread id; other
                    // accounts regroup the thread through GroupingHelper.
                    if (pending_threadId >= 0) {
                        if (extraInfo instanceof GmailExtraInfo) {

                            ds.updateThreadMatcher(pending_threadId, String.valueOf(((GmailExtraInfo) extraInfo).gthread_id));
                            DebugLogger.wtf("GmailExtraInfo:" + pending_threadId);

                        } else {
                            GroupingHelper.updateThread(ds, account,
                                    pending_threadId);

                            DebugLogger.wtf("update threadd pending_thread_id:" + pending_threadId);
                        }
                        DebugLogger.wtf("update threadd pending_thread_id:" + pending_threadId);
                    }
                    DebugLogger.d("Deleted pending To Send id " + pendingSendMessageId);
                }
            }

            /*************************
             * Insert or update message.
             *************************/
            try {
                DebugLogger.v("Before ds.addMessage " + m);

                long current_thread_id;
                // Priority 7 keeps the thread id at -1 and later skips thread assignment; every
                // other priority starts at 0.
                if (priority == 7) {
                    current_thread_id = -1;
                } else {
                    current_thread_id = 0;
                }

                // check by uid before insertion.
                long existingId = ds.isMessageInDb(account, xfolder, u);
                DebugLogger.i("ENABLE_WESEARCH m:" + existingId + " u:" + u);

                // Only when the uid lookup returns exactly -1 is a second lookup by header
                // Message-ID tried, passing 6.
                if (existingId == -1) {
                    // check by header Message-ID before insertion
                    existingId = ds.getMessageIdByHeaderMessageId(account, messageId, 6);
                    DebugLogger.i("ENABLE_INSTANT_MESSAGE m:" + existingId + " u:" + u);
                }

                if (existingId < 0) {
                    m = ds.addMessage(account, xfolder, u, from, to, cc, bcc, customHeaders,
                            subject, content, htmlContent, contentAttachments, isSeen, date, type,
                            current_thread_id, finalLabels,
                            extraInfo, priority, origin, isImportant);
                } else {
                    // For priority 6 or 7, a found row is left alone and m stays -1, so neither
                    // grouping nor the listener runs below.
                    if (priority == 6) {
                        DebugLogger.d("m:" + existingId + "|u:" + u + " being added was received from push and it is already in db. do nothing");

                    } else if (priority == 7) {
                        DebugLogger.d("m:" + existingId + "|u:" + u + " being added is unassigned and it is already in db. do nothing");

                    } else {
                        DebugLogger.d("m:" + existingId + "|u:" + u + " update msg to insync");
                        m = existingId;
                        SolnerioMessage mo = ds.getMessageByMessageId(existingId);

                        // The stored thread is kept unless the row has status 7; in that case the
                        // thread id chosen above (0 or -1) is used.
                        if (mo.getStatus() != 7) {
                            current_thread_id = mo.getThreadId();
                        }

                        if (extraInfo instanceof GmailExtraInfo) {

                            ds.updateThreadMatcher(current_thread_id, "" + ((GmailExtraInfo) extraInfo).gthread_id);
                        }

                        // On an update, the listener is told isPendingSentMessage is false, and
                        // the stored time is written in place of the new date.
                        isPendingSentMessage = false;
                        ds.updateMessage(existingId, account, xfolder, u, from, to, cc, bcc, customHeaders,
                                subject, content, htmlContent, contentAttachments, isSeen, mo.getTime(), type,
                                current_thread_id, finalLabels,
                                extraInfo, priority, origin, isImportant);

                        // When the stored row was seen, MessageSeenHelper is called with that seen
                        // state after the update.
                        if (mo.isSeen()) {
                            MessageSeenHelper.setMessageSeen(context, ds, account, existingId, mo.isSeen());
                        }
                    }

                }
                DebugLogger.v("after ds.addMessage " + m);
            } catch (Exception e) {
                CrashReport.logHandledException(e);
                LogUtil.printStackTrace(e);
                // onFailed is called only if no id was obtained. A failure after m was set still
                // lets grouping and the listener run below.
                if (m < 0) {
                    listener.onFailed(new Exception("Fail to add message"));
                }
            }

            /*************************
             * Go through grouping plan
             *************************/
            if (m >= 0 && priority != 7) {
                LogUtil.d("AddMessageHelper", "before assignMessageToThread ");

                // Thread assignment receives only the recipients and the first sender. The
                // returned thread id leads to the group, and a group of type 2 or 3 refreshes the
                // shortcut group.
                long addThreadId = GroupingHelper.assignMessageToThread(ds, account, xfolder,
                        u, m, -1,
                        from[0],
                        mailMembers.toArray(new Member[mailMembers.size()]), subject, content, htmlContent,
                        "",
                        date, type, messageId, inReplyTo, extraInfo, isSeen);

                LogUtil.d("AddMessageHelper", "after assignMessageToThread " + addThreadId);

                long groupId = ds.findGroupIdByThreadId(addThreadId);
                LogUtil.d("AddMessageHelper", "after findGroupIdByThreadId " + groupId);

                Group currgroup = ds.getGroupByGroupId(groupId);

                if (currgroup.getType() == 2 ||
                        currgroup.getType() == 3) {
                    GroupingHelper.updateSocialPromotionShortcutGroup(account, ds, date);
                }
                LogUtil.d("AddMessageHelper", "after updateSocialPromotionShortcutGroup ");
                // True when the account sent the message itself, compared without regard to case.
                boolean isSentMessageToMe = from[0].getEmail().equalsIgnoreCase(account);

                listener.onMessageAdded(account, xfolder, groupId, addThreadId, m, pendingTimestamp, currgroup.getType(),
                        currgroup.isShowInArchive(), isPendingSentMessage, isSentMessageToMe);
            }

            LogUtil.i("AddMessageHelper", "_addMessage done");
        }

        return m;
    }

}

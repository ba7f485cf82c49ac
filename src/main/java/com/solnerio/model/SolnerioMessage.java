/*
 * Holds one mail message in memory: addresses, subject, plain and HTML content, the parsed MIME
 * object, labels and folder, plus int codes for send status, fetch depth and flagged state. Both
 * public ways of creating one go through the private constructor. The public constructor passes no
 * attachments, so those arrive later through setAttachments. createPendingToSendMessage fills in
 * fixed defaults for outgoing mail. The is* predicates compare the status or fetch_status field
 * against the constants below. compareTo orders messages by time, and extractPreviewText builds a
 * list preview, using the HTML body before the plain one.
 */
package com.solnerio.model;

import android.text.TextUtils;

import javax.mail.internet.MimeMessage;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.util.TextUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class SolnerioMessage implements Comparable<SolnerioMessage> {
    private static final String TAG = SolnerioMessage.class.getSimpleName();
    //message type
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_HTML = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_VOICE = 3;
    public static final int TYPE_LINK = 4;

    /**
     * Equals the number of TYPE_ constants, which run from 0 to 4, so it must be raised if a type
     * is added.
     */
    public static final int NUM_OF_TYPE = 5;

    /**
     * Values for the status field. Most have an is* predicate below that tests status for exactly
     * one value, and isInPendingToSendTable groups five of them.
     */
    public static final int STATUS_IN_SYNC = 0;
    public static final int STATUS_PENDING_TO_SEND = 1;
    public static final int STATUS_SENDING = 2;
    public static final int STATUS_SENT = 3;
    public static final int STATUS_FAIL_TO_SEND = 4;
    public static final int STATUS_PENDING_NEW_UID = 5;
    public static final int STATUS_INSTANT_MESSAGE = 6;
    public static final int STATUS_UNASSIGNED = 7;
    public static final int STATUS_FAIL_TO_SEND_NO_RETRY = 8;
    public static final int STATUS_DRAFT = 9;
    public static final int STATUS_DRAFT_WITH_TEXT = 10;

    /**
     * Values for fetch_status. Of these, only FETCH_STATUS_COMPLETE is tested here, by
     * isCompleteFetch, so the envelope and partial levels both count as incomplete.
     */
    public static final int FETCH_STATUS_ENVELOPE = 0;
    public static final int FETCH_STATUS_PARTIAL_TEXT_ONLY = 1;
    public static final int FETCH_STATUS_COMPLETE = 2;

    /**
     * Non-negative values are real flag states. The negative values mean the flag is not known
     * yet, which is what isFlaggedFlagInitialized tells apart with its test for zero or more.
     */
    public static final int FLAGGED_FLAG_STATUS_UNFLAGGED = 0;
    public static final int FLAGGED_FLAG_STATUS_FLAGGED = 1;
    public static final int FLAGGED_FLAG_STATUS_UNINITIALIZED = -1;
    public static final int FLAGGED_FLAG_STATUS_INITIALIZING = -2;

    private long id;
    private MimeMessage rawMessage;
    private GmailExtraInfo extraInfo;
    private String content;
    private String htmlContent;
    private String subject;
    private Date time;
    private int type;
    private Member from;
    private Member[] to;
    private Member[] cc;
    private Member[] bcc;
    private Attachment[] attachments;
    private HashMap<String, String> inlineAttachments;
    private int status;
    private boolean seen;
    /**
     * Only the no-argument constructor keeps this default of -1, because the other constructors
     * always overwrite it with their argument.
     */
    private int flaggedStatus = FLAGGED_FLAG_STATUS_UNINITIALIZED;
    private MailHeader[] headers;
    private long uid;
    private long thread_id;
    private String remoteFolder;
    private String[] labels;
    private int fetch_status;
    private String account;

    public SolnerioMessage() {
    }

    /**
     * Passes null for attachments to the private constructor, so getAttachments returns null until
     * setAttachments is called.
     */
    public SolnerioMessage(long id, long thread_id, Member[] froms, Member[] to, Member[] cc, Member[] bcc, MailHeader[] mail_headers, String subject, String content, String html_content, boolean seen, int flaggedStatus, Date time, int type, long uid, MimeMessage raw_message, GmailExtraInfo extra_info, int status, String remote_folder, String[] labels, String account, int fetch_status) {
        this(id, thread_id, froms, to, cc, bcc, mail_headers, subject, content, html_content, null, seen, flaggedStatus, time, type, uid, raw_message, extra_info, status, remote_folder, labels, account, fetch_status);
    }

    private SolnerioMessage(long id, long thread_id, Member[] froms, Member[] to, Member[] cc, Member[] bcc, MailHeader[] mail_headers, String subject, String content, String html_content, Attachment[] attachments, boolean seen, int flaggedStatus, Date time, int type, long uid, MimeMessage raw_message, GmailExtraInfo extra_info, int status, String remote_folder, String[] labels, String account, int fetch_status) {
        this.id = id;
        this.rawMessage = raw_message;
        this.extraInfo = extra_info;
        this.content = content;
        this.htmlContent = html_content;

        this.subject = subject;
        this.time = time;
        this.uid = uid;
        this.type = type;
        // The sender is kept only when there is exactly one. A null array, an empty array or
        // several senders all leave from null, and isFromMe then returns false.
        if (froms != null && froms.length == 1)
            this.from = froms[0];
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.attachments = attachments;
        this.seen = seen;
        this.flaggedStatus = flaggedStatus;
        this.status = status;
        this.thread_id = thread_id;
        this.headers = mail_headers;
        this.labels = labels;
        this.remoteFolder = remote_folder;
        this.fetch_status = fetch_status;
        this.account = account;
    }

    /**
     * Builds an outgoing message that is not seen and not flagged, of TYPE_TEXT, with uid -1 and
     * null time, raw message, extra info, folder and labels. Only the caller's status and
     * fetch_status vary. Time stays null until setTime, and compareTo needs a non-null time.
     */
    public static SolnerioMessage createPendingToSendMessage(long mail_id, long thread_id, Member[] froms, Member[] to, Member[] cc, Member[] bcc, MailHeader[] mail_headers, String subject, String content, String html_content, Attachment[] attachments, int status, String account, int fetch_status) {
        return new SolnerioMessage(mail_id, thread_id, froms, to, cc, bcc, mail_headers, subject, content, html_content,
                attachments, false, FLAGGED_FLAG_STATUS_UNFLAGGED, null, SolnerioMessage.TYPE_TEXT, -1, null, null, status, null, null, account, fetch_status);
    }

    public void setAttachments(Attachment[] attachments) {
        this.attachments = attachments;
    }

    public void setInlineAttachment(HashMap<String, String> inlineAttachment) {
        this.inlineAttachments = inlineAttachment;
    }

    public HashMap<String, String> getInlineAttachment() {
        return inlineAttachments;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public boolean isFlaggedFlagInitialized() {
        return flaggedStatus >= 0;
    }

    public boolean isImportant() {
        return FLAGGED_FLAG_STATUS_FLAGGED == flaggedStatus;
    }

    /**
     * Always leaves the flag in an initialized state, 1 or 0, so isFlaggedFlagInitialized is true
     * afterwards.
     */
    public void setImportant(boolean important) {
        flaggedStatus = important ? FLAGGED_FLAG_STATUS_FLAGGED : FLAGGED_FLAG_STATUS_UNFLAGGED;
    }

    public long getId() {
        return id;
    }

    public long getUid() {
        return uid;
    }

    public Member getFrom() {
        return from;
    }

    public MimeMessage getMimeMessage() {
        return rawMessage;
    }

    public Attachment[] getAttachments() {
        return attachments;
    }

    public String getContent() {
        return content;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getSubject() {
        return subject;
    }

    public int getType() {
        return type;
    }

    public Member[] getTo() {
        return to;
    }

    public Member[] getCc() {
        return cc;
    }

    public Member[] getBcc() {
        return bcc;
    }

    public GmailExtraInfo getGmailExtraInfo() {
        return extraInfo;
    }

    public boolean isFromMe(String account) {
        return from != null && from.email.equalsIgnoreCase(account);
    }

    /**
     * Merges to, cc and bcc into one set and skips any null array. Duplicates collapse according
     * to Member's equals and hashCode. When all three arrays are null, the result is an empty set.
     */
    public HashSet<Member> getRecipients() {
        HashSet<Member> memberSet = new HashSet<Member>();
        if (to != null)
            memberSet.addAll(Arrays.asList(to));
        if (cc != null)
            memberSet.addAll(Arrays.asList(cc));
        if (bcc != null)
            memberSet.addAll(Arrays.asList(bcc));

        return memberSet;
    }

    public int getStatus() {
        return status;
    }

    public boolean isFailToSend() {
        return status == STATUS_FAIL_TO_SEND;
    }

    public boolean isPendingToSend() {
        return status == STATUS_PENDING_TO_SEND;
    }

    public boolean isSending() {
        return status == STATUS_SENDING;
    }

    public boolean isSent() {
        return status == STATUS_SENT;
    }

    public boolean isInstantMessage() {
        return status == STATUS_INSTANT_MESSAGE;
    }

    public boolean isInSync() {
        return status == STATUS_IN_SYNC;
    }

    public boolean isUnassigned() {
        return status == STATUS_UNASSIGNED;
    }

    public boolean isPendingNewUid() {
        return status == STATUS_PENDING_NEW_UID;
    }

    public boolean isFailToSendNoRetry() {
        return status == STATUS_FAIL_TO_SEND_NO_RETRY;
    }

    /**
     * True for the five sending-pipeline states: pending, sending, failed, failed without retry,
     * and sent. For example, STATUS_SENT counts but STATUS_IN_SYNC and the draft states do not.
     */
    public boolean isInPendingToSendTable() {
        return isPendingToSend() || isSending() || isFailToSend() || isSent() || isFailToSendNoRetry();
    }

    public long getThreadId() {
        return thread_id;
    }

    public MailHeader[] getHeaders() {
        return headers;
    }

    /**
     * Returns the first header whose field matches, ignoring case, so asking for "subject" finds a
     * "Subject" header. It returns null when there are no headers or nothing matches.
     */
    public MailHeader getHeader(String field) {
        if (headers != null) {
            for (MailHeader header : headers) {
                if (header.field.equalsIgnoreCase(field))
                    return header;
            }
        }
        return null;
    }

    public String[] getLabels() {
        return labels;
    }

    public String getRemoteFolder() {
        return remoteFolder;
    }

    public boolean isCompleteFetch() {
        return fetch_status == FETCH_STATUS_COMPLETE;
    }

    /**
     * Orders messages by ascending time and dereferences both times, so both messages must have a
     * non-null time.
     */
    @Override
    public int compareTo(SolnerioMessage another) {
        return getTime().compareTo(another.getTime());
    }

    /**
     * HTML content wins whenever it is non-empty, and its boolean flag tells TextUtil that the
     * input is HTML. Plain content is used only otherwise. If both are null or empty, the result
     * is the empty string rather than null.
     */
    public static String extractPreviewText(SolnerioMessage message) {
        String previewText = "";
        if (!TextUtils.isEmpty(message.getHtmlContent())) {
            previewText = TextUtil.extractPreviewText(message.getHtmlContent(), true);
        } else if (!TextUtils.isEmpty(message.getContent())) {
            previewText = TextUtil.extractPreviewText(message.getContent(), false);
        }
        return previewText;
    }

    public String getAccount() {
        return account;
    }
}

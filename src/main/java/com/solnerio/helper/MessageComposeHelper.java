/*
 * Builds subjects and quoted HTML bodies for replying to and forwarding a SolnerioMessage. The
 * subject helpers add a "RE:" or "FWD:" prefix and use a localized placeholder when the subject is
 * empty. The body helpers take the message's HTML body, or its plain text converted to HTML, and
 * wrap it in localized opening text, an attribution header, a separator, a styled blockquote
 * holding the body, and the closing tags.
 */
package com.solnerio.helper;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.text.DateFormat;
import java.util.Date;

public class MessageComposeHelper {
    private static final String HEADER_SEPARATOR = "<br type='attribution'>";

    private static final String REPLY_PREFIX = "RE:";
    private static final String FORWARD_PREFIX = "FWD:";

    private static final String BLOCKQUOTE_BEGIN = "<blockquote class=\"quote\" style=\"margin:0 0 0 .8ex;border-left:1px #ccc solid;padding-left:1ex\">";
    private static final String BLOCKQUOTE_END = "</blockquote>";
    private static final String QUOTE_END = "</div>";

    public static String getReplySubject(Context context, String subject) {
        String replyPrefix = REPLY_PREFIX;
        // The prefix check runs on the subject as given, before an empty subject is replaced, so a
        // placeholder subject always gets "RE:". Example: "Hello" becomes "RE: Hello", while a
        // subject that TextUtil reports as already prefixed comes back unchanged.
        if (TextUtil.startsWithReplyPrefix(subject)) { // skip if the Subject already has reply prefix
            replyPrefix = null;
        }
        if (TextUtils.isEmpty(subject)) {
            subject = context.getString(R.string.no_subject);
        }
        return (!TextUtils.isEmpty(replyPrefix)) ? (replyPrefix + " " + subject) : subject;
    }

    /**
     * Unlike replies, "FWD:" is added even when the subject already has it, so "FWD: a" becomes
     * "FWD: FWD: a".
     */
    public static String getForwardSubject(Context context, String subject) {
        String forwardPrefix = FORWARD_PREFIX;
        if (TextUtils.isEmpty(subject)) {
            subject = context.getString(R.string.no_subject);
        }
        return (!TextUtils.isEmpty(forwardPrefix)) ? (forwardPrefix + " " + subject) : subject;
    }

    public static String getReplyMessage(Context context, SolnerioMessage message) {
        Resources resources = context.getResources();
        String html = HtmlContentHelper.getHtmlBody(message.getHtmlContent());
        // If HtmlContentHelper yields an empty body, the plain content is converted to HTML
        // instead.
        if (TextUtils.isEmpty(html)) {
            html = TextUtil.plainTextToHtml(message.getContent());
        }

        // build a reply message in the following format:
        // -------------------------------------------
        // <date> <sender>:
        // <blockquote class="quote" style="margin:0 0 0 .8ex;border-left:1px #ccc solid;padding-left:1ex">
        // hey, what's up?
        // </blockquote>
        // -------------------------------------------
        //
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        Date sentDate = message.getTime();
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(resources.getString(R.string.quote_begin));
        // The attribution format gets two arguments in this order: the sent date in the default
        // locale's medium-date, short-time style, and the sender as cleaned by TextUtil.
        String header = String.format(resources.getString(R.string.reply_attribution),
                dateFormat.format(sentDate), TextUtil.cleanUpString(message.getFrom().toString(), true));
        messageBuilder.append(header);
        messageBuilder.append(HEADER_SEPARATOR);
        messageBuilder.append(BLOCKQUOTE_BEGIN);
        messageBuilder.append(html);
        messageBuilder.append(BLOCKQUOTE_END);
        messageBuilder.append(QUOTE_END);
        return messageBuilder.toString();
    }

    public static String getForwardMessage(Context context, SolnerioMessage message) {
        Resources resources = context.getResources();
        String html = HtmlContentHelper.getHtmlBody(message.getHtmlContent());
        if (TextUtils.isEmpty(html)) {
            html = TextUtil.plainTextToHtml(message.getContent());
        }

        StringBuilder messageBuilder = new StringBuilder();

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        Date sentDate = message.getTime();
        messageBuilder.append(resources.getString(R.string.quote_begin));
        // The forward attribution gets four arguments in this order: sender, sent date, subject,
        // and the To addresses joined by ", "; the resource's placeholders must follow that order.
        String header = String.format(resources.getString(R.string.forward_attribution),
                TextUtil.cleanUpString(message.getFrom().toString(), true), dateFormat.format(sentDate),
                TextUtil.cleanUpString(message.getSubject(), false),
                TextUtil.cleanUpString(TextUtils.join(", ", message.getTo()), true));
        messageBuilder.append(header);
        // A Cc line is added only when there is at least one Cc address; a null or empty array
        // adds nothing.
        if (message.getCc() != null && message.getCc().length > 0) {
            String cc = TextUtils.join(", ", message.getCc());
            header = String.format(resources.getString(R.string.cc_attribution),
                    TextUtil.cleanUpString(cc, true));
            messageBuilder.append(header);
        }
        messageBuilder.append(HEADER_SEPARATOR);
        messageBuilder.append(BLOCKQUOTE_BEGIN);
        messageBuilder.append(html);
        messageBuilder.append(BLOCKQUOTE_END);
        // Reply and forward bodies end with the same closing steps: the blockquote end, then
        // QUOTE_END.
        messageBuilder.append(QUOTE_END);
        return messageBuilder.toString();
    }
}

package com.solnerio.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rockerhieu.emojicon.b_2;
import com.rockerhieu.emojicon.h;
import com.solnerio.activity.messagelist.MessageListAttachmentModule;
import com.solnerio.activity.messagelist.MessageListConst;
import com.solnerio.activity.messagelist.MessageListReplyModule;
import com.solnerio.activity.messagelist.MessageListUI;
import com.solnerio.adapter.ComposeAttachmentAdapter;
import com.solnerio.mail2.MessageSender;
import com.solnerio.helper.HtmlContentHelper;
import com.solnerio.theme.ThemeManager;
import com.solnerio.model.Account;
import com.solnerio.model.MailHeader;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.FileUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.util.VoiceUtil;
import com.solnerio.widget.WemailMessageListScrollView;
import com.wemail.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class ConvThreadActivity extends BaseActivity
implements SensorEventListener, View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, b_2.a_2, h.b_2, ComposeAttachmentAdapter.ComposeAttachmentListener, MessageSender.SendingListener, WemailMessageListScrollView.ScrollViewListener {

    private View sendMenuView;
    private String mHtmlQuoteText;
    private boolean mHasAddAttachmentInDraft = false;
    private MessageListUI mListUI;
    private Action mCurrentAction;
    private SolnerioMessage mReplyToMessage;
    private long replyToMessageId = -1;
    private MessageListReplyModule mReplyModule;
    private MessageListAttachmentModule mAttachmentModule;
    private ArrayList<File> mInlineFiles = new ArrayList<>();
    SendMessageAsyncTask sendMsgtask;

    private h emojiPanel;

    private boolean isFocusedEditTextEnabledEmoji = false;

    public enum Action {
        REPLY, REPLY_ALL, FORWARD, DRAFT
    }

    List<SolnerioMessage> messages;

    Account mAccount;
    Member mMemberMe;

    private int keyboardHeight = -1;
    View recordingPanel;
    ValueAnimator recordingIndicatorAnimation;
    private SolnerioMessage mDraftMessage = null;

    private ArrayList<String> ccEmails;
    private ArrayList<String> bccEmails;
    private ArrayList<String> toEmails;

    private class SendVoiceAsyncTask extends AsyncTask<Void, Void, Void> {
        private String fileName;

        public SendVoiceAsyncTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread: the voice file is attached and sent before onPostExecute
            // refreshes the list.
            mAttachmentModule.addAttachment(fileName, false);
            sendVoice();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // When the screen was opened for a voice mail that has not been composed yet, the
            // compose step is finished first, and only then is the list refreshed.
            if (isVoiceMailNotComposed()) {
                onVoiceMailComposed();
            }
            updateMessageList();
        }
    }

    private void updateEmojiKeyboard(boolean isKeyboard){
        View emojiPanelContainer = findViewById(R.id.emoji_panel_container);

        if (emojiPanelContainer != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) emojiPanelContainer.getLayoutParams();
            // In portrait the measured soft-keyboard height is used, so the emoji panel takes the
            // keyboard's place. If the height was never measured (-1), it falls back to 0.618 of
            // the display width; for a 720 px wide screen that is 444 px. In landscape the panel
            // takes half the display height.
            lp.height = isPortrait() ?
                    (keyboardHeight != -1 ? keyboardHeight : (int)(getWindowManager().getDefaultDisplay().getWidth() * 0.618f)) : (getWindowManager().getDefaultDisplay().getHeight() / 2);
            emojiPanelContainer.setLayoutParams(lp);
            // Only resizes when isKeyboard is false. The panel is shown only when requested.
            if(isKeyboard) {
                emojiPanelContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideEmojiKeyboard() {
        View emojiPanelContainer = findViewById(R.id.emoji_panel_container);
        emojiPanelContainer.setVisibility(View.GONE);
        changeKeyboardState(true);
    }

    private void changeKeyboardState(boolean isSelect){
        // The arguments are negated, so passing true marks the emoji button as not selected.
        mReplyModule.updateEmojiButtonState(!isSelect, !isFocusedEditTextEnabledEmoji);
    }

    /**
     * Always returns an empty string and ignores both arguments. The attribution line is built
     * inside the HTML quote block instead.
     */
    private String getQuoteTextSenderAndDate(Member from, Date date) {
        StringBuilder sb = new StringBuilder();
        //just put a place holder here, no content since we have customized html quote block
        sb.append("");

        return sb.toString();
    }

    /**
     * Never returns null, so callers can concatenate the result directly.
     */
    private String getHtmlQuoteText() {
        return TextUtils.isEmpty(mHtmlQuoteText) ? "" : mHtmlQuoteText;
    }

    private void setHtmlQuoteText(Action action, SolnerioMessage message) {
        String bodyContent = HtmlContentHelper.getHtmlBody(message
                .getHtmlContent());
        // Falls back to the plain-text content turned into HTML when the message has no HTML body.
        if (TextUtils.isEmpty(bodyContent)) {
            bodyContent = TextUtil.plainTextToHtml(message.getContent());
        }
        StringBuilder contentToQuote = new StringBuilder();
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        Date time = message.getTime();
        Resources res = getContext().getResources();

        // Each case closes the div opened by QUOTE_BEGIN, so every quote ends up as a single
        // well-formed block.
        switch (action) {
            case REPLY:
            case REPLY_ALL:
                contentToQuote
                        .append(MessageListConst.QUOTE_BEGIN)
                        .append(String.format(
                                res.getString(R.string.reply_attribution),
                                dateFormat.format(time),
                                TextUtil.cleanUpString(message.getFrom()
                                        .toString(), true)
                        ))
                        .append("<br type='attribution'>")
                        .append("<blockquote class=\"quote\" style=\"margin:0 0 0 .8ex;border-left:1px #ccc solid;padding-left:1ex\">")
                        .append(bodyContent)
                        .append("</blockquote>")
                        .append("</div>");
                setHtmlQuoteText(contentToQuote.toString());
                break;
            case FORWARD:
                // The forward attribution format takes sender, date, subject and To list in that
                // order, which must match the placeholders in R.string.forward_attribution.
                contentToQuote.append(MessageListConst.QUOTE_BEGIN).append(String.format(
                        res.getString(R.string.forward_attribution),
                        TextUtil.cleanUpString(message.getFrom().toString(), true),
                        dateFormat.format(time),
                        TextUtil.cleanUpString(message.getSubject(), false),
                        TextUtil.cleanUpString(message.getTo() != null ? TextUtils.join(", ", message.getTo()) : "", true)));
                // The Cc line is added only when Cc has entries. An empty Cc array adds nothing.
                if (message.getCc() != null && message.getCc().length > 0) {
                    String cc = message.getCc() != null ? TextUtils.join(", ", message.getCc()) : "";
                    contentToQuote.append(String.format(res.getString(R.string.cc_attribution), TextUtil.cleanUpString(cc, true)));

                }
                contentToQuote.append("<br type='attribution'>")
                        .append("<blockquote class=\"quote\" style=\"margin:0 0 0 .8ex;border-left:1px #ccc solid;padding-left:1ex\">")
                        .append(bodyContent)
                        .append("</blockquote>")
                        .append("</div>");
                setHtmlQuoteText(contentToQuote.toString());
                break;
            case DRAFT:
                // the quote text is left unchanged
                break;
            default:
                break;

        }
    }

    private void setHtmlQuoteText(String htmlQuoteText) {
        mHtmlQuoteText = htmlQuoteText;
    }

    private boolean isShowingVoiceRecord() {
        return recordingPanel.getVisibility() == View.VISIBLE;
    }

    // For reply all action
    private void fillAllReplyRecipientsFromMessage(SolnerioMessage message, Member me) {
        mReplyModule.resetRecipient();
        if (message != null) {
            // A message sent by this account replies to its original recipients unchanged.
            // Otherwise the sender is added to To, and this account's own address is removed from
            // To, Cc and Bcc.
            if (message.isFromMe(mAccount.getEmail())) {
                mReplyModule.addToData(message.getTo());
                mReplyModule.addCcData(message.getCc());
                mReplyModule.addBccData(message.getBcc());
            } else {
                ArrayList<Member> memberList = new ArrayList<Member>();
                filterRecipients(memberList, message.getTo(), me.getEmail());
                memberList.add(message.getFrom()); // add msg 's sender into to list
                mReplyModule.addToData(memberList);

                // Clearing here is redundant because filterRecipients clears its output first. The
                // list is reused for each field, so each add call must take its own copy.
                memberList.clear();
                filterRecipients(memberList, message.getCc(), me.getEmail());
                mReplyModule.addCcData(memberList);

                memberList.clear();
                filterRecipients(memberList, message.getBcc(), me.getEmail());
                mReplyModule.addBccData(memberList);
            }

        } else {
            // With no message, the recipients come from the email lists supplied for voice mail.
            if (isVoiceMailNotComposed()) {
                mReplyModule.addToData(emailListToMemberList(toEmails));
                mReplyModule.addCcData(emailListToMemberList(ccEmails));
                mReplyModule.addBccData(emailListToMemberList(bccEmails));
            }
        }
    }

    private ArrayList<Member> emailListToMemberList(ArrayList<String> emailList){
        ArrayList<Member> memberList = new ArrayList<>();
        if (emailList != null){
            for (String s : emailList){
                // Members built from bare addresses get an empty display name.
                memberList.add(new Member("", s));
            }
        }

        return memberList;
    }

    private void showReply(SolnerioMessage message, Action action) {
        mReplyModule.showReply();
        mCurrentAction = action;
        String subject = "";

        switch (action) {
            case REPLY:
                mReplyModule.showTextContentGroup();
                mReplyToMessage = message;
                // Avoids a double prefix such as "RE: RE:". FORWARD always prepends "FWD:".
                if (!TextUtil
                        .startsWithReplyPrefix(mReplyToMessage.getSubject())) {
                    subject = getSubject("RE:",
                            mReplyToMessage.getSubject());
                } else {
                    subject = getSubject(null, mReplyToMessage.getSubject());
                }

                if (mReplyToMessage.isFromMe(mAccount.getEmail())) {
                    if (mReplyToMessage.getTo() != null) {
                        mReplyModule.addToData(Arrays.asList(mReplyToMessage.getTo()));
                    }
                } else {
                    mReplyModule.addToData(mReplyToMessage.getFrom());
                }

                mReplyModule.setContent("");
                mReplyModule.setShowQuoteTag(0);
                setHtmlQuoteText(action, mReplyToMessage);
                break;
            case REPLY_ALL:
                mReplyModule.showTextContentGroup();
                mReplyToMessage = message;
                if (!TextUtil.startsWithReplyPrefix(mReplyToMessage
                        .getSubject())) {
                    subject = getSubject("RE:", mReplyToMessage.getSubject());
                } else {
                    subject = getSubject(null, mReplyToMessage.getSubject());
                }
                fillAllReplyRecipientsFromMessage(mReplyToMessage, mMemberMe);

                mReplyModule.setContent("");
                mReplyModule.setShowQuoteTag(0);
                setHtmlQuoteText(action, mReplyToMessage);
                break;
            case FORWARD:
                mReplyModule.showTextContentGroup();
                mReplyToMessage = message;
                subject = getSubject("FWD:", mReplyToMessage.getSubject());
                mReplyModule.setContent("");
                mReplyModule.setShowQuoteTag(1);
                setHtmlQuoteText(action, mReplyToMessage);
                break;
            case DRAFT:
                mReplyModule.showTextContentGroup();

                // Draft recipients are added to data and to the Cc and Bcc views, since the views
                // are not filled from the data.
                mReplyModule.setSubject(mDraftMessage.getSubject());
                mReplyModule.setContent(mDraftMessage.getContent());
                mReplyModule.addToData(mDraftMessage.getTo());
                mReplyModule.addCcData(mDraftMessage.getCc());
                mReplyModule.addBccData(mDraftMessage.getBcc());

                if (mDraftMessage.getCc() != null) {
                    mReplyModule.addCcView(new ArrayList<Member>(Arrays.asList(mDraftMessage.getCc())));
                }
                if (mDraftMessage.getBcc() != null) {
                    mReplyModule.addBccView(new ArrayList<Member>(Arrays.asList(mDraftMessage.getBcc())));
                }
                /*
                 * if it is a reply draft whose replied message is found, quote
                 * that message, otherwise hide the quoted text
                 */
                MailHeader inreplyto = mDraftMessage.getHeader("In-Reply-To");
                if (inreplyto != null) {
                    String inreplytoHeaderMsgId = inreplyto.value;
                    // Scans the whole thread without breaking, so if several messages share the
                    // Message-ID, the last match wins. Each message must carry a Message-ID
                    // header, because mh.value is read without a null check.
                    for(SolnerioMessage tm:messages){
                        MailHeader mh = tm.getHeader("Message-ID");
                        if (inreplytoHeaderMsgId.equals(mh.value)) {
                            mReplyToMessage = tm;
                        }
                    }
                }

                DebugLogger.d("draft status = " + mDraftMessage.getStatus());
                // A status of 9 together with a matched message re-quotes that message in REPLY
                // style. Any other draft hides the quote block, even when In-Reply-To matched.
                if (mDraftMessage.getStatus() == 9
                        && mReplyToMessage != null) {
                    setHtmlQuoteText(Action.REPLY, mReplyToMessage);
                } else {
                    mReplyModule.hideQuotedText();
                }
                break;
            default:
                break;
        }
        // This assignment runs only when mReplyToMessage is null, so replyToMessageId is always
        // set to -1 here. When a reply target exists, the previous value is kept.
        if (mReplyToMessage == null)
            replyToMessageId = mReplyToMessage != null ? mReplyToMessage.getId() : -1;
        mReplyModule.syncRecipient();
        if (!TextUtils.isEmpty(subject)) {
            mReplyModule.setSubject(subject);
        }

        mReplyModule.updateEmojiButtonState(false, true);
        sendMenuView.findViewById(R.id.emoji_btn_wrapper).setVisibility(View.GONE);
        // Signatures are appended only to new replies. Drafts already hold their saved content.
        if (mCurrentAction != Action.DRAFT) {
            mReplyModule.showLessInReply();
            mReplyModule.appendSignature(mAccount.getEmail());
        }

        if (mCurrentAction == Action.DRAFT) {
            // The draft expands to show Cc and Bcc only when it has any.
            if (mReplyModule.getCcData().size() == 0
                    && mReplyModule.getBccData().size() == 0) {
                mReplyModule.showLessInReply();
            } else {
                mReplyModule.showMoreInReply();
            }
        }
        showReplyView(mReplyToMessage);

        showSendActionBar(mCurrentAction);
        if (mCurrentAction == Action.DRAFT && mDraftMessage.getAttachments() != null) {
            // The flag keeps the draft's attachments from being added again when the draft is
            // reopened.
            if (!mHasAddAttachmentInDraft) {
                mAttachmentModule.addAttachments(mDraftMessage.getAttachments());
                mHasAddAttachmentInDraft = true;
            }
        }
        if(emojiPanel == null) {
            initEmojiKeyboard();
        }
        if(recordingPanel.getVisibility() == View.VISIBLE){
            hideVoiceRecordLayout();
        }


    }

    private void updateReplyAction(SolnerioMessage message, Action action){

        String subject = "";

        // A null message does nothing. Recipients are reset before refilling so the old action's
        // addresses do not linger.
        if (message != null) {
            mReplyModule.resetAllRecipients();
            switch (action) {
                // REPLY does not update mReplyToMessage, unlike the other cases.
                case REPLY:
                    if (!TextUtil
                            .startsWithReplyPrefix(message.getSubject())) {
                        subject = getSubject("RE:",
                                message.getSubject());
                    } else {
                        subject = getSubject(null, message.getSubject());
                    }
                    if (message.isFromMe(mAccount.getEmail())) {
                        if (message.getTo() != null) {
                            mReplyModule.addToData(Arrays.asList(message.getTo()));

                        }
                    } else {
                        mReplyModule.addToData(message.getFrom());
                    }
                    mReplyModule.setShowQuoteTag(0);
                    break;
                case REPLY_ALL:
                    mReplyToMessage = message;
                    if (!TextUtil.startsWithReplyPrefix(mReplyToMessage
                            .getSubject())) {
                        subject = getSubject("RE:", mReplyToMessage.getSubject());
                    } else {
                        subject = getSubject(null, mReplyToMessage.getSubject());
                    }
                    fillAllReplyRecipientsFromMessage(mReplyToMessage, mMemberMe);
                    mReplyModule.setShowQuoteTag(0);
                    break;
                case FORWARD:
                    mReplyToMessage = message;
                    subject = getSubject("FWD:", mReplyToMessage.getSubject());
                    mReplyModule.setShowQuoteTag(1);
                    break;
                default:
                    break;
            }

            setHtmlQuoteText(action, message);

            mReplyModule.syncRecipient();
            if (!TextUtils.isEmpty(subject)) {
                mReplyModule.setSubject(subject);
            }

            mReplyModule.showLessInReply();
            updateReplyView(message);
        }


    }

    /**
     * An empty subject becomes the "no subject" text. A prefix is joined with one space, e.g.
     * "RE:" and "Hi" give "RE: Hi".
     */
    private String getSubject(String prefix, String originSubject) {
        String subject = originSubject;
        if (TextUtils.isEmpty(subject)) {
            subject = getString(R.string.no_subject);
        }

        if (!TextUtils.isEmpty(prefix)) {
            return prefix + " " + subject;
        } else {
            return subject;
        }

    }

    private void filterRecipients(ArrayList<Member> output, Member[] recipients,
                                  String filterEmail) {
        output.clear();
        if (recipients != null) {
            for (Member member : recipients) {
                // The comparison is exact and case-sensitive. Every member must have a non-null
                // email.
                if (!member.getEmail().equals(filterEmail))
                    output.add(member);
            }
        }
    }

    private boolean recording_voice = false;
    private String recording_voice_file = "";
    private long start_record_time = 0L;
    private boolean outOfRecordingArea = false;

    private void startRecording() {
        recording_voice = true;
        // The file goes in a per-account voice directory and is named from the account's email.
        String path = SolnerioUtil
                .getVoiceFilePath(mMemberMe.getEmail()) + "/" + VoiceUtil.generateFileName(mMemberMe.getEmail());
        recording_voice_file = path;
        VoiceUtil.startRecording(path);
        start_record_time = System.currentTimeMillis();
        recordTimer.start();
    }

    private void stopRecording() {
        VoiceUtil.stopRecording();
        recordTimer.cancel();
        recording_voice = false;
    }

    private void finishVoiceRecording() {
        if (recording_voice) {
            stopRecording();
            // Recordings under 1500 ms are discarded with a hint toast. They are never sent as
            // attachments.
            if (isVoiceTooShort()) {
                Toast.makeText(this, getString(R.string.tap_hold_record), Toast.LENGTH_SHORT).show();
                cancelVoiceRecording(false, true);
            } else {
                DebugLogger.d("finishlVoiceRecording!!!!!!!");
                removeRecordingAnimation();
                new SendVoiceAsyncTask(recording_voice_file).execute();
                hideVoiceRecordLayout();
            }
        }
    }

    private void cancelVoiceRecording(boolean endRecording, boolean alertDuringRecording) {
        // Resets the countdown to the full 20000 ms so the next recording's status text starts at
        // zero elapsed time.
        millisUntilFinished = 20000;
        removeRecordingAnimation();
        // endRecording hides the recording panel. Otherwise the button and header are reset to the
        // grey idle look.
        if (endRecording) {
            hideVoiceRecordLayout();
            DebugLogger.d("cancelVoiceRecording!!!!!!!");
        } else {
            findViewById(R.id.voice_record_button).setBackgroundResource(
                    ThemeManager.getCurrentTheme(this).getGreyVoiceRecordButton());
            TextView header = (TextView) findViewById(R.id.voice_header_text);
            header.setTextColor(MessageListConst.VOICE_GREY);
            TextUtil.setRobotoLight(header);
            header.setText(R.string.voice_record);
        }
        stopRecording();
        // drop a lone voice attachment that was recorded but not sent
        if (alertDuringRecording) {
            // Deletes only when the sole pending attachment is a voice file, so a voice note is
            // never removed from among other attachments.
            if (mAttachmentModule.getFiles().size() == 1) {
                File file = mAttachmentModule.getFile(0);
                if (file != null
                        && SolnerioUtil.isWeMailVoice(file.getName())) {
                    FileUtil.safeDelete(file);
                    mAttachmentModule.removeAllAttachments();
                }

            }
        }
    }

    protected long millisUntilFinished;

    private void removeRecordingAnimation(){
        recordingIndicatorAnimation.end();
        findViewById(R.id.voice_recording_indicator).setVisibility(View.GONE);

    }

    private boolean isVoiceTooShort() {
        // Uses the wall clock, so a system time change during recording can skew this check.
        return System.currentTimeMillis() - start_record_time < 1500;
    }

    private void updateRecordingStatus(){
        TextView header = (TextView) findViewById(R.id.voice_header_text);
        header.setTextColor(MessageListConst.VOICE_BLUE);
        if (outOfRecordingArea){
            header.setTextColor(MessageListConst.VOICE_GREY);
            header.setText(R.string.move_up_to_cancel);
        } else {
            // Despite the name, this holds elapsed milliseconds, not seconds left: 20000 minus the
            // remaining countdown. With 14500 ms left it shows 5500 ms of recording. It relies on
            // millisUntilFinished counting down from 20000.
            long voiceTimeLeftInSeconds = (int) (20000L - millisUntilFinished);
            header.setText(String.format(getString(R.string.recording_status),
                    TextUtil.getMSSFromMs(voiceTimeLeftInSeconds)));

        }

        TextUtil.setRobotoMedium(header);
    }

    private void sendAsync() {
        /*
         * Only allow one send at a time
         */
        if (sendMsgtask != null && sendMsgtask.isSending()) return;


        // Nothing is sent if the addresses in the text boxes fail to parse. The warning toast
        // appears only when validation fails after parsing.
        if (mReplyModule.parseEmailAddressFromTextBoxes()) {


            if (mReplyModule.validateMail()) {

                sendMsgtask = new SendMessageAsyncTask();
                // MessageInfo captures the reply and attachment modules before the reply view is
                // hidden and reset.
                SendMessageAsyncTask.MessageInfo msgInfo = sendMsgtask.new MessageInfo(mReplyModule, mAttachmentModule,
                        mInlineFiles);

                hideReplyView();
                resumeFromSendAction();
                hideKeyboard(mListUI.getContainer());
                sendMsgtask.execute(msgInfo);

            } else {
                Toast.makeText(this, getString(R.string.no_recipient_warning), Toast.LENGTH_LONG).show();
            }

        }
    }
}

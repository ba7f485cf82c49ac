package com.solnerio.activity;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.Editable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.b_2;
import com.rockerhieu.emojicon.h;
import com.solnerio.CrashReport;
import com.solnerio.activity.messagelist.FetchContentHelper;
import com.solnerio.activity.messagelist.MessageListAttachmentModule;
import com.solnerio.activity.messagelist.MessageListConst;
import com.solnerio.activity.messagelist.MessageListReplyModule;
import com.solnerio.activity.messagelist.MessageListUI;
import com.solnerio.adapter.ComposeAttachmentAdapter;
import com.solnerio.database.DataSource;
import com.solnerio.mail2.DraftHelper;
import com.solnerio.mail2.MessageSender;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.model.AttachmentInfo;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.network.NetworkUtil;
import com.solnerio.preference.SignaturePreference;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.util.VoiceUtil;
import com.solnerio.widget.WemailMessageListScrollView;
import com.wemail.R;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class ConvThreadActivity extends BaseActivity implements SensorEventListener, View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, b_2.a_2, h.b_2, ComposeAttachmentAdapter.ComposeAttachmentListener, MessageSender.SendingListener, WemailMessageListScrollView.ScrollViewListener {

    protected long mThreadId;

    protected String subject;

    List<SolnerioMessage> messages;

    private MessageListUI mListUI;

    DataSource mDataSource;

    Account mAccount;

    private MessageListAttachmentModule mAttachmentModule;

    private MessageListReplyModule mReplyModule;

    private SolnerioMessage mReplyToMessage;

    private MessageThread mParentThread;

    private FetchContentHelper mFetchHelper;

    CountDownTimer updateListTimeoutTimer = null;

    CountDownTimer fetchContentTimeoutTimer = null;

    private boolean mHasAddAttachmentInDraft = false;

    private SolnerioMessage mDraftMessage = null;

    /**
     * The in-memory draft state is cleared before the stored draft is deleted, so a later
     * saveDraft creates a new draft rather than updating the deleted one.
     */
    private void deleteDraft() {
        mDraftMessage = null;
        mHasAddAttachmentInDraft = false;
        DraftHelper.deleteDraft(this, mDataSource, mAccount.getEmail(), mThreadId);
    }

    private void saveDraft() {
        // Drafts with the quoted text shown get type 10 and others get 9. The type is passed only
        // when a new draft is created.
        int draftType = mReplyModule.isShowingQuotedText() ? 10 : 9;
        // The text boxes must be parsed into address lists before getToData, getCcData and
        // getBccData are read, or addresses typed but not yet parsed would be missing from the
        // draft.
        mReplyModule.parseEmailAddressFromTextBoxes();
        DebugLogger.d("draft cc size = " + mReplyModule.getCcData().size());

        // An existing draft is updated in place. Otherwise a new one is created against the last
        // message in the thread.
        if (mDraftMessage != null) {
            DraftHelper.updateDraft(mAccount, mDataSource, mReplyModule.getToData(), mReplyModule.getCcData(), mReplyModule.getBccData(),
                    mReplyModule.getSubject(), mReplyModule.getContent(), null, mAttachmentModule.getAttachments(), null, new Date(), mDraftMessage);
        } else {
            DraftHelper.createDraft(this, mAccount.getEmail(), mDataSource, mReplyModule.getToData(), mReplyModule.getCcData(),
                    mReplyModule.getBccData(), getLastMessage(), mReplyModule.getSubject(), mReplyModule.getContent(), null,
                    mAttachmentModule.getAttachments(), null, new Date(), 0, draftType);
        }
    }

    private int messageOffset;
    private TextView messageLoadedIndicator;
    private WemailMessageListScrollView messageScroller;
    private RelativeLayout messageReceivedIndicator;
    private TextView receivedMessagesCount;
    private ProgressBar loadMoreIndicator;

    private void showEmptyContentAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.empty_content_warning);
        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendAsync();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        builder.create().show();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int id = v.getId();
        Resources r = getResources();
        // These shared colour constants are refreshed from resources on every focus change, before
        // the reply module restyles the fields.
        MessageListConst.TEXT_COLOR_WHITE = r.getColor(R.color.white);
        MessageListConst.TEXT_COLOR_GREY = r.getColor(R.color.compose_bubble_line_separator_color);
        MessageListConst.TEXT_COLOR_GREY_DARK = r.getColor(R.color.compose_bubble_more_less_text_color);
        MessageListConst.TEXT_COLOR_BLUE = r.getColor(R.color.unseen_indicator_bg);

        switch (id) {
            case R.id.content: {
                mReplyModule.focusContent(hasFocus);
                // Content and subject fields pass true to onEditTextFocused, while the address
                // fields pass false.
                if (hasFocus) onEditTextFocused(true);
                break;
            }
            case R.id.subject: {
                mReplyModule.focusMailSubject(hasFocus);
                if (hasFocus) onEditTextFocused(true);
                break;
            }
            case R.id.to: {
                mReplyModule.focusTo(hasFocus);
                if (hasFocus) onEditTextFocused(false);
                break;
            }
            case R.id.cc: {
                mReplyModule.focusCC(hasFocus);
                if (hasFocus) onEditTextFocused(false);
                break;
            }
            case R.id.bcc: {
                mReplyModule.focusBCC(hasFocus);
                if (hasFocus) onEditTextFocused(false);
                break;
            }
            default:
                break;
        }

    }

    private void showMessageLoadedIndicator(int messageLoaded) {
        if (messageLoadedIndicator != null) {
            messageLoadedIndicator.setText(String.format(getString(R.string.number_of_message_loaded), messageLoaded));
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.down_from_top);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    messageLoadedIndicator.setTag("Animating");
                    messageLoadedIndicator.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    messageLoadedIndicator.setTag(null);
                }
            });
            messageLoadedIndicator.startAnimation(animation);
        }
    }

    private void hideMessageLoadedIndicator() {
        if (messageLoadedIndicator != null) {
            // The null tag means no animation is running on this view. Hiding waits until the show
            // animation has ended so the two do not overlap.
            if (messageLoadedIndicator.getVisibility() == View.VISIBLE && messageLoadedIndicator.getTag() == null) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.up_to_top);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        messageLoadedIndicator.setTag("Animating");
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        messageLoadedIndicator.setTag(null);
                        messageLoadedIndicator.setVisibility(View.GONE);
                    }
                });
                messageLoadedIndicator.startAnimation(animation);
            }
        }
    }

    private List<Long> newlyReceivedMessages = new ArrayList<Long>();

    private void updateMessageReceivedIndicator() {
        if (newlyReceivedMessages != null && newlyReceivedMessages.size() > 0) {
            showMessageReceivedIndicator();
        } else {
            hideMessageReceivedIndicator();
        }
    }

    private void showMessageReceivedIndicator() {
        if (messageReceivedIndicator != null) {
            if (newlyReceivedMessages.size() > 0) {
                if (receivedMessagesCount != null) {
                    receivedMessagesCount.setText(getResources().getQuantityString(R.plurals.new_message, newlyReceivedMessages.size(), newlyReceivedMessages.size()));
                }
                // The slide-in runs only from GONE, so repeated updates change just the count text
                // and do not restart the animation.
                if (messageReceivedIndicator.getVisibility() == View.GONE) {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.up_from_bottom);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            messageReceivedIndicator.setTag("Animating");
                            messageReceivedIndicator.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            messageReceivedIndicator.setTag(null);
                        }
                    });
                    messageReceivedIndicator.startAnimation(animation);
                }
            }
        }

    }

    private void hideMessageReceivedIndicator() {
        if (messageReceivedIndicator != null) {
            // Unlike the loaded indicator, this one is forced to GONE at once when it is
            // mid-animation or already hidden, so a hide request is never lost.
            if (messageReceivedIndicator.getVisibility() == View.VISIBLE && messageReceivedIndicator.getTag() == null) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.down_to_bottom);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        messageReceivedIndicator.setTag("Animating");
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        messageReceivedIndicator.setTag(null);
                        messageReceivedIndicator.setVisibility(View.GONE);
                    }
                });
                messageReceivedIndicator.startAnimation(animation);
            } else {
                DebugLogger.d("set visibility gone when animating!!!!!!!");
                messageReceivedIndicator.setVisibility(View.GONE);
            }
        }
    }

    private int previousScrollUpStartOffset = 0;

    /**
     * Tracks where the current upward scroll began. An upward scroll of 500 px or more from that
     * point resets the starting point, and any downward scroll resets it as well.
     */
    private void handleScrollUpToHideBottomPanel(int scrollViewVerticalOffset, int oldScrollOffset) {

        int offset = scrollViewVerticalOffset - oldScrollOffset;
        if (offset <= 0) {
            if (previousScrollUpStartOffset - scrollViewVerticalOffset >= 500) {
                if (isShowingVoiceRecord()) {
                }
                previousScrollUpStartOffset = scrollViewVerticalOffset;
            }
        } else {
            previousScrollUpStartOffset = scrollViewVerticalOffset;
        }

    }

    private int scrollViewVerticalOffset;

    @Override
    public void onScrollChanged(WemailMessageListScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        handleScrollUpToHideBottomPanel(scrollY, oldScrollY);

        scrollViewVerticalOffset = scrollY;
        try {

            int messageRows = mListUI.getChildCount();
            int currentViewRowHeight = findViewById(R.id.message_header).getHeight();
            boolean isChanged;

            int firstItemTopOffset = 0;
            int firstItemIndex = -1;

            // Once the scroll offset reaches past the header, the first visible row is found by
            // adding row heights after the header height. For example, with a 100 px header, rows
            // of 300 px and an offset of 450, the sum passes 450 at row 1 (700), so firstItemIndex
            // is 1 and firstItemTopOffset is 250.
            if (currentViewRowHeight <= scrollViewVerticalOffset) {
                int idx;
                for (idx = 0; idx < messageRows; idx++) {
                    currentViewRowHeight += mListUI.getRow(idx).getHeight();
                    if (currentViewRowHeight > scrollViewVerticalOffset) {
                        firstItemTopOffset = currentViewRowHeight - scrollViewVerticalOffset;
                        firstItemIndex = idx;
                        break;
                    }
                }
                // If no row's cumulative height passes the offset, idx ends equal to messageRows
                // and that value becomes the top position, while firstItemIndex stays at -1.
                isChanged = notifyMessageOnTop(idx, firstItemTopOffset);
            } else {
                // While the header is still partly visible, the argument is how many pixels of it
                // remain on screen.
                isChanged = notifyScrolledToTop(currentViewRowHeight - scrollViewVerticalOffset);
            }

            // find the last row that is still visible on screen
            int bottomIdx = firstItemIndex + 1;
            // Stop at whichever is shorter, the message list or the rendered rows, because the two
            // can differ while rows are still being built; getRow is never asked for an index past
            // either.
            for (; bottomIdx < messages.size() && bottomIdx < messageRows; bottomIdx++) {
                currentViewRowHeight += mListUI.getRow(bottomIdx).getHeight();
                if (currentViewRowHeight > messageScroller.getHeight() + scrollViewVerticalOffset) {
                    break;
                }
            }

            // When the loop runs off the end without passing the viewport bottom, bottomIdx equals
            // the row count. This clamps it to the last message index; with an empty list the
            // result is -1.
            if (bottomIdx >= messages.size()) {
                bottomIdx = messages.size() - 1;
            }

            // notifyMessageOnBottom goes on the left of || so it always runs and records
            // lastBottomPosition even when the top position has already changed.
            isChanged = notifyMessageOnBottom(bottomIdx) || isChanged;

            if (!isChanged) {
                return;
            }

            notifyMessagesShownOnScreen();
        } catch (Exception e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
        }

    }

    private boolean notifyScrolledToTop(int messageOffset) {
        boolean isChanged = false;
        this.messageOffset = messageOffset;
        // Only the first scroll event that reaches the top counts as a change, so a next-batch
        // request goes out once per arrival at the top, not on every scroll tick.
        if (-1 != lastTopPosition) {
            lastTopPosition = -1;
            isChanged = true;

            // scroller on top
            if (loadMoreIndicator != null && loadMoreIndicator.getVisibility() == View.VISIBLE) {
                DebugLogger.d("load more - scrolled to loading indicator!!!!!!!");
                if (mFetchHelper != null) mFetchHelper.onNextBatchRequest();
            }
        }
        return isChanged;
    }

    private boolean notifyMessageOnTop(int top, int messageOffset) {
        boolean isChanged = false;
        this.messageOffset = messageOffset;
        if (top != lastTopPosition) {
            lastTopPosition = top;
            isChanged = true;
            if (messages != null && messages.size() > top) {
                SolnerioMessage m = messages.get(top);
            }
        }
        return isChanged;
    }

    private int lastTopPosition = -1;

    private int lastBottomPosition = -1;

    private boolean notifyMessageOnBottom(int bottom) {
        boolean isChanged = false;
        if (lastBottomPosition != bottom) {
            lastBottomPosition = bottom;
            isChanged = true;
        }

        return isChanged;
    }

    private void notifyMessagesShownOnScreen() {
        boolean changed = false;
        for (int i = lastTopPosition; i <= lastBottomPosition; i++) {
            // Index 0 is skipped along with out-of-range indexes, so the first message is never
            // cleared from newlyReceivedMessages here. The -1 top position for the header is also
            // skipped.
            if (i <= 0 || i >= messages.size()) continue;
            long msgId = messages.get(i).getId();
            if (newlyReceivedMessages.contains(msgId)) {
                // remove is given a Long object so the List removes by value; passing the
                // primitive long would not compile as an index, and an int would remove by
                // position.
                newlyReceivedMessages.remove(Long.valueOf(msgId));
                changed = true;
            }
        }
        if (changed) {
            updateMessageReceivedIndicator();
        }
    }

    private void setupTimers(int timeout) {
        // Each timer fires once: with the interval equal to the timeout, only onFinish does any
        // work.
        updateListTimeoutTimer = new CountDownTimer(timeout, timeout) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                updateMessageList(false, false, false, false);

            }
        };

        fetchContentTimeoutTimer = new CountDownTimer(timeout, timeout) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // When offline, an error is shown and the contents are not refetched.
                if (NetworkUtil.isConnected(ConvThreadActivity.this)) {
                    refetchMailContents(false);
                } else {
                    onError(getString(R.string.error_no_connections));
                    DebugLogger.d("need to refetch email contents when network is connected!!!");
                }
            }
        };
    }

    @Override
    public void onAttachmentRemoved(String fileName) {
        Attachment a = mAttachmentModule.matchAttachment(fileName);
        if (a != null)
            mAttachmentModule.removeAttachment(a);
        else
            DebugLogger.e("cannot find corresponding file!!!");
    }

    @Override
    public void onMailSending(long id, long threadId) {
        // A thread id of -1 means a new conversation. It takes the thread id of the first message
        // sent so that later actions refer to that thread.
        if (-1 == mThreadId) mThreadId = threadId;
    }

    private ConvThreadActivity getActivity() {
        return this;
    }

    private class SendVoiceAsyncTask extends AsyncTask<Void, Void, Void> {
        private String fileName;

        public SendVoiceAsyncTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The attachment is added and sent on the worker thread. The UI is refreshed only in
            // onPostExecute, on the main thread.
            mAttachmentModule.addAttachment(fileName, false);
            sendVoice();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isVoiceMailNotComposed()) {
                onVoiceMailComposed();
            }
            updateMessageList();
        }
    }

    public class SendMessageAsyncTask extends AsyncTask<SendMessageAsyncTask.MessageInfo, Void, Integer> {

        private static final int RESULT_OK = 1;

        private boolean sending = false;

        public boolean isSending() {
            return sending;
        }

        public class MessageInfo {

            public String content;

            public Editable contentEditable;

            public String subject;

            public boolean isShowQuotedTextVisible;

            public String htmlQuoteText;

            public ArrayList<Attachment> attachments;

            public ArrayList<Attachment> inlines;

            public ArrayList<Member> to;

            public ArrayList<Member> cc;

            public ArrayList<Member> bcc;

            public String fromAddress;

            public SolnerioMessage replyToMessage;

            public int type;

            /**
             * This is a snapshot of the reply fields and attachments, copied into new lists so the
             * background send is not affected by later edits to the compose form.
             */
            public MessageInfo(MessageListReplyModule replyModule, MessageListAttachmentModule attachmentModule,
                               ArrayList<File> inlineAttachments) {
                content = replyModule.getContent();
                contentEditable = replyModule.getContentEditable();
                subject = replyModule.getSubject();
                isShowQuotedTextVisible = replyModule.isShowQuotedTextVisible();
                htmlQuoteText = getHtmlQuoteText();
                type = 0;
                // A single attachment that is a voice file marks the message as type 3; anything
                // else is sent as type 0.
                if (attachmentModule.getFiles().size() == 1 && SolnerioUtil.isWeMailVoice(attachmentModule.getFile(0).getName()))
                    type = 3;

                inlines = new ArrayList<Attachment>();
                for (File f : inlineAttachments) {
                    AttachmentInfo info = new AttachmentInfo(mAccount.getEmail(), null, -1, "-1", "", f.getName(), f.length(), URLConnection.guessContentTypeFromName(f
                            .getName()), true);
                    inlines.add(new Attachment(null, info, f.getAbsolutePath()));
                }

                replyToMessage = mReplyToMessage;
                // If no reply target was set, the last message in the thread is used, and that
                // choice is kept in mReplyToMessage for later sends.
                if (replyToMessage == null) {
                    DebugLogger.d("restore replyToMessage as last message!!!");
                    if (messages != null) replyToMessage = mReplyToMessage = getLastMessage();
                }

                fromAddress = replyModule.getFromAddress();
                to = new ArrayList<Member>();
                to.addAll(replyModule.getToData());
                cc = new ArrayList<Member>();
                cc.addAll(replyModule.getCcData());
                bcc = new ArrayList<Member>();
                bcc.addAll(replyModule.getBccData());
                attachments = new ArrayList<Attachment>();
                attachments.addAll(attachmentModule.getAttachments());

            }

        }

        @Override
        protected void onPreExecute() {
            sending = true;
        }

        @Override
        protected Integer doInBackground(MessageInfo... params) {
            // The draft is deleted before sending so the outgoing message does not remain in the
            // thread as a draft too.
            deleteDraft();

            MessageInfo message = params[0];
            String content = message.content;
            // Rich spans are turned into HTML directly. Plain text is passed through a conversion
            // call and then wrapped as HTML.
            String html = SignaturePreference.hasRichFormatting(message.contentEditable) ? TextUtil.parseSpanToHTML(message.contentEditable) : TextUtil.plainTextToHtml(org.apache.a.c.c.a(message.content));
            // add quoted text if necessary
            if (mReplyModule.isShowQuotedTextVisible()) {
                html += getHtmlQuoteText();
            }
            if (mAttachmentModule.getFiles().size() == 1 && SolnerioUtil.isWeMailVoice(mAttachmentModule.getFile(0).getName())) {

            }

            MessageSender.sendMessage(getActivity(), mAccount.getEmail(), mDataSource, message.fromAddress, message.to, message.cc, message.bcc, message.replyToMessage, message.subject, content, html,
                    message.attachments, message.inlines, new Date(), message.type, mParentThread.getId(), null);

            return RESULT_OK;
        }

        @Override
        protected void onCancelled() {
            sending = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Integer result) {
            sending = false;
            // Only RESULT_OK refreshes the message list, and doInBackground always returns that
            // value.
            switch (result) {
                case RESULT_OK: {
                    updateMessageList();
                    break;
                }
                default:
                    break;
            }
        }

    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        // A non-zero first value is passed on as true; this is the only state this listener
        // forwards.
        VoiceUtil.onProximitySensorStatusChanged(event.values[0] != 0);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

}

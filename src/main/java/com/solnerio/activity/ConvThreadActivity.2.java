package com.solnerio.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.rockerhieu.emojicon.b_2;
import com.rockerhieu.emojicon.h;
import com.solnerio.activity.messagelist.FetchContentHelper;
import com.solnerio.activity.messagelist.MessageListAttachmentModule;
import com.solnerio.activity.messagelist.MessageListButtonPanel;
import com.solnerio.activity.messagelist.MessageListConst;
import com.solnerio.activity.messagelist.MessageListReplyModule;
import com.solnerio.activity.messagelist.MessageListUI;
import com.solnerio.activity.messagelist.animation.ReplyAnimationHelper;
import com.solnerio.adapter.ComposeAttachmentAdapter;
import com.solnerio.adapter.FileThumbnailAdapter;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.mail2.MessageSender;
import com.solnerio.helper.ImagePreviewHelper;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.theme.ThemeManager;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.widget.WemailMessageListScrollView;
import com.wemail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@SuppressLint("NewApi")
public class ConvThreadActivity extends BaseActivity implements SensorEventListener,
        View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, b_2.a_2, h.b_2,
        ComposeAttachmentAdapter.ComposeAttachmentListener, MessageSender.SendingListener, WemailMessageListScrollView.ScrollViewListener {

    protected String mLocalFolder = null;
    protected Set<Member> mAllMembersWithoutMe;
    protected Set<Member> mAllMembers;
    private ArrayList<String> ccEmails;
    private ArrayList<String> bccEmails;
    private ArrayList<String> toEmails;
    protected long mThreadId;
    protected String subject;
    private boolean mFromSelfNote = false;
    // true if voice mail is composing.
    private boolean isComposingVoiceMail = false;

    /**
     * messages of this thread
     */
    List<SolnerioMessage> messages;
    private ArrayList<Long> fetchingIds = null;
    private Action mCurrentAction;
    private ImageView bottomPaddingSpace;
    private MessageListUI mListUI;
    public enum Action{
        REPLY,REPLY_ALL,FORWARD,DRAFT
    }
    private long replyToMessageId=-1;

    CountDownTimer fetchContentTimeoutTimer = null;

    private WemailMessageListScrollView messageScroller;
    private MessageThread mParentThread;

    private boolean containsVisibleMessages = false;

    private Menu optionMenu;
    private MessageListButtonPanel mBottomButtonPanel;
    private MessageListAttachmentModule mAttachmentModule;
    private MessageListReplyModule mReplyModule;
    private FetchContentHelper mFetchHelper;

    private UpdateMessageTask lastTask;
    Account mAccount;
    DataSource mDataSource;
    Handler mHandler;
    Member mMemberMe;
    Sensor mSensor;
    SensorManager mSensorManager;
    private boolean initUpdate = false;
    int scrollY = 0;
    private int prevRootViewHeight = -1;
    private boolean lastTaskCanceled = false;
    private Runnable mShowDraftRunnable = new Runnable() {
        @Override
        public void run() {
            showReply(null, Action.DRAFT);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        boolean changeLayout = false;

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                DebugLogger.d("portrait!!!");
                changeLayout = true;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                DebugLogger.d("landscape!!!");
                changeLayout = true;
                break;
            default:
                changeLayout = false;
                break;
        }

        // The list is rebuilt on every configuration change, whatever the new orientation is.
        updateMessageList(false, true, false, true);

        if (mReplyModule != null) {
            setupReplyModule();
        }

        if (changeLayout) {
            // Resetting the stored root height to -1 makes the next layout pass treat the height
            // as unknown, so the emoji keyboard is measured again for the new orientation.
            prevRootViewHeight = -1;

            updateEmojiKeyboard(false);
        }
    }

    private void setupReplyModule() {
        GridView gv = mReplyModule.getAttachmentContainer();

        int attPerRow = 0;
        // The number of attachment columns follows the current orientation, so this runs again
        // after each rotation.
        if (getActivity().isPortrait()) {
            attPerRow = MessageListConst.COMPOSE_MESSAGE_ATTACHMENT_NUM_OF_COLUMN;
        } else {
            attPerRow = MessageListConst.COMPOSE_MESSAGE_ATTACHMENT_NUM_OF_COLUMN_IN_LANDSCAPE;
        }
        DebugLogger.d("testing!!! - attPerRow: " + attPerRow);
        gv.setNumColumns(attPerRow);
    }

    protected boolean messagesInvalid() {
        // A thread id of zero or below means no thread; that is only acceptable while a voice mail
        // is being composed.
        if (mThreadId <= 0 && !isComposingVoiceMail) {
            return true;
        } else {
            return false;
        }
    }

    protected void prepareActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);

        mAllMembers = new HashSet<Member>();
        mAllMembersWithoutMe = new HashSet<Member>();
        // Members are loaded only for an existing thread whose parent record is loaded; otherwise
        // both sets stay empty unless a voice mail is being composed.
        if (mThreadId > 0 && mParentThread != null) {
            // all members
            mAllMembers.addAll(mDataSource.getThreadMembers(mParentThread.getId()));

            mAllMembersWithoutMe.addAll(mAllMembers);
            // The "without me" set is a copy of the full set minus the current account's member,
            // so the full set must be filled first.
            mAllMembersWithoutMe.remove(mMemberMe);

            subject = mParentThread.getSubject();
        } else if (isComposingVoiceMail) {
            if (toEmails != null) {
                for (String email : toEmails) {
                    // Voice mail recipients have no stored display name, so each address becomes a
                    // Member with an empty name; an address listed in both to and cc is kept once
                    // only if Member equality is based on the address.
                    mAllMembers.add(new Member("", email));
                }
            }
            if (ccEmails != null) {
                for (String email : ccEmails) {
                    mAllMembers.add(new Member("", email));
                }
            }
            if (bccEmails != null) {
                for (String email : bccEmails) {
                    mAllMembers.add(new Member("", email));
                }
            }

            // The copy is taken before adding the current member, so the "without me" set holds
            // only the recipients.
            mAllMembersWithoutMe.addAll(mAllMembers);

            mAllMembers.add(mMemberMe);
        }
    }
    private boolean isVoiceMailNotComposed() {
        // True while composing a voice mail that has no messages yet, including when the list was
        // never loaded.
        return isComposingVoiceMail && (messages == null || messages.size() == 0);
    }

    protected void showBottomActionButtons() {


        if (isGroupConversation()) {
            mBottomButtonPanel.showReplyAllBtn(true);
            mBottomButtonPanel.showReplyBtn(true);
            this.findViewById(R.id.reply_all_btn).setVisibility(View.VISIBLE);
            this.findViewById(R.id.forward_btn).setVisibility(View.GONE);
            findViewById(R.id.reply_btn).setVisibility(View.VISIBLE);
        } else {
            mBottomButtonPanel.showReplyBtn(true);
            this.findViewById(R.id.reply_all_btn).setVisibility(View.GONE);
            this.findViewById(R.id.forward_btn).setVisibility(View.GONE);
            mBottomButtonPanel.showVoiceBtn(true);
            findViewById(R.id.reply_btn).setVisibility(View.VISIBLE);
        }

    }

    private void restoreState(Bundle savedInstanceState) {
        DebugLogger.d("restoreState!!!");
        containsVisibleMessages = savedInstanceState.getBoolean("contains_visible_messages", false);
        restoreComposeState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        LogUtil.d("ConvThreadActivity", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putBoolean("contains_visible_messages", containsVisibleMessages);
        saveComposeState(outState);
    }

    protected void saveComposeState(Bundle state) {
        // The reply flag is always written so that restoreComposeState can decide whether to read
        // the other compose keys, which are written only while the reply is showing.
        state.putBoolean("is_showing_reply", mReplyModule.isShowingReply());
        if (mReplyModule.isShowingReply()) {
            // Addresses typed into the recipient boxes are parsed before saving so that unparsed
            // text is not lost on recreation.
            mReplyModule.parseEmailAddressFromTextBoxes();
            mReplyModule.saveComposeState(state);
            state.putSerializable("attachments", mAttachmentModule.getFiles());
            state.putBoolean("is_showing_more", mReplyModule.isShowingMore());
            state.putString("quote_text", getHtmlQuoteText());
            state.putSerializable("action", mCurrentAction);
            state.putLong("reply_to_msg_id", replyToMessageId);
        }
    }

    protected void restoreComposeState(Bundle savedInstanceState) {
        if (savedInstanceState.getBoolean("is_showing_reply")) {
            mReplyModule.restoreComposeState(savedInstanceState);
            boolean isShowMore = savedInstanceState.getBoolean("is_showing_more");
            // The reply view is shown before the attachments are re-added and the quote is
            // restored, so those calls act on a visible compose area.
            showReplyView(null);
            // Existing attachments are cleared first so restoring twice cannot duplicate files.
            mAttachmentModule.removeAllAttachments();
            // The saved value is the list from getFiles(); it is present only when
            // is_showing_reply was saved as true, which is the branch we are in.
            ArrayList<File> files = (ArrayList<File>) savedInstanceState.getSerializable("attachments");
            for (File file : files) {
                mAttachmentModule.addAttachment(file.getAbsolutePath(), true);
            }

            setHtmlQuoteText(savedInstanceState.getString("quote_text"));
            if (isShowMore) {
                mReplyModule.showMoreInReply();
            } else {
                mReplyModule.showLessInReply();
            }
            mCurrentAction = (Action) savedInstanceState.getSerializable("action");
            showSendActionBar(mCurrentAction);
            // -1 is the same "no message" value the field starts with.
            this.replyToMessageId = savedInstanceState.getLong("reply_to_msg_id", -1);
            mReplyModule.showLayout();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bindReceivers();

        GATrackerManager.sendScreen("ConversationView");

        // register sensor listener
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

        refreshThumbnails();

        // A scroll of 0 means the list is already at the top, so no scroll is needed.
        if (scrollY != 0) {
            // scroll to the last saved position
            messageScroller.smoothScrollTo(0, scrollY);

        }

        // If the first update has already been done during setup, it is skipped once here so the
        // list is not loaded twice on first show.
        if (initUpdate) {
            initUpdate = false;
        } else {
            updateMessageList(false, false, false, false);
        }
        GATrackerManager.sendScreen("ConversationView");

    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending draft display is dropped so it cannot open the reply view after the activity
        // has left the foreground.
        mHandler.removeCallbacks(mShowDraftRunnable);
        unbindReceivers();

        // un-register sensor listener
        mSensorManager.unregisterListener(this);

        // Only a running task is cancelled; the flag records this so the work can be redone later.
        if (lastTask != null && lastTask.getStatus() == AsyncTask.Status.RUNNING) {
            lastTask.cancel(true);
            lastTaskCanceled = true;
        }

        ImagePreviewHelper.cancelAllCompressTasks();

        if (fetchContentTimeoutTimer != null) {
            fetchContentTimeoutTimer.cancel();
        }
        // The position is saved here and restored in onResume with a smooth scroll.
        scrollY = messageScroller.getScrollY();
    }

    private void refreshThumbnails() {
        // This assumes messages has already been loaded; rows that are not shown are skipped.
        int msgCount = messages.size();
        for (int i = 0; i < msgCount; i++) {
            Attachment[] atts = messages.get(i).getAttachments();
            if (atts != null && atts.length > 0 && mListUI.hasRow(i)) {
                GridView gv = (GridView) mListUI.getRow(i).findViewById(R.id.multi_row_attachment_container);
                if (gv != null && gv.getAdapter() != null) {
                    ((FileThumbnailAdapter) gv.getAdapter()).notifyDataSetChanged();
                } else {
                    LogUtil.e("ConvThreadActivity", "gv == null");
                }
            }
        }
    }

    private void refetchMailContents(boolean newRefresh) {
        // A plain refresh retries the ids from the last fetch when there are any; a new refresh,
        // or having no earlier ids, scans the messages again.
        if (!newRefresh && fetchingIds != null && fetchingIds.size() > 0) {
            fetchMailContents(fetchingIds);
        } else {
            ArrayList<Long> loadImageIds = new ArrayList<Long>();
            Map<Long, Long> fileIds = null;
            if (newRefresh) {
                // Start times are collected only on a new refresh; the TreeMap reports them in
                // ascending id order.
                fileIds = new TreeMap<Long, Long>();
            }
            // The scan goes from the last message to the first, so the newest messages, if they
            // come last, are requested first.
            for (int i = messages.size() - 1; i >= 0; i--) {
                SolnerioMessage msg = messages.get(i);
                if (!msg.isCompleteFetch()) {
                    loadImageIds.add(msg.getId());
                    if (fileIds != null)
                        fileIds.put(msg.getId(), msg.getTime().getTime());
                }
            }
            // Nothing is fetched when every message is already complete, and fetchingIds keeps its
            // old value.
            if (loadImageIds.size() > 0) {
                if (fileIds != null && mFetchHelper != null) {
                    for (Map.Entry<Long, Long> entry : fileIds.entrySet()) {
                        mFetchHelper.onFetchEmailContentStart(entry.getKey(), entry.getValue());
                    }
                }
                fetchMailContents(loadImageIds);
            }
        }
    }

    private void fetchMailContents(ArrayList<Long> loadImageIds) {
        // The ids are kept so a later refresh that is not new can retry the same set.
        fetchingIds = loadImageIds;
        MailServiceHelper
                .fetchMailContent(this, mDataSource, mAccount.getEmail(), loadImageIds, 0);

        // The timeout timer is restarted only if it exists; cancel before start resets its
        // countdown.
        if (fetchContentTimeoutTimer != null) {
            fetchContentTimeoutTimer.cancel();
            fetchContentTimeoutTimer.start();
        }

    }

    Animation voiceAnimSlideIn;
    Animation voiceAnimSlideOut;
    View recordingPanelContainer;
    View recordingPanel;
    ViewGroup.LayoutParams recordingPanelContainerLayoutParam;
    ValueAnimator.AnimatorUpdateListener recordingPanelHeightUpdateListener;
    Animator.AnimatorListener recordingPanelCollapseAnimatorListener;
    Animator.AnimatorListener recordingPanelExpandAnimatorListener;
    ValueAnimator recordingIndicatorAnimation;
    ReplyAnimationHelper mReplyAnim;
    private void initAnimations() {
        voiceAnimSlideIn = AnimationUtils.loadAnimation(getContext(), R.anim.up_from_bottom);
        voiceAnimSlideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The tag marks the panel as animating in, and it is cleared when the animation
                // ends so other code can tell whether the panel is moving.
                recordingPanel.setTag("up_from_bottom");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                recordingPanel.setTag(null);
                // The footer padding grows to match the recording panel only after it has fully
                // slid in.
                bottomPaddingSpace.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MessageListConst.FOOTER_PADDING_WITH_RECORDING_PANEL));
            }
        });
        voiceAnimSlideOut = AnimationUtils.loadAnimation(getContext(), R.anim.down_to_bottom);
        voiceAnimSlideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                recordingPanel.setTag("down_to_bottom");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                recordingPanel.setTag(null);
                recordingPanel.setVisibility(View.GONE);
                findViewById(R.id.voice_record_button).setBackgroundResource(
                        ThemeManager.getCurrentTheme(ConvThreadActivity.this).getGreyVoiceRecordButton());
                mBottomButtonPanel.showPanel(true);
            }
        });

        this.recordingPanelHeightUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator drives the container height in pixels; the animated value must be
                // an Integer.
                recordingPanelContainerLayoutParam.height = (Integer) animation.getAnimatedValue();
                recordingPanelContainer.setLayoutParams(recordingPanelContainerLayoutParam);
            }
        };
        this.recordingPanelExpandAnimatorListener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                recordingPanel.setTag("up_from_bottom");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                recordingPanel.setTag(null);
                // After expanding, the height goes back to wrap_content so the container can
                // resize with its content.
                recordingPanelContainerLayoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                recordingPanelContainer.setLayoutParams(recordingPanelContainerLayoutParam);
                bottomPaddingSpace.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MessageListConst.FOOTER_PADDING_WITH_RECORDING_PANEL));
                scrollToBottom();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        };
        this.recordingPanelCollapseAnimatorListener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                recordingPanel.setTag("down_to_bottom");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                recordingPanel.setTag(null);
                recordingPanel.setVisibility(View.GONE);
                findViewById(R.id.voice_record_button).setBackgroundResource(
                        ThemeManager.getCurrentTheme(ConvThreadActivity.this).getGreyVoiceRecordButton());
                recordingPanelContainerLayoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                recordingPanelContainer.setLayoutParams(recordingPanelContainerLayoutParam);
                mBottomButtonPanel.showPanel(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        };

        // The scale pulses between 1.1 and 1.2 every 100 ms, reversing forever until the animator
        // is stopped.
        recordingIndicatorAnimation = ValueAnimator.ofFloat(1.1f,1.2f).setDuration(100);
        recordingIndicatorAnimation.setRepeatMode(ValueAnimator.REVERSE);
        recordingIndicatorAnimation.setRepeatCount(ValueAnimator.INFINITE);
        recordingIndicatorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                findViewById(R.id.voice_recording_indicator).setScaleX(value);
                findViewById(R.id.voice_recording_indicator).setScaleY(value);
            }
        });

        mReplyAnim = new ReplyAnimationHelper(this, new ReplyAnimationHelper.Callback() {

            @Override
            public void onButtonSlideInEnd() {
                bottomPaddingSpace.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MessageListConst.FOOTER_PADDING));
                scrollToBottom();
            }

            @Override
            public void onButtonSlideOutEnd() {
                // The recording layout is shown only after the buttons have slid out, so the two
                // never overlap.
                mBottomButtonPanel.hidePanel(false);
                showVoiceRecordLayout();
            }

        });
        mBottomButtonPanel.setAnimationHelper(mReplyAnim);

        findViewById(R.id.voice_record_button).getWidth();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated while finishing; optionMenu then keeps its old value.
        if (this.isFinishing()) {
            // do nothing
        } else {
            getMenuInflater().inflate(R.menu.message_list_activity_actions, menu);
            optionMenu = menu;
            hideMenuDependOnLocalFolder();
            updateForwardMenuItem();

            // Menu items are hidden while composing a reply or an empty voice mail, even after the
            // folder rules above have run.
            if (mReplyModule.isShowingReply()) {
                hideAllMenuItem();
            } else if (isVoiceMailNotComposed()) {
                hideAllMenuItem();
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void hideMenuDependOnLocalFolder() {
        if (!isGroupConversation()) {
            hideMenuItem(R.id.action_reply_all);
        }

        // Archive is offered only for provider 0.
        if (mAccount.getProvider() != 0) {
            hideMenuItem(R.id.action_archive);
        }

        // Folder rules are skipped for self notes and when no local folder is known.
        if (!TextUtils.isEmpty(mLocalFolder) && !mFromSelfNote) {

            if (mLocalFolder.equals(MailFolderConst.WEMAIL_INBOX)
                    || mLocalFolder.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
                hideMenuItem(R.id.action_move_to_inbox);

            } else if (mLocalFolder.equals(MailFolderConst.WEMAIL_TRASH)) {
                hideMenuItem(R.id.action_archive);
                hideMenuItem(R.id.action_delete);
                hideMenuItem(R.id.action_media);


            } else if (mLocalFolder.equals(MailFolderConst.WEMAIL_SPAM)) {

                hideMenuItem(R.id.action_archive);
                hideMenuItem(R.id.action_media);
            } else if (mLocalFolder.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
                hideMenuItem(R.id.action_archive);
            }
        }

    }

    protected void updateForwardMenuItem() {
        if (this.containsVisibleMessages) {
            showMenuItem(R.id.action_forward);
        } else {
            hideMenuItem(R.id.action_forward);
        }
    }

}

package com.solnerio.activity;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.rockerhieu.emojicon.b_2;
import com.rockerhieu.emojicon.h;
import com.solnerio.SolnerioApplication;
import com.solnerio.activity.messagelist.MessageListAttachmentModule;
import com.solnerio.activity.messagelist.MessageListButtonPanel;
import com.solnerio.activity.messagelist.MessageListReplyModule;
import com.solnerio.activity.messagelist.MessageListUI;
import com.solnerio.adapter.ComposeAttachmentAdapter;
import com.solnerio.adapter.ReplyActionSpinnerAdapter;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.database.DataSource;
import com.solnerio.mail2.MessageSender;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.NotificationHelper;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.model.Account;
import com.solnerio.model.Group;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.widget.WemailMessageListScrollView;
import com.wemail.R;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public class ConvThreadActivity extends BaseActivity implements SensorEventListener,
        View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, b_2.a_2, h.b_2,
        ComposeAttachmentAdapter.ComposeAttachmentListener, MessageSender.SendingListener,

        WemailMessageListScrollView.ScrollViewListener {

    /**
     * Reply mode offered in the send menu; the spinner maps its selected label back to one of
     * these values.
     */
    public static enum Action {
        REPLY, REPLY_ALL, FORWARD, DRAFT
    }

    /**
     * Static, so it holds the labels built by whichever instance ran bindViews last; there are
     * three in a group conversation and two otherwise.
     */
    private static String[] replyActionStrings;


    private MessageListReplyModule mReplyModule;
    List<SolnerioMessage> messages;

    DataSource mDataSource;

    private MessageThread mParentThread;
    private Group mParentGroup;
    Account mAccount;
    Member mMemberMe;

    private WemailMessageListScrollView messageScroller;
    View recordingPanel, recordingPanelContainer;
    View indicatorVoiceRecording;
    ViewGroup.LayoutParams recordingPanelContainerLayoutParam;
    private View sendMenuView;
    View btnVoiceRecord;


    protected String subject;

    private ArrayList<String> toEmails, ccEmails, bccEmails;

    protected String mLocalFolder = null;

    // for self note folder
    private boolean mFromSelfNote = false;

    // set when the screen is opened to compose a voice mail
    private boolean isComposingVoiceMail = false;

    // if this activity is from notification
    private boolean mIsFromNotification = false;
    private boolean mIsReplyActionFromNotification = false;

    /**
     * Cleared on the first call to getScrollToPositionFromIntent, so the scroll target from the
     * intent is used only once.
     */
    private boolean isInitScroll = true;

    protected long mThreadId;

    protected Set<Member> mAllMembers, mAllMembersWithoutMe;

    private Spinner spinner;

    private Action mCurrentAction;

    private MessageListUI mListUI;

    private RelativeLayout messageReceivedIndicator;
    private TextView messageLoadedIndicator;
    private TextView receivedMessagesCount;
    private View messageReceivedIndicatorBackground;
    private ImageView bottomPaddingSpace;

    private MessageListButtonPanel mBottomButtonPanel;

    private MessageListAttachmentModule mAttachmentModule;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * With no intent the method returns before the account and mMemberMe are set, so later code
     * that reads them needs an intent.
     */
    protected void initVariableFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        mLocalFolder = intent.getStringExtra("parent_folder");
        mFromSelfNote = intent.getBooleanExtra("from_self_note", false);

        // -1 is the "no thread" marker; that path only fills compose fields, and only when a voice
        // mail is being composed.
        mThreadId = intent.getLongExtra("thread_id", -1);
        DebugLogger.d("t:" + mThreadId);

        if (-1 == mThreadId) {
            if (intent.getBooleanExtra("is_composing_voice_mail", false)) {
                isComposingVoiceMail = true;
                subject = intent.getStringExtra("subject");
                toEmails = intent.getStringArrayListExtra("to_members");
                ccEmails = intent.getStringArrayListExtra("cc_members");
                bccEmails = intent.getStringArrayListExtra("bcc_members");
            }

        } else {
            // mDataSource must be set before this call, since the lookup goes through it directly.
            mParentThread = mDataSource.getThreadByThreadId(mThreadId);
            if (mParentThread == null) {
                Toast.makeText(this, R.string.invalid_data, Toast.LENGTH_SHORT).show();
                // finish() does not stop the caller, so work after initVariableFromIntent still
                // runs for a missing thread.
                finish();
                return;
            }

            // mParentGroup may stay null; the action bar code checks it before use and falls back
            // to a built avatar.
            mParentGroup = mDataSource.getGroupByGroupId(mParentThread.getGroupId());
        }

        // The account is resolved after the thread lookup, because initAccount falls back to the
        // thread's account name.
        mAccount = initAccount(intent);
        // mMemberMe is compared against the member sets, for example when getMembersText removes
        // it from the title.
        mMemberMe = new Member(mAccount.getDisplayName(), mAccount.getEmail());

        mIsFromNotification = intent.getBooleanExtra("from_notification", false);
        if (mIsFromNotification) {
            // -1 means no id was given, so no notification is cancelled.
            int notificationId = intent.getIntExtra("notification_id", -1);
            if (notificationId != -1) {
                NotificationHelper.cancelNotification(this, notificationId);
            }

            // getAction() is dereferenced directly, so a notification intent must carry an action.
            String action = intent.getAction();
            if (action.equals("show_reply_action")) {
                mIsReplyActionFromNotification = true;
            } else {
                mIsReplyActionFromNotification = false;
            }
        }
    }

    /**
     * The lookup order is the explicit "account" extra, then the thread's account, then the
     * currently active account. Only the first two change the active account.
     */
    private Account initAccount(Intent intent) {
        String account = intent.getStringExtra("account");
        Account acc;
        if (!TextUtils.isEmpty(account)) {
            acc = AccountHelper.getAccount(this, account);
            SolnerioApplication.getInstance().setActiveAccount(acc);
        } else if (mParentThread != null) {
            acc = AccountHelper.getAccount(this, mParentThread.getAccount());
            SolnerioApplication.getInstance().setActiveAccount(acc);
        } else {
            acc = SolnerioApplication.getInstance().getActiveAccount();
        }
        return acc;
    }

    /**
     * Returns -1 when there is no target, on any call after the first, or when no loaded message
     * has the requested id.
     */
    private int getScrollToPositionFromIntent() {
        int index = -1;
        if (isInitScroll) {
            isInitScroll = false;
            Intent intent = getIntent();
            if (intent != null) {
                long scrollToMessageId = intent.getLongExtra("scroll_to_message_id", -1);
                if (scrollToMessageId >= 0) {
                    // The loop does not break, so if ids repeat the last matching index wins.
                    for (int i = 0, size = messages.size(); i < size; i++) {
                        SolnerioMessage m = messages.get(i);
                        if (m.getId() == scrollToMessageId) {
                            index = i;
                        }
                    }
                }
            }
        }
        return index;
    }

    BroadcastReceiver onMailServiceErrorReceiver;
    BroadcastReceiver onMailContentFetchedReceiver;
    BroadcastReceiver onThreadFlagsFetchedReceiver;
    BroadcastReceiver onSendMailFailReceiver;
    BroadcastReceiver onMailSentReceiver;
    BroadcastReceiver onMailReceivedReceiver;
    BroadcastReceiver onMailDeletedReceiver;

    /**
     * Each receiver forwards to a handler on this activity. All must be registered here and
     * removed in unbindReceivers, or the activity leaks.
     */
    private void bindReceivers() {
        bindAuthenticationReceiver();

        onMailServiceErrorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onMailServiceError(intent);
            }
        };

        onMailContentFetchedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onMailContentFetched(intent);
            }
        };

        onThreadFlagsFetchedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onThreadFlagsFetched(intent);
            }
        };

        onMailReceivedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onMailReceived(intent);
            }
        };

        onMailSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onMailSent(intent);
            }
        };

        onMailDeletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onMailDeleted(intent);
            }
        };

        onSendMailFailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSendMailFail(intent);
            }
        };

        registerReceiver(onMailServiceErrorReceiver, new IntentFilter("com.wemail.on_mail_service_error"));
        registerReceiver(onMailDeletedReceiver, new IntentFilter("com.wemail.on_mail_deleted"));
        registerReceiver(onMailReceivedReceiver, new IntentFilter("com.wemail.on_mail_received"));
        registerReceiver(onMailContentFetchedReceiver, new IntentFilter("com.wemail.on_mail_content_fetched"));
        registerReceiver(onThreadFlagsFetchedReceiver, new IntentFilter("com.wemail.on_thread_flags_fetched"));
        registerReceiver(onMailSentReceiver, new IntentFilter("com.wemail.on_mail_sent"));
        registerReceiver(onSendMailFailReceiver, new IntentFilter("com.wemail.on_fail_to_send"));
    }

    private void unbindReceivers() {
        unbindAuthenticationReceiver();

        // All the unregisters share one try, so the first failure skips the receivers after it.
        try {
            unregisterReceiver(onMailServiceErrorReceiver);
            unregisterReceiver(onMailDeletedReceiver);
            unregisterReceiver(onMailReceivedReceiver);
            unregisterReceiver(onMailSentReceiver);
            unregisterReceiver(onSendMailFailReceiver);
            unregisterReceiver(onMailContentFetchedReceiver);
            unregisterReceiver(onThreadFlagsFetchedReceiver);
        } catch (Exception e) {
            // errors while unregistering are ignored
        }
    }

    private void bindViews() {
        // The returned view is not kept.
        findViewById(R.id.main_container);


        ImageView bgImageView = (ImageView) findViewById(R.id.theme_background);
        ThemeManager.applyImageBackground(this, bgImageView);

        messageLoadedIndicator = (TextView) findViewById(R.id.indicator_message_loaded);
        messageReceivedIndicator = (RelativeLayout) findViewById(R.id.indicator_message_received);
        messageReceivedIndicator.setOnClickListener(this);
        messageReceivedIndicatorBackground = findViewById(R.id.indicator_message_received_bg);
        Theme currentTheme = ThemeManager.getCurrentTheme(this);
        messageReceivedIndicatorBackground.setBackgroundColor(currentTheme.getIncomingIndicatorColor());
        receivedMessagesCount = (TextView) findViewById(R.id.received_messages_count);

        // This view is created in code and is not part of the inflated layout.
        bottomPaddingSpace = new ImageView(this);

        findViewById(R.id.reply_btn).setOnClickListener(this);
        findViewById(R.id.voice_btn).setOnClickListener(this);

        // recording panel
        recordingPanel = findViewById(R.id.message_list_voice_bottom);
        // The record button wrapper takes the theme's bubble color so it matches the messages.
        recordingPanel.findViewById(R.id.voice_record_button_wrapper).setBackgroundColor(
                ThemeManager.getCurrentTheme(this).getMessageBubbleColor());
        // consume all touches on the recording panel
        recordingPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        recordingPanelContainer = findViewById(R.id.recording_panel_container);
        ((ScrollView) recordingPanelContainer).requestDisallowInterceptTouchEvent(true);
        // The original layout params are kept so the panel container can be sized and later
        // restored.
        recordingPanelContainerLayoutParam = recordingPanelContainer.getLayoutParams();
        findViewById(R.id.btn_close).setOnClickListener(this);
        btnVoiceRecord = findViewById(R.id.voice_record_button);
        btnVoiceRecord.setBackgroundResource(ThemeManager.getCurrentTheme(this).getGreyVoiceRecordButton());
        btnVoiceRecord.setOnTouchListener(this);

        indicatorVoiceRecording = findViewById(R.id.voice_recording_indicator);
        indicatorVoiceRecording.setBackgroundResource(ThemeManager.getCurrentTheme(this).getVoiceRecordButton());

        findViewById(R.id.reply_all_btn).setOnClickListener(this);
        findViewById(R.id.forward_btn).setOnClickListener(this);

        messageScroller = (WemailMessageListScrollView) findViewById(R.id.message_scroller);
        messageScroller.setScrollViewListener(this);

        sendMenuView = getLayoutInflater().inflate(R.layout.top_menu_send, null);
        sendMenuView.findViewById(R.id.send_btn).setOnClickListener(this);
        sendMenuView.findViewById(R.id.send_btn_wrapper).setOnClickListener(this);
        sendMenuView.findViewById(R.id.cancel_send_btn).setOnClickListener(this);
        // Attachment and emoji controls in the send menu are hidden for replies.
        sendMenuView.findViewById(R.id.attachment_btn_wrapper).setVisibility(View.GONE);
        sendMenuView.findViewById(R.id.attachment_btn).setVisibility(View.GONE);
        sendMenuView.findViewById(R.id.emoji_btn).setVisibility(View.GONE);
        sendMenuView.findViewById(R.id.emoji_btn_wrapper).setVisibility(View.GONE);

        spinner = (Spinner) sendMenuView.findViewById(R.id.reply_action_spinner);
        // Reply all is offered only in group conversations. isGroupConversation must therefore
        // give the right answer before this point, which means the member sets must already be
        // filled.
        if (isGroupConversation()) {
            replyActionStrings = new String[]{getString(R.string.reply), getString(R.string.reply_all),
                    getString(R.string.forward)};
        } else {
            replyActionStrings = new String[]{getString(R.string.reply), getString(R.string.forward)};
        }

        // show theme color for spinner
        final SpinnerAdapter spinnerAdapter = new ReplyActionSpinnerAdapter(this,
                R.layout.spinner_item_reply_action, replyActionStrings, currentTheme);

        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Labels are mapped back to an Action by their text, so the adapter labels must
                // match the localized strings used here.
                Action action = ReplyActionSpinnerAdapter.getReplyAction(ConvThreadActivity.this,
                        (String) spinnerAdapter.getItem(position));
                // The reply view is rebuilt only when the mode actually changes, because the
                // spinner also fires on its initial selection.
                if (!action.equals(mCurrentAction)) {
                    mCurrentAction = action;
                    updateReplyAction(getLastMessage(), mCurrentAction);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        sendMenuView.findViewById(R.id.compose_text).setVisibility(View.GONE);
        sendMenuView.findViewById(R.id.spinner_wrapper).setVisibility(View.VISIBLE);


        // The reply module must be inflated before setupReplyModule and before its attachment
        // container is passed to the attachment module.
        mReplyModule.inflate();
        setupReplyModule();
        mBottomButtonPanel.bindView(this);

        mAttachmentModule.initAdapter(this, this);
        mAttachmentModule.bindView(mReplyModule.getAttachmentContainer());
    }

    private void showSubtitle(String subtitle) {
        TextView tv_subtitle = (TextView) findViewById(R.id.subtitle);
        TextUtil.setRobotoLight(tv_subtitle);
        tv_subtitle.setSingleLine(true);
        tv_subtitle.setText(subtitle);
        tv_subtitle.setVisibility(View.VISIBLE);
    }

    private void showTitle(String title) {
        TextView tv_title = (TextView) findViewById(R.id.acb_title);
        TextUtil.setRobotoBold(tv_title);
        tv_title.setSingleLine(true);
        tv_title.setText(title);
        tv_title.setVisibility(View.VISIBLE);
    }

    private void checkDiscardBeforeCancelSend() {
        // The draft is dropped without asking only when there is no body content and no
        // attachment. The account email is passed in, so content made up only of the user's own
        // address still counts as empty.
        if (mReplyModule.isContentEmpty(mAccount.getEmail())
                && !mAttachmentModule.hasAttachments()) {
            cancelSend();
            return;
        }

        showDiscardDraftAlert();
    }

    private void cancelSend() {
        hideReplyView();

        resumeFromSendAction();

        // hide the keyboard
        hideKeyboard(mListUI.getContainer());

        // if the thread has no message left, leave the screen
        if (getLastMessage() == null) {
            onBackPressed();
        }
    }

    private void showNormalActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The custom view is set first so showTitle and showSubtitle can find their views. With
        // several other members, the group layout replaces it before the title is set.
        getSupportActionBar().setCustomView(R.layout.actionbar_title);
        getSupportActionBar().getCustomView().setClickable(true);

        int resId = ThemeManager.getPrimaryColorRes(this);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(resId)));
        // setStatusBarColor exists only from API 21. Below that, only the action bar is tinted.
        if (Build.VERSION.SDK_INT >= 21) {
            int color = getResources().getColor(resId);
            getActivity().getWindow().setStatusBarColor(ImageUtil.getStatusBarColor(color));
        }
        showAllMenuItem();

        // With one member in total, or one member besides me, that member's email is the subtitle.
        // The loop runs exactly once.
        if (mAllMembers.size() == 1) {
            for (Member m : mAllMembers) {
                showSubtitle(m.getEmail());
            }
        } else if (mAllMembersWithoutMe.size() == 1) {
            for (Member m : mAllMembersWithoutMe) {
                showSubtitle(m.getEmail());
            }
        } else {
            getSupportActionBar().setCustomView(R.layout.actionbar_title_group);
        }

        showTitle(getMembersText());

        getSupportActionBar().getCustomView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAllMembers.size() == 1) {
                    // 1to1 message thread
                    for (Member m : mAllMembers) {
                        goToContactProfile(m);
                    }
                } else if (mAllMembersWithoutMe.size() == 1) {
                    // only one member besides me
                    for (Member m : mAllMembersWithoutMe) {
                        goToContactProfile(m);
                    }
                } else {
                    // group message
                    if (mParentGroup != null) {
                        // mParentThread is dereferenced here without a check; it is not null
                        // whenever mParentGroup was set from it.
                        goToMedia(mParentGroup.getId(), mParentThread.getMatcher(), mParentThread.getId());
                    }
                }

                // analytics
                GATrackerManager.sendButtonClickEvent(ConvThreadActivity.this, "ConversationView", "action_bar_title_media");
            }
        });

        // The logo is chosen by member count. One member shows that member. Two members, one of
        // them me, show the other person. Anything else shows the group avatar, or one built from
        // the members without me when there is no group.
        if (mAllMembers.size() == 1) {
            for (Member m : mAllMembers) {
                getSupportActionBar().setLogo(SolnerioUtil.getActionBarAvatarDrawable(this, m));
            }
        } else if (mAllMembers.size() == 2) {
            // show as 1to1 message thread, without self
            if (mAllMembersWithoutMe.size() == 1) {
                for (Member m : mAllMembersWithoutMe) {
                    getSupportActionBar().setLogo(SolnerioUtil.getActionBarAvatarDrawable(this, m));
                }
            } else {
                // show as group
                if (mParentGroup != null) {
                    BitmapDrawable d = new BitmapDrawable(getResources(), mParentGroup.getAvatar());
                    getSupportActionBar().setLogo(d);
                } else {
                    Bitmap avatar = SolnerioUtil.getGroupAvatarBitmap(new ArrayList<Member>(
                            mAllMembersWithoutMe));
                    getSupportActionBar().setLogo(new BitmapDrawable(getResources(), avatar));
                }
            }
        } else {
            // show as group
            if (mParentGroup != null) {
                BitmapDrawable d = new BitmapDrawable(getResources(), mParentGroup.getAvatar());
                getSupportActionBar().setLogo(d);
            } else {
                Bitmap avatar = SolnerioUtil.getGroupAvatarBitmap(new ArrayList<Member>(
                        mAllMembersWithoutMe));
                getSupportActionBar().setLogo(new BitmapDrawable(getResources(), avatar));
            }
        }
    }

    private String getMembersText() {
        String membersText = "";
        Set<Member> allMembers = new HashSet<Member>(mAllMembers);
        if (allMembers.size() == 1) {
            for (Member m : allMembers) {
                membersText = m.getName();
            }
        } else {
            allMembers.remove(mMemberMe);
            membersText = Member.getNames(this, allMembers, 2);
        }
        return membersText;
    }
}

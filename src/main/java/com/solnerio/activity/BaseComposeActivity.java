/*
 * Base of the screens that can write a new mail in place: a compose panel (the reply bubble of the
 * conversation screen, held by the layout's compose_layout) below the screen's content, with
 * the send bar (top_menu_send) in the action bar while composing. Sending goes through
 * MessageSender in the background; drafts through DraftHelper. Subclasses call initCompose after
 * setContentView and restore their own action bar in onComposeFinish.
 */
package com.solnerio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Spinner;
import android.widget.Toast;

import com.solnerio.SolnerioApplication;
import com.solnerio.activity.compose.FromSpinner;
import com.solnerio.activity.messagelist.MessageListAttachmentModule;
import com.solnerio.activity.messagelist.MessageListCache;
import com.solnerio.activity.messagelist.MessageListDataProvider;
import com.solnerio.activity.messagelist.MessageListReplyModule;
import com.solnerio.adapter.ComposeAttachmentAdapter;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.logging.ChannelLogger;
import com.solnerio.logging.sink.ConsoleSink;
import com.solnerio.mail2.DraftHelper;
import com.solnerio.mail2.MessageSender;
import com.solnerio.model.Account;
import com.solnerio.model.AliasAddress;
import com.solnerio.model.Attachment;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.preference.SignaturePreference;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.FileUtil;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class BaseComposeActivity extends BaseActivity {

    private static final String EXTRA_BOOLEAN_IS_COMPOSING = "com.solnerio.extra.boolean.is_composing";
    private static final String EXTRA_STRING_COMPOSE_FROM = "com.solnerio.extra.string.compose_from";

    /**
     * Draft status given to DraftHelper.saveDraft, as the conversation screen does for a draft
     * without quoted text.
     */
    private static final int DRAFT_STATUS = 9;

    /**
     * The send bar shown as the action bar's custom view while composing.
     */
    protected View sendMenuView;

    private ViewGroup mComposeLayout;
    private MessageListReplyModule mReplyModule;
    private MessageListAttachmentModule mAttachmentModule;
    /**
     * Lists the addresses of every account, so a mail can go out from any of them.
     */
    private FromSpinner mFromSpinner;
    private DataSource mDataSource;
    private Menu mOptionMenu;

    private boolean mIsComposing = false;
    private boolean mSupportDraft = false;
    private SolnerioMessage mRefMessage;
    private SolnerioMessage mDraftMessage;
    /**
     * Quoted HTML of the replied or forwarded mail; sent below the text while its toggle is still
     * shown.
     */
    private String mQuoteHtml;
    private ArrayList<Attachment> mInlineAttachments;

    /**
     * Called when the panel opens and when it closes.
     */
    protected abstract void updateComposeLayout();

    protected void onSend() {
    }

    /**
     * Called after the panel closes; subclasses restore their action bar here.
     */
    protected void onComposeFinish() {
    }

    /**
     * Needs the content view set: the layout's compose_layout holds the reply bubble.
     */
    protected void initCompose() {
        mDataSource = new DataSource(this);

        mComposeLayout = (ViewGroup) findViewById(R.id.compose_layout);
        mComposeLayout.setBackgroundColor(ThemeManager.getCurrentTheme(this).getBackgroundColor());
        mReplyModule = new MessageListReplyModule(this, SolnerioApplication.getInstance().getActiveAccount(),
                mComposeClickListener, null);
        mReplyModule.bindView(mComposeLayout);
        // No emoji panel on these screens.
        mComposeLayout.findViewById(R.id.emoji_button).setVisibility(View.GONE);

        List<AliasAddress> addresses = AccountHelper.getAddresses(this);
        mFromSpinner = new FromSpinner(this, addresses, (Spinner) mComposeLayout.findViewById(R.id.from_spinner), true);
        int fromVisibility = addresses.size() > 1 ? View.VISIBLE : View.GONE;
        mComposeLayout.findViewById(R.id.from_group).setVisibility(fromVisibility);
        mComposeLayout.findViewById(R.id.from_separator).setVisibility(fromVisibility);

        mAttachmentModule = new MessageListAttachmentModule(mDataProvider);
        mAttachmentModule.initAdapter(this, new ComposeAttachmentAdapter.ComposeAttachmentListener() {

            @Override
            public void onAttachmentRemoved(String path) {
                Attachment attachment = mAttachmentModule.matchAttachment(path);
                if (attachment != null) {
                    mAttachmentModule.removeAttachment(attachment);
                }
            }
        });
        mAttachmentModule.bindView(mReplyModule.getAttachmentContainer());

        sendMenuView = getLayoutInflater().inflate(R.layout.top_menu_send, null);
        sendMenuView.findViewById(R.id.send_btn).setOnClickListener(mComposeClickListener);
        sendMenuView.findViewById(R.id.send_btn_wrapper).setOnClickListener(mComposeClickListener);
        sendMenuView.findViewById(R.id.cancel_send_btn).setOnClickListener(mComposeClickListener);
        // The bubble has its own attachment button, and there is no reply action to pick.
        sendMenuView.findViewById(R.id.attachment_btn_wrapper).setVisibility(View.GONE);
        sendMenuView.findViewById(R.id.attachment_btn).setVisibility(View.GONE);
        sendMenuView.findViewById(R.id.emoji_btn).setVisibility(View.GONE);
        sendMenuView.findViewById(R.id.emoji_btn_wrapper).setVisibility(View.GONE);
        sendMenuView.findViewById(R.id.spinner_wrapper).setVisibility(View.GONE);
        sendMenuView.findViewById(R.id.compose_text).setVisibility(View.VISIBLE);

        mComposeLayout.setVisibility(View.GONE);
    }

    private final View.OnClickListener mComposeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.send_btn || viewId == R.id.send_btn_wrapper) {
                // An empty text gets a confirmation first, as in the conversation screen.
                if (mReplyModule.shouldShowContentAlert(getFromAddress())) {
                    showEmptyContentAlert();
                } else {
                    send();
                }
            } else if (viewId == R.id.cancel_send_btn) {
                cancelCompose();
            } else if (viewId == R.id.more_btn || viewId == R.id.more_btn_wrapper) {
                if (mReplyModule.isShowingMore()) {
                    mReplyModule.showLessInReply();
                } else {
                    mReplyModule.showMoreInReply();
                }
            } else if (viewId == R.id.show_quoted_text) {
                mReplyModule.showQuotedText("", mQuoteHtml);
            } else if (viewId == R.id.attachment_button) {
                showFileChooser();
            } else if (viewId == R.id.gallery_button) {
                showImageChooser();
            } else if (viewId == R.id.camera_button) {
                openTakePictureIntent();
            }
        }
    };

    /**
     * The attachment module reads the sending account and the activity from here.
     */
    private final MessageListDataProvider mDataProvider = new MessageListDataProvider() {

        @Override
        public MessageListCache getCache() {
            return null;
        }

        @Override
        public Member getMemberMe() {
            return null;
        }

        @Override
        public Account getAccount() {
            return mFromSpinner.getSelectedAddress().account;
        }

        @Override
        public String getString(int resId) {
            return BaseComposeActivity.this.getString(resId);
        }

        @Override
        public Activity getActivity() {
            return BaseComposeActivity.this;
        }
    };

    public boolean isComposing() {
        return mIsComposing;
    }

    /**
     * Whether cancelling the current compose keeps it as a draft; reset when the panel closes.
     */
    public void setSupportDraft(boolean supportDraft) {
        mSupportDraft = supportDraft;
    }

    public boolean isSupportDraft() {
        return mSupportDraft;
    }

    public void showCompose() {
        showCompose(true);
    }

    /**
     * Sends from the default sending account.
     */
    public void showCompose(boolean animate) {
        showCompose(AppConfigHelper.getDefaultSendAccount(this), animate);
    }

    public void showCompose(String fromAccountEmail, boolean animate) {
        showCompose(fromAccountEmail, (Member) null, animate);
    }

    public void showCompose(String fromAccountEmail, Member to, boolean animate) {
        ArrayList<Member> toList = new ArrayList<Member>();
        if (to != null) {
            toList.add(to);
        }
        showCompose(fromAccountEmail, toList, null, null, null, null, null, null, null, null, animate);
    }

    /**
     * contentBody is the quoted reply, contentHeader the forwarded mail (both HTML, from
     * MessageComposeHelper); a reply to refMessage shows the short form of the panel.
     */
    public void showCompose(String from, ArrayList<Member> to, ArrayList<Member> cc, ArrayList<Member> bcc, String subject,
                            ArrayList<Attachment> attachments, ArrayList<Attachment> inlineAttachments,
                            String contentBody, String contentHeader, SolnerioMessage refMessage, boolean animate) {
        showCompose(from, to, cc, bcc, subject, attachments, inlineAttachments, contentBody, contentHeader, refMessage,
                animate, refMessage != null && contentHeader == null, true, contentHeader != null);
    }

    /**
     * Opens the panel filled with the given fields. A reply hides Cc, Bcc and Subject until "more"
     * is tapped; the signature of the sending address is appended to the empty text when asked;
     * the quote is kept behind the show-quote toggle. Focus goes to To when there is no recipient,
     * else to the text.
     */
    public void showCompose(String from, ArrayList<Member> to, ArrayList<Member> cc, ArrayList<Member> bcc, String subject,
                            ArrayList<Attachment> attachments, ArrayList<Attachment> inlineAttachments,
                            String contentBody, String contentHeader, SolnerioMessage refMessage,
                            boolean animate, boolean isReply, boolean withSignature, boolean isForward) {
        mIsComposing = true;
        mRefMessage = refMessage;
        mDraftMessage = null;
        mInlineAttachments = inlineAttachments;
        mFromSpinner.setSelectedFromAddress(from);

        // Empties the boxes left from an earlier compose before filling them.
        mReplyModule.resetAllRecipients();
        mReplyModule.syncRecipient();
        if (to != null) {
            mReplyModule.addToView(to);
        }
        if (cc != null) {
            mReplyModule.addCcView(cc);
        }
        if (bcc != null) {
            mReplyModule.addBccView(bcc);
        }
        mReplyModule.setSubject(subject);
        mReplyModule.setContent("");
        if (withSignature) {
            mReplyModule.appendSignature(getFromAddress());
        }
        mReplyModule.hideQuotedText();
        mQuoteHtml = contentBody != null ? contentBody : contentHeader;
        if (mQuoteHtml != null) {
            mReplyModule.setShowQuoteTag(isForward ? MessageListReplyModule.TAG_SHOW_QUOTE_TOGGLE_FORWARD
                    : MessageListReplyModule.TAG_SHOW_QUOTE_TOGGLE_REPLY);
        }
        mAttachmentModule.removeAllAttachments();
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                mAttachmentModule.addAttachment(attachment);
            }
            mAttachmentModule.updateAttachmentView();
        }
        mReplyModule.showTextContentGroup();
        if (isReply) {
            mReplyModule.showLessInReply();
        } else {
            mReplyModule.showMoreInReply();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(sendMenuView);
        hideAllMenuItem();

        mComposeLayout.setVisibility(View.VISIBLE);
        if (animate) {
            mComposeLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.up_from_bottom));
        }
        updateComposeLayout();

        if (to == null || to.isEmpty()) {
            mReplyModule.showReplyViewActionForward();
        } else {
            mReplyModule.showReplyViewActionReply();
        }
    }

    /**
     * Opens a stored draft that belongs to no conversation; sending deletes it, cancelling
     * updates it.
     */
    public void showDraft(SolnerioMessage draft) {
        ArrayList<Attachment> attachments = draft.getAttachments() == null ? null
                : new ArrayList<Attachment>(Arrays.asList(draft.getAttachments()));
        showCompose(draft.getAccount(), toList(draft.getTo()), toList(draft.getCc()), toList(draft.getBcc()),
                draft.getSubject(), attachments, null, null, null, null, true, false, false, false);
        mReplyModule.setContent(draft.getContent());
        mDraftMessage = draft;
    }

    private ArrayList<Member> toList(Member[] members) {
        return members == null ? null : new ArrayList<Member>(Arrays.asList(members));
    }

    private String getFromAddress() {
        return mFromSpinner.getSelectedAddress().alias;
    }

    /**
     * Closes the panel; with drafts supported, anything written is kept as a draft.
     */
    protected void cancelCompose() {
        if (isSupportDraft()) {
            mReplyModule.parseEmailAddressFromTextBoxes();
            if (mReplyModule.validateMail() || !TextUtils.isEmpty(mReplyModule.getSubject())
                    || !mReplyModule.isContentEmpty(getFromAddress())) {
                saveDraft();
                Toast.makeText(this, R.string.draft_saved, Toast.LENGTH_SHORT).show();
            }
        }
        finishCompose();
    }

    private void saveDraft() {
        Account account = mFromSpinner.getSelectedAddress().account;
        ArrayList<Attachment> attachments = new ArrayList<Attachment>(mAttachmentModule.getAttachments());
        if (mDraftMessage != null) {
            DraftHelper.updatePendingMessage(account, mDataSource, mReplyModule.getToData(), mReplyModule.getCcData(),
                    mReplyModule.getBccData(), mReplyModule.getSubject(), mReplyModule.getContent(), null, attachments, null,
                    new Date(), mDraftMessage);
        } else {
            DraftHelper.saveDraft(this, account.getEmail(), mDataSource, mReplyModule.getToData(), mReplyModule.getCcData(),
                    mReplyModule.getBccData(), mRefMessage, mReplyModule.getSubject(), mReplyModule.getContent(), null,
                    attachments, null, new Date(), 0, DRAFT_STATUS);
        }
    }

    private void showEmptyContentAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.empty_content_warning);
        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                send();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        builder.create().show();
    }

    /**
     * Nothing is sent when an address does not parse or there is no recipient. The fields are
     * copied before the panel closes; the message is stored and handed to the mail service off the
     * main thread.
     */
    private void send() {
        if (!mReplyModule.parseEmailAddressFromTextBoxes()) {
            return;
        }
        if (!mReplyModule.validateMail()) {
            Toast.makeText(this, getString(R.string.no_recipient_warning), Toast.LENGTH_LONG).show();
            return;
        }

        final AliasAddress from = mFromSpinner.getSelectedAddress();
        final ArrayList<Member> to = new ArrayList<Member>(mReplyModule.getToData());
        final ArrayList<Member> cc = new ArrayList<Member>(mReplyModule.getCcData());
        final ArrayList<Member> bcc = new ArrayList<Member>(mReplyModule.getBccData());
        final String subject = mReplyModule.getSubject();
        final String content = mReplyModule.getContent();
        Editable contentEditable = mReplyModule.getContentEditable();
        String html = SignaturePreference.hasRichFormatting(contentEditable) ? TextUtil.parseSpanToHTML(contentEditable)
                : TextUtil.plainTextToHtml(StringEscapeUtils.escapeHtml4(content));
        if (mReplyModule.isShowQuotedTextVisible()) {
            html += mQuoteHtml;
        }
        final String htmlContent = html;
        final ArrayList<Attachment> attachments = new ArrayList<Attachment>(mAttachmentModule.getAttachments());
        final ArrayList<Attachment> inlineAttachments = mInlineAttachments;
        final SolnerioMessage refMessage = mRefMessage;
        final SolnerioMessage draft = mDraftMessage;

        // Deleted before the panel closes, so the draft lists reload without it.
        if (draft != null) {
            DraftHelper.deletePendingMessage(this, mDataSource, draft.getAccount(), draft.getId());
        }
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                MessageSender.sendMessage(BaseComposeActivity.this, from.account.getEmail(), mDataSource, from.alias, to, cc,
                        bcc, refMessage, subject, content, htmlContent, attachments, inlineAttachments, new Date(), 0, -1L, null);
                return null;
            }
        }.execute();

        onSend();
        finishCompose();
    }

    /**
     * Also tells the draft lists (compose scope) to reload.
     */
    private void finishCompose() {
        hideKeyboard(mComposeLayout);
        mComposeLayout.setVisibility(View.GONE);
        mIsComposing = false;
        mSupportDraft = false;
        mDraftMessage = null;
        mAttachmentModule.removeAllAttachments();
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        showAllMenuItem();
        updateComposeLayout();
        onComposeFinish();
        ChannelLogger.post("otto.scope.compose", new ConsoleSink());
    }

    protected void saveComposeState(Bundle state) {
        state.putBoolean(EXTRA_BOOLEAN_IS_COMPOSING, mIsComposing);
        if (mIsComposing) {
            state.putString(EXTRA_STRING_COMPOSE_FROM, getFromAddress());
            mReplyModule.saveComposeState(state);
        }
    }

    /**
     * Reopens the panel if it was open; needs initCompose to have run.
     */
    protected void restoreComposeState(Bundle state) {
        if (state.getBoolean(EXTRA_BOOLEAN_IS_COMPOSING)) {
            showCompose(state.getString(EXTRA_STRING_COMPOSE_FROM), false);
            mReplyModule.restoreComposeState(state);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fragments of a screen add their items to this same menu.
        mOptionMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    public void hideAllMenuItem() {
        if (mOptionMenu != null) {
            int size = mOptionMenu.size();
            for (int i = 0; i < size; i++) {
                mOptionMenu.getItem(i).setVisible(false);
            }
        }
    }

    public void showAllMenuItem() {
        if (mOptionMenu != null) {
            int size = mOptionMenu.size();
            for (int i = 0; i < size; i++) {
                mOptionMenu.getItem(i).setVisible(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (isComposing()) {
            cancelCompose();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_FILE_REQUEST_CODE && resultCode == RESULT_OK && isComposing()) {
            String path = FileUtil.getPath(this, data.getData(), mFromSpinner.getSelectedAddress().account.getEmail());
            if (path != null) {
                mAttachmentModule.addAttachment(path, true);
            }
        }
    }

    @Override
    protected void onCaptureFinish(String path) {
        super.onCaptureFinish(path);
        if (isComposing()) {
            mAttachmentModule.addAttachment(path, true);
        }
    }
}

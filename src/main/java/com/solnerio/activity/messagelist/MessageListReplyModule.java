/*
 * Builds and drives the inline reply composer shown in a conversation. inflate or bindView wires
 * the reply_bubble layout's buttons, recipient fields, subject and content boxes to the caller's
 * click and touch listeners, and paints them with the current theme. Recipients exist in two
 * forms: the to, cc and bcc Member lists hold the data, and the three recipient fields hold typed
 * text. syncRecipient copies data into the fields, parseEmailAddressFromTextBoxes parses field
 * text back into the lists, and validateMail checks the lists. The focus methods recolour labels
 * and track which text box is current. bindView must run before most other methods, since they
 * dereference the views it stores.
 */
package com.solnerio.activity.messagelist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import com.solnerio.activity.ConvThreadActivity;
import com.solnerio.activity.compose.FromSpinner;
import com.solnerio.adapter.RecipientAdapter;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.model.Account;
import com.solnerio.model.AliasAddress;
import com.solnerio.model.Member;
import com.solnerio.util.ErrorMessageHandler;
import com.solnerio.util.KeyboardUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.widget.WemailRecipientEditTextView;
import com.wemail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageListReplyModule {
    /**
     * Tag values stored on the quote toggle by setShowQuoteTag; shouldShowContentAlert skips its
     * empty-content alert when the forward value is set.
     */
    public static final int TAG_SHOW_QUOTE_TOGGLE_REPLY = 0;
    public static final int TAG_SHOW_QUOTE_TOGGLE_FORWARD = 1;

    private final static String TAG = "MessageListReplyModule";
    /**
     * Cast to Activity when an address parse error is reported, so it must be an Activity on that
     * path.
     */
    Context mContext;
    private Account mAccount;
    private View replyView;
    private WemailRecipientEditTextView retTo;
    private WemailRecipientEditTextView retCc;
    private WemailRecipientEditTextView retBcc;
    private EditText etSubject;
    private EditText etContent;
    View.OnClickListener mClickListener;
    View.OnTouchListener mTouchListener;
    /**
     * Recipient data lists, kept apart from the text in the recipient fields. Only the add*Data
     * methods and parseEmailAddressFromTextBoxes fill them, and showReply, resetAllRecipients and
     * resetRecipient clear them.
     */
    private ArrayList<Member> to = new ArrayList<Member>();
    private ArrayList<Member> cc = new ArrayList<Member>();
    private ArrayList<Member> bcc = new ArrayList<Member>();

    private boolean mIsShowingMore = false;
    /**
     * The subject or content box that last gained focus. It is null after a recipient field takes
     * focus, and getCurrentEditTextOnFocus returns it.
     */
    private EditText etCurrent = null;
    /**
     * Set by showQuotedText and never cleared in this class, so it stays true for the life of the
     * module.
     */
    private boolean mIsShowingQuotedText = false;

    TextView tvToText;
    TextView tvCcText;
    TextView tvBccText;
    TextView tvSubjectText;
    TextView tvContentText;
    private ImageButton emojiButton;
    private ImageButton moreBtn;
    View mTextContentGroup;
    private View moreBtnWrapper;
    View showQuoteToggle;

    private FromSpinner mFromSpinner;

    /**
     * Only stores the dependencies; no views exist until inflate or bindView runs.
     */
    public MessageListReplyModule(Context context, Account account, View.OnClickListener onClickListener, View.OnTouchListener onTouchListener) {
        mContext = context;
        mAccount = account;
        mClickListener = onClickListener;
        mTouchListener = onTouchListener;
    }

    /**
     * Inflates with no parent, so the caller must attach the returned view. The local replyView is
     * a different variable from the field, which bindView sets.
     */
    public View inflate() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View replyView = inflater.inflate(R.layout.reply_bubble, null);

        bindView(replyView);

        return replyView;
    }

    /**
     * Caches every child view the other methods use. It hooks the shared click listener to the bar
     * buttons, the more button and the quote toggle, and the shared touch listener to the text
     * fields. It then builds the From selector, which needs the replyView field already set.
     */
    public void bindView(View replyView) {
        this.replyView = replyView;

        Theme theme = ThemeManager.getCurrentTheme(mContext);

        // Init UI component ---------------------------------------------------------------------
        // Buttons in reply button bar
        this.replyView.findViewById(R.id.camera_button).setOnClickListener(mClickListener);
        this.replyView.findViewById(R.id.gallery_button).setOnClickListener(mClickListener);
        emojiButton = (ImageButton)this.replyView.findViewById(R.id.emoji_button);
        emojiButton.setOnClickListener(mClickListener);

        this.replyView.findViewById(R.id.attachment_button).setOnClickListener(mClickListener);

        this.replyView.findViewById(R.id.buttons_bar).setBackgroundColor(theme.getReplyButtonsBarColor());

        View bubble = this.replyView.findViewById(R.id.bubble);
        // Top and bottom padding are read first so that setPadding keeps them while zeroing left
        // and right.
        int bubblePaddingBottom = bubble.getPaddingBottom();
        int bubblePaddingTop = bubble.getPaddingTop();
        bubble.setBackgroundColor(theme.getReplyBubbleColor());
        bubble.setPadding(0, bubblePaddingTop, 0, bubblePaddingBottom);

        this.replyView.findViewById(R.id.show_quoted_text).setOnClickListener(mClickListener);
        moreBtn = (ImageButton)this.replyView.findViewById(R.id.more_btn);
        moreBtn.setOnClickListener(mClickListener);
        // The same show_quoted_text view that got the click listener above; its tag and visibility
        // carry the quote state used later.
        showQuoteToggle = this.replyView.findViewById(R.id.show_quoted_text);

        // Text boxes
        etContent = (EditText) this.replyView.findViewById(R.id.content);
        etContent.setBackgroundColor(theme.getMessageBubbleColor());
        etContent.setTextColor(theme.getBubbleTextColor());
        retTo = (WemailRecipientEditTextView) this.replyView.findViewById(R.id.to);
        retCc = (WemailRecipientEditTextView) this.replyView.findViewById(R.id.cc);
        retBcc = (WemailRecipientEditTextView) this.replyView.findViewById(R.id.bcc);
        retTo.setBackgroundColor(theme.getMessageBubbleColor());
        retCc.setBackgroundColor(theme.getMessageBubbleColor());
        retBcc.setBackgroundColor(theme.getMessageBubbleColor());
        retTo.setTextColor(theme.getBubbleTextColor());
        retCc.setTextColor(theme.getBubbleTextColor());
        retBcc.setTextColor(theme.getBubbleTextColor());

        moreBtnWrapper = this.replyView.findViewById(R.id.more_btn_wrapper);
        moreBtnWrapper.setBackgroundColor(theme.getMessageBubbleColor());

        this.replyView.findViewById(R.id.to_separator).setBackgroundColor(theme.getLightGray4Color());
        this.replyView.findViewById(R.id.cc_separator).setBackgroundColor(theme.getLightGray4Color());
        this.replyView.findViewById(R.id.bcc_separator).setBackgroundColor(theme.getLightGray4Color());
        this.replyView.findViewById(R.id.subject_separator).setBackgroundColor(theme.getLightGray4Color());

        etSubject = (EditText) this.replyView.findViewById(R.id.subject);
        etSubject.setBackgroundColor(theme.getMessageBubbleColor());
        etSubject.setTextColor(theme.getBubbleTextColor());
        // A single typed newline in the subject is removed and focus moves to the content
        etSubject.addTextChangedListener(new TextWatcher() {
            // The flag is set only when a change adds exactly one character more than it replaced,
            // which is a typed key rather than a paste.
            boolean singleKeyStroke = false;
            int changeStart = 0;
            int preCount = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // beforeTextChanged recorded how many characters were being replaced. For example,
                // typing one key with nothing selected gives preCount 0 and count 1, so keyStroke
                // is 1.
                int keyStroke = count - preCount;
                if (keyStroke == 1) {
                    singleKeyStroke = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                singleKeyStroke = false;
                changeStart = start;
                preCount = count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (singleKeyStroke) {
                    // Position of the character just inserted. Typing Enter after "Hi" gives
                    // changeStart 2 and preCount 0, so currentPos is 2 and charAt(2) is the
                    // newline that gets removed.
                    int currentPos = changeStart + preCount;
                    if (s.length() > currentPos && s.charAt(currentPos) == '\n') {
                        etSubject.setText(s.delete(currentPos, currentPos + 1));
                        // Moving focus makes Enter in the subject jump to the body instead of
                        // adding a line.
                        etContent.requestFocus();
                    }
                }
            }
        });

        // Set auto complete ---------------------------------------------------------------------
        Rfc822Tokenizer recipientTokenizer = new Rfc822Tokenizer();
        RecipientAdapter recipientAdapter = new RecipientAdapter(getContext());
        retTo.setTokenizer(recipientTokenizer);
        retCc.setTokenizer(recipientTokenizer);
        retBcc.setTokenizer(recipientTokenizer);
        retTo.setAdapter(recipientAdapter);
        retCc.setAdapter(recipientAdapter);
        retBcc.setAdapter(recipientAdapter);

        // The wrapper starts visible so the user can expand the Cc, Bcc and subject rows.
        this.replyView.findViewById(R.id.more_btn_wrapper).setVisibility(View.VISIBLE);

        tvToText = (TextView) this.replyView.findViewById(R.id.to_text);
        tvCcText = (TextView) this.replyView.findViewById(R.id.cc_text);
        tvBccText = (TextView) this.replyView.findViewById(R.id.bcc_text);
        // Looks up the same view as etContent again, as a TextView, so the focus methods can
        // recolour its hint.
        tvContentText = (TextView) this.replyView.findViewById(R.id.content);
        tvSubjectText = (TextView) this.replyView.findViewById(R.id.subject_text);
        TextUtil.setRobotoRegular(tvToText);
        TextUtil.setRobotoRegular(tvCcText);
        TextUtil.setRobotoRegular(tvBccText);
        TextUtil.setRobotoRegular(tvContentText);

        //set content hint style
        tvContentText.setHint(Html.fromHtml("<small>" + getString(R.string.Message) + "</small>"));

        tvContentText.setOnTouchListener(mTouchListener);
        retTo.setOnTouchListener(mTouchListener);
        retCc.setOnTouchListener(mTouchListener);
        retBcc.setOnTouchListener(mTouchListener);
        etSubject.setOnTouchListener(mTouchListener);

        mTextContentGroup = this.replyView.findViewById(R.id.text_content_group);

        bindFromSelector();
    }

    public void updateEmojiButtonState(boolean sticker, boolean hijack) {
        // hijack wins: when it is true the deactivated icon shows whatever sticker is. Otherwise
        // sticker chooses between the on icon and the normal icon.
        emojiButton.setImageResource(hijack ? R.drawable.button_emoji_deactivated_reply_view : (sticker ? R.drawable.button_emoji_on_reply_view : R.drawable.button_emoji_reply_view));
    }

    private void bindFromSelector() {
        View fromGroup = replyView.findViewById(R.id.from_group);
        Spinner spinnerFrom = (Spinner)replyView.findViewById(R.id.from_spinner);
        View fromSeparator = replyView.findViewById(R.id.from_separator);
        // Preselects the account's own email. The row and its separator show only when there are
        // at least two addresses to choose from.
        List<AliasAddress> addressList = AccountHelper.getAddresses(mContext, mAccount);
        mFromSpinner = new FromSpinner(mContext, addressList, spinnerFrom, true);
        mFromSpinner.setSelectedFromAddress(mAccount.getEmail());

        if(addressList.size() > 1) {
            fromGroup.setVisibility(View.VISIBLE);
            fromSeparator.setVisibility(View.VISIBLE);
        } else {
            fromGroup.setVisibility(View.GONE);
            fromSeparator.setVisibility(View.GONE);
        }
    }

    // Visibility methods for Reply View -----------------------------------------------------------
    public boolean isShowingReply() {
        // Null-safe, so it can be called before bindView.
        return replyView != null && replyView.getVisibility() == View.VISIBLE;
    }

    public View getLayout() {
        return replyView;
    }

    public void showLayout() {
        replyView.setVisibility(View.VISIBLE);
    }

    public void hideLayout() {
        // Focus is cleared first so the hidden content box does not keep it.
        etContent.clearFocus();
        replyView.setVisibility(View.GONE);
    }

    public void showReply() {
        // Clears only the recipient data lists, not the field text, subject or content, and
        // collapses the text content group before showing the bubble.
        to.clear();
        cc.clear();
        bcc.clear();
        hideTextContentGroup();
        showLayout();
    }

    public void resetAllRecipients() {
        // Same effect as resetRecipient; field text is left as it is.
        to.clear();
        cc.clear();
        bcc.clear();
    }

    // Show More/Less button state -----------------------------------------------------------------
    public void showMoreInReply() {
        mIsShowingMore = true;

        replyView.findViewById(R.id.cc_group).setVisibility(View.VISIBLE);
        replyView.findViewById(R.id.cc_separator).setVisibility(View.VISIBLE);
        replyView.findViewById(R.id.bcc_group).setVisibility(View.VISIBLE);
        replyView.findViewById(R.id.bcc_separator).setVisibility(View.VISIBLE);
        replyView.findViewById(R.id.subject_group).setVisibility(View.VISIBLE);
        replyView.findViewById(R.id.subject_separator).setVisibility(View.VISIBLE);

        replyView.findViewById(R.id.more_btn_wrapper).setVisibility(View.GONE);

        showMoreBtnWrapper();
    }

    public void showLessInReply() {
        mIsShowingMore = false;

        // The hint colour follows the content box's current focus, matching focusContent.
        TextView textView = (TextView) replyView.findViewById(R.id.content);
        replyView.findViewById(R.id.more_btn_wrapper).setVisibility(View.VISIBLE);
        if (textView.hasFocus()) {
            textView.setHintTextColor(MessageListConst.TEXT_COLOR_WHITE);
        } else {
            textView.setHintTextColor(MessageListConst.TEXT_COLOR_GREY);
        }

        // Cc and Bcc rows stay visible when they already hold text, so collapsing never hides
        // typed recipients. The subject row always collapses.
        if (isContactFieldEmpty(retCc)) {
            replyView.findViewById(R.id.cc_group).setVisibility(View.GONE);
            replyView.findViewById(R.id.cc_separator).setVisibility(View.GONE);
        } else {
            replyView.findViewById(R.id.cc_group).setVisibility(View.VISIBLE);
            replyView.findViewById(R.id.cc_separator).setVisibility(View.VISIBLE);
        }

        if (isContactFieldEmpty(retBcc)) {
            replyView.findViewById(R.id.bcc_group).setVisibility(View.GONE);
            replyView.findViewById(R.id.bcc_separator).setVisibility(View.GONE);
        } else {
            replyView.findViewById(R.id.bcc_group).setVisibility(View.VISIBLE);
            replyView.findViewById(R.id.bcc_separator).setVisibility(View.VISIBLE);
        }

        replyView.findViewById(R.id.subject_group).setVisibility(View.GONE);
        replyView.findViewById(R.id.subject_separator).setVisibility(View.GONE);

        showMoreBtnWrapper();
    }

    public boolean isShowingMore() {
        return mIsShowingMore;
    }

    private boolean isContactFieldEmpty(WemailRecipientEditTextView contactView) {
        // Whitespace-only text counts as not empty.
        return contactView.getText() == null
                || contactView.getText().toString().equals("");
    }

    private void showMoreBtnWrapper() {
        moreBtnWrapper.setVisibility(View.VISIBLE);
    }

    public void showQuotedText(String quotedText, String quotedHtml) {
        mIsShowingQuotedText = true;
        // Appends two newlines and the plain text converted from quotedHtml after the current
        // body. The toggle is then hidden, so the user cannot insert the quote a second time.
        String content = etContent.getText().toString();
        etContent.setText(content + TextUtil.NEW_LINE + TextUtil.NEW_LINE + TextUtil.getStringFromHtml(quotedHtml));
        showQuoteToggle.setVisibility(View.GONE);
    }

    public void hideQuotedText() {
        // Only hides the toggle; the body text and mIsShowingQuotedText are unchanged.
        showQuoteToggle.setVisibility(View.GONE);
    }

    public boolean isShowingQuotedText() {
        return mIsShowingQuotedText;
    }

    public boolean shouldShowContentAlert(String signature) {
        // setTag(int) boxes an Integer, so equals compares values. For example, empty content with
        // tag 0 or no tag gives true, and with tag 1 gives false.
        return isContentEmpty(signature) && ((showQuoteToggle.getTag() == null) || (!showQuoteToggle.getTag().equals(TAG_SHOW_QUOTE_TOGGLE_FORWARD)));
    }

    public boolean isContentEmpty(String signature) {
        // The body counts as empty when it is blank, or when it matches exactly the signature
        // block that appendSignature adds, including its two leading newlines.
        return TextUtils.isEmpty(etContent.getText().toString()) || etContent.getText().toString().equals(getSignatureText(signature).toString());
    }

    public boolean validateMail() {
        return validateMail(to, cc, bcc);
    }

    private boolean validateMail(ArrayList<Member> to, ArrayList<Member> cc, ArrayList<Member> bcc) {
        // True when at least one list has a member; the addresses themselves are not checked here.
        return !(to.size() == 0 && cc.size() == 0 && bcc.size() == 0);
    }

    // Other util methods...
    public void showReplyViewActionForward() {
        // Forward starts in the To field with the cursor at the start and the keyboard shown.
        retTo.requestFocus();
        retTo.setSelection(0);
        showKeyboard(retTo);
        retTo.requestFocus();

        replyView.invalidate();
    }
    public void showReplyViewActionReply() {
        etContent.setHintTextColor(MessageListConst.TEXT_COLOR_WHITE);
        etContent.setSelection(0);
        showKeyboard(etContent);
        etContent.requestFocus();
        // Set here directly, so getCurrentEditTextOnFocus returns the content box even before
        // focusContent runs.
        etCurrent = etContent;
    }

    public void updateFocus(ConvThreadActivity.Action action) {
        // Reply and reply-all focus the body, forward focuses the To field, and other actions
        // leave focus alone.
        switch (action) {
            case REPLY:
                etContent.requestFocus();
                break;
            case REPLY_ALL:
                etContent.requestFocus();
                break;
            case FORWARD:
                retTo.requestFocus();
                break;
            default:
                break;
        }
    }

    public void focusTo(boolean hasFocus) {
        // A focused label turns blue and the content hint dims. etCurrent is cleared because
        // recipient fields are not tracked as the current text box.
        if (hasFocus) {
            tvToText.setTextColor(MessageListConst.TEXT_COLOR_BLUE);

            tvContentText.setHintTextColor(MessageListConst.TEXT_COLOR_GREY);
            etCurrent = null;
        } else {
            tvToText.setTextColor(MessageListConst.TEXT_COLOR_GREY_DARK);
        }
    }

    public void focusCC(boolean hasFocus) {
        if (hasFocus) {
            tvCcText.setTextColor(MessageListConst.TEXT_COLOR_BLUE);
            // Resets the To label in case it was left blue.
            tvToText.setTextColor(MessageListConst.TEXT_COLOR_GREY_DARK);

            tvContentText.setHintTextColor(MessageListConst.TEXT_COLOR_GREY);
            etCurrent = null;
        } else {
            tvCcText.setTextColor(MessageListConst.TEXT_COLOR_GREY_DARK);
        }
    }

    public void focusBCC(boolean hasFocus) {
        if (hasFocus) {
            tvBccText.setTextColor(MessageListConst.TEXT_COLOR_BLUE);
            tvToText.setTextColor(MessageListConst.TEXT_COLOR_GREY_DARK);

            tvContentText.setHintTextColor(MessageListConst.TEXT_COLOR_GREY);
            etCurrent = null;
        } else {
            tvBccText.setTextColor(MessageListConst.TEXT_COLOR_GREY_DARK);
        }
    }

    public void focusMailSubject(boolean hasFocus) {
        if (hasFocus) {
            tvSubjectText.setHintTextColor(MessageListConst.TEXT_COLOR_WHITE);

            tvToText.setTextColor(MessageListConst.TEXT_COLOR_GREY_DARK);

            tvContentText.setHintTextColor(MessageListConst.TEXT_COLOR_GREY);
            // The subject becomes the current text box for getCurrentEditTextOnFocus.
            etCurrent = etSubject;
        } else {
            tvSubjectText.setHintTextColor(MessageListConst.TEXT_COLOR_GREY);
        }
    }

    public void focusContent(boolean hasFocus) {
        if (hasFocus) {
            tvContentText.setHintTextColor(MessageListConst.TEXT_COLOR_WHITE);

            tvSubjectText.setHintTextColor(MessageListConst.TEXT_COLOR_GREY);

            tvToText.setTextColor(MessageListConst.TEXT_COLOR_GREY_DARK);
            // The content box becomes the current text box for getCurrentEditTextOnFocus.
            etCurrent = etContent;
        } else {
            tvContentText.setHintTextColor(MessageListConst.TEXT_COLOR_GREY);
        }
    }

    // Adders for recipients for displaying --------------------------------------------------------
    public void addToView(List<Member> toAddresses) {
        addMemberToList(retTo, toAddresses);
    }

    public void addCcView(List<Member> ccAddresses) {
        addMemberToList(retCc, ccAddresses);
    }

    public void addBccView(List<Member> bccAddresses) {
        addMemberToList(retBcc, bccAddresses);
    }

    /**
     * Appends each email in list order after whatever text the field already holds; this method
     * clears nothing.
     */
    private void addMemberToList(WemailRecipientEditTextView recipientView, List<Member> list) {
        for(Member member : list) {
            recipientView.append(member.getEmail());
        }
    }

    // Adders for recipients data ------------------------------------------------------------------
    public void resetRecipient() {
        to.clear();
        cc.clear();
        bcc.clear();
    }

    public void syncRecipient() {
        // Field text is cleared first, so the fields end up showing exactly the data lists. This
        // is the reverse of parseEmailAddressFromTextBoxes.
        retTo.setText(null);
        addMemberToList(retTo, to);
        retCc.setText(null);
        addMemberToList(retCc, cc);
        retBcc.setText(null);
        addMemberToList(retBcc, bcc);
    }

    public void addToData(Member member) {
        to.add(member);
    }

    public void addToData(Member[] toMembers) {
        addMemberData(to, toMembers);
    }

    public void addCcData(Member[] ccMembers) {
        addMemberData(cc, ccMembers);
    }

    public void addBccData(Member[] bccMembers) {
        addMemberData(bcc, bccMembers);
    }

    public void addToData(List<Member> toMembers) {
        addMemberData(to, toMembers);
    }

    public void addCcData(List<Member> ccMembers) {
        addMemberData(cc, ccMembers);
    }

    public void addBccData(List<Member> bccMembers) {
        addMemberData(bcc, bccMembers);
    }

    /**
     * A null array or list is ignored. Duplicates are not filtered, so adding the same member
     * twice lists it twice.
     */
    private void addMemberData(List<Member> recipientList, Member[] memberList) {
        if(memberList != null) {
            recipientList.addAll(Arrays.asList(memberList));
        }
    }

    private void addMemberData(List<Member> recipientList, List<Member> memberList) {
        if(memberList != null) {
            recipientList.addAll(memberList);
        }
    }

    public void saveComposeState(Bundle state) {
        // Each data list is saved only when its matching field has text. Subject and content are
        // always saved.
        if (retTo != null && retTo.length() > 0) {
            state.putSerializable("to", to);
        }

        if (retCc != null && retCc.length() > 0) {
            state.putSerializable("cc", cc);
        }

        if (retBcc != null && retBcc.length() > 0) {
            state.putSerializable("bcc", bcc);
        }

        state.putString("subject", etSubject.getText().toString());
        state.putString("content", etContent.getText().toString());
    }

    /**
     * Saved lists go into the recipient fields through addToView and the others, not into the data
     * lists. Missing keys yield null and are skipped, and the fields are appended to without being
     * cleared.
     */
    public void restoreComposeState(Bundle state) {
        ArrayList<Member> memberList = getMemberListFromBundle(state, "to");
        if(memberList != null) {
            addToView(memberList);
        }

        memberList = getMemberListFromBundle(state, "cc");
        if(memberList != null) {
            addCcView(memberList);
        }

        memberList = getMemberListFromBundle(state, "bcc");
        if(memberList != null) {
            addBccView(memberList);
        }


        etSubject.setText(state.getString("subject"));
        etContent.setText(state.getString("content"));
    }

    /**
     * All three fields are parsed before any list is filled, so an error in any field leaves the
     * lists unchanged. Parsed addresses are added to the existing list contents.
     */
    public boolean parseEmailAddressFromTextBoxes() {
        boolean success = true;
        try {
            InternetAddress[] toAddresses = InternetAddress.parse(retTo.getText().toString());
            InternetAddress[] ccAddresses = InternetAddress.parse(retCc.getText().toString());
            InternetAddress[] bccAddresses = InternetAddress.parse(retBcc
                    .getText().toString());

            SolnerioUtil.fillMemberWithAddress(toAddresses, to);
            SolnerioUtil.fillMemberWithAddress(ccAddresses, cc);
            SolnerioUtil.fillMemberWithAddress(bccAddresses, bcc);
        } catch (final AddressException e) {
            // The toast is posted through runOnUiThread so the error shows on the main thread;
            // this path needs mContext to be an Activity.
            final String errorMessage = ErrorMessageHandler.getReadableInvalidAddressErrorMessage(e);
            ((Activity) mContext).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG)
                            .show();
                }
            });
            LogUtil.printStackTrace(e);
            success = false;
        }

        return success;
    }

    private void showKeyboard(View view) {
        KeyboardUtil.showKeyboard(getContext(), view);
    }

    public GridView getAttachmentContainer() {
        return (GridView)replyView.findViewById(R.id.attachment_container);
    }

    public String getFromAddress() {
        // Returns the alias field of the AliasAddress chosen in the spinner.
        return mFromSpinner.getSelectedAddress().alias;
    }

    public void setFromAddress(String address) {
        mFromSpinner.setSelectedFromAddress(address);
    }

    // Getter --------------------------------------------------------------------------------------
    public ArrayList<Member> getToData() {
        return to;
    }

    public ArrayList<Member> getCcData() {
        return cc;
    }

    public ArrayList<Member> getBccData() {
        return bcc;
    }

    public boolean isShowQuotedTextVisible() {
        return showQuoteToggle.getVisibility() == View.VISIBLE;
    }

    public void setContentSelection(int pos) {
        // The cursor goes to the given position.
        etContent.setSelection(pos);
    }

    /**
     * Puts the cursor just before the signature block. With body "Hi" plus the block, the block is
     * found at index 2 and the cursor goes to 2. With no signature, or if the block is not found
     * (indexOf gives -1), the cursor goes to the end.
     */
    public void setContentSelectionEnd(String signature) {
        int pos = etContent.getText().length();
        if(!TextUtils.isEmpty(getSignatureText(signature))) {
            pos = etContent.getText().toString().indexOf(getSignatureText(signature).toString());
        }
        if(pos < 0 || pos > etContent.getText().length()) {
            pos = etContent.getText().length();
        }
        etContent.setSelection(pos);
    }

    public String getContent() {
        return etContent.getText().toString();
    }

    public Editable getContentEditable() {
        return etContent.getText();
    }

    public String getSubject() {
        // Newlines become spaces, so the subject is one line even if one was pasted.
        return etSubject.getText().toString().replaceAll("\n", " ");
    }

    public void showTextContentGroup() {
        mTextContentGroup.setVisibility(View.VISIBLE);
    }

    public void hideTextContentGroup() {
        mTextContentGroup.setVisibility(View.GONE);
    }

    public void setContent(String content) {
        etContent.setText(content);
    }

    public void appendSignature(String signature) {
        // Adds the signature block built by getSignatureText; with no signature configured,
        // nothing is appended.
        CharSequence text = getSignatureText(signature);
        etContent.append(text);
    }

    /**
     * Builds the configured signature with two leading newlines. A Spanned signature keeps its
     * styling in a SpannableStringBuilder, and a plain one uses a StringBuilder. With no signature
     * the result is empty, and isContentEmpty and setContentSelectionEnd compare against that same
     * text.
     */
    private CharSequence getSignatureText(String address) {
        CharSequence textSignature = AppConfigHelper.getSignatureToDisplay(getContext(), address);
        if(!TextUtils.isEmpty(textSignature)) {
            if(textSignature instanceof Spanned) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append("\n\n").append(textSignature);
                return builder;
            } else {
                return new StringBuilder().append("\n\n").append(textSignature);
            }
        } else {
            return "";
        }
    }

    public void setShowQuoteTag(int tag) {
        // Shows the toggle and stores the tag that shouldShowContentAlert reads.
        showQuoteToggle.setVisibility(View.VISIBLE);
        showQuoteToggle.setTag(tag);
    }

    public void setSubject(String subject) {
        etSubject.setText(subject);
    }

    // Helper to get value from object
    private Context getContext() {
        return mContext;
    }

    private String getString(int id) {
        return getContext().getResources().getString(id);
    }

    private ArrayList<Member> getMemberListFromBundle(Bundle bundle, String key) {
        // Unchecked cast of the value saved by saveComposeState; a missing key returns null.
        return (ArrayList<Member>)bundle.getSerializable(key);
    }

    public EditText getCurrentEditTextOnFocus() {
        return etCurrent;
    }
}

/*
 * Draws one conversation message as a bubble that switches between a collapsed plain-text form and
 * an expanded HTML form in a WebView. getView wraps the inflated row in a new MixViewHolder,
 * applies theme fonts and colors, and wires the touch, click and long-click listeners, the
 * attachments and the avatar. It then restores the expanded or collapsed state that the
 * MixViewAction keeps for each message. The action also supplies the search keywords, the bubble
 * backgrounds, a registry of content views keyed by message id, and every user-facing action.
 * Expanding loads processed HTML after a short delay and shows the recipients; collapsing shows
 * trimmed text with search matches highlighted. The bubble sits on the right for the account's own
 * messages and on the left for others.
 */
package com.solnerio.activity.messagelist.renderer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnerio.activity.ConvThreadActivity;
import com.solnerio.activity.messagelist.MailJsBridge;
import com.solnerio.activity.messagelist.MessageListConst;
import com.solnerio.activity.messagelist.MessageListDataProvider;
import com.solnerio.adapter.TransparentFileThumbnailAdapter;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.listener.OnPinchListener;
import com.solnerio.model.Attachment;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.widget.AttachmentContainer;
import com.solnerio.widget.BubbleWebView;
import com.solnerio.widget.MessageListTextView;
import com.wemail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One renderer serves every row. It keeps only the action callback, the last touch coordinates and
 * the search highlight setup; all per-row views live in the MixViewHolder built on each bind.
 */
public class MixViewRenderer extends BaseMessageViewRenderer {

    private static final String TAG = "MixViewRenderer";

    /**
     * Set once in the constructor. init tolerates a null action, but getView and every listener
     * call it without a null check.
     */
    private MixViewAction mAction;
    /**
     * Raw screen coordinates of the last ACTION_DOWN on any row's content text. The single touch
     * listener logic writes them for all rows, so they describe whichever row was touched last.
     */
    float mBubbleDownX;
    float mBubbleDownY;
    /**
     * Case-insensitive alternation of the quoted search keywords, built once by initHighLight. It
     * stays null when there are no keywords, so highlightText may only run when getSearchKeywords
     * is non-null, which collapseBubble checks.
     */
    Pattern keywordPattern;
    /**
     * Resolved color int for the background span placed on each keyword match.
     */
    int highlightColor;

    public MixViewRenderer(MessageListDataProvider provider, MixViewAction action) {
        super(provider);
        this.mAction = action;
        // init reads the keywords through mAction, so it must run after the field is assigned.
        init();
    }

    private void init() {
        // The highlight pattern is built only here. Keywords that change after construction are
        // not compiled, while collapseBubble still asks the action for them on every bind.
        if(mAction != null && mAction.getSearchKeywords() != null) {
            initHighLight();
            DebugLogger.e("yay");
        } else {
            DebugLogger.e("nan");
        }
    }

    @Override
    public View inflate(Context context) {
        // Inflating with a null root means the row's root layout attributes are not applied until
        // the list attaches the view.
        return LayoutInflater.from(context).inflate(R.layout.mix_message_row, null);
    }

    @Override
    public View getView(final View rowView, final SolnerioMessage msg, int messageIndex) {
        // A new holder is built on every bind, recycled rows included. Each setter below therefore
        // reconfigures every view it touches, instead of relying on the state from the previous
        // message.
        final MixViewHolder holder = new MixViewHolder(rowView);

        Theme theme = ThemeManager.getCurrentTheme(getActivity());

        TextUtil.setRobotoRegular(holder.content);
        holder.content.setTextColor(theme.getBubbleTextColor());

        TextUtil.setRobotoLight(holder.sender);
        TextUtil.setRobotoLight(holder.time);
        holder.time.setTextColor(theme.getOutsideTimeTextColor());

        // Listeners and content are set first. expandBubble or collapseBubble then decides
        // visibility and side, overriding the avatar and viewer-button visibility set earlier.
        propagateClickEventToBubble(holder);
        setTextViewSelectable(holder.content);
        setTextViewLinkClickable(holder.content);
        // The content and sender views are registered under this message's id before
        // setAttachments runs. The grid's long-click forwarding then looks up the view stored by
        // these calls.
        setTextViewLongClickHelper(holder.content, holder, msg);
        setTextViewLongClickHelper(holder.sender, holder, msg);
        setBubbleClickEventListener(holder, msg);
        setViewerButton(holder, msg);
        setAttachments(holder, msg);
        setAvatar(holder.avatar, msg);

        // The saved expanded state is honored only when the message has HTML content. Otherwise
        // the row collapses, and collapseBubble records it as not expanding.
        if (mAction.isExpanding(msg) && !TextUtils.isEmpty(msg.getHtmlContent())) {
            // user clicked the bubble before, restore the state
            expandBubble(holder, msg);
        } else {
            collapseBubble(holder, msg);
        }

        return rowView;
    }

    /**
     * A tap on the content text counts as a tap on the bubble when the finger lifts before the
     * long-press timeout. For example, with a 500 ms timeout, a 200 ms press calls performClick
     * and a 600 ms press does not. Returning false leaves the event with the TextView, so
     * selection and link handling still run.
     */
    private void propagateClickEventToBubble(final MixViewHolder holder) {
        View.OnTouchListener contentTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBubbleDownX = event.getRawX();
                    mBubbleDownY = event.getRawY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    long elapsed = event.getEventTime() - event.getDownTime();
                    if (elapsed < ViewConfiguration.getLongPressTimeout()) {
                        holder.bubble.performClick();
                    }
                }
                return false;
            }
        };

        holder.content.setOnTouchListener(contentTouchListener);
    }

    private void setTextViewSelectable(TextView view) {
        view.setTextIsSelectable(true);
    }

    private void setTextViewLinkClickable(TextView view) {
        view.setLinksClickable(true);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Hides the detailed recipient rows and shows one line made of the label, a space and a short
     * list of names drawn from To, Cc and Bcc together. Tapping that line switches to the full
     * list.
     */
    private void showSimplifiedRecipients(final MixViewHolder holder, final SolnerioMessage msg) {
        // recipientDetails may not exist yet, so the holder's recipients view is hidden instead.
        if (holder.recipientDetails != null) {
            holder.recipientDetails.setVisibility(View.GONE);
        } else {
            holder.getRecipientsView().setVisibility(View.GONE);
        }
        // Null arrays are skipped; the three arrays are concatenated in To, Cc, Bcc order.
        List<Member> toAndCcAndBcc = new ArrayList<Member>();

        if (msg.getTo() != null) {
            toAndCcAndBcc.addAll(Arrays.asList(msg.getTo()));
        }
        Member[] cc = msg.getCc();
        if (cc != null) {
            toAndCcAndBcc.addAll(Arrays.asList(cc));
        }
        Member[] bcc = msg.getBcc();
        if (bcc != null) {
            toAndCcAndBcc.addAll(Arrays.asList(bcc));
        }

        String preText = getActivity().getString(R.string.recipients);
        String recipients = getMembersText(toAndCcAndBcc);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(preText);
        spannableStringBuilder.append(" ");
        spannableStringBuilder.append(recipients);

        // The first span covers the label and the following space. For a three-character label it
        // spans 0 to 4, and the second span starts at 4 and covers the whole names string.
        ForegroundColorSpan helpTextColorSpan = new ForegroundColorSpan(-9013642);
        spannableStringBuilder.setSpan(helpTextColorSpan, 0, preText.length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan addressTextColorSpan = new ForegroundColorSpan(MessageListConst.DEFAULT_RECIPIENTS_COLOR);
        spannableStringBuilder.setSpan(addressTextColorSpan, preText.length() + 1, preText.length() + 1 + recipients.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // The font family span is applied to the whole builder so that label and names share one
        // face.
        TextUtil.setCustomFontFamilyForSpannable(spannableStringBuilder, "", TextUtil.getRobotoRegular());

        holder.recipientAbstract.setText(spannableStringBuilder);
        holder.recipientAbstract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullRecipients(holder, msg);
            }
        });
        holder.recipientAbstract.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the To, Cc and Bcc rows with one clickable text view per member. Each row is cleared
     * before it is filled, so repeated calls do not duplicate entries.
     */
    private void showFullRecipients(final MixViewHolder holder, final SolnerioMessage msg) {
        // Must run before any recipient row is used, since recipientDetails and the rows are
        // null-checked elsewhere as possibly missing.
        holder.prepareRecipients();
        holder.recipientAbstract.setVisibility(View.GONE);
        holder.recipientDetails.setVisibility(View.VISIBLE);

        Member[] toMembers = msg.getTo();
        // The To row is shown for any non-null array, even an empty one. The Cc and Bcc rows also
        // need at least one member.
        if (toMembers != null) {
            holder.toRecipients.removeAllViews();
            for (Member member : toMembers) {
                TextView memberTextView = new MessageListTextView(getActivity());
                // Every member view is registered with the action under the same message id and
                // opens the message actions on long click with isContentView true.
                setTextViewLongClickHelper(memberTextView, holder, msg);
                // To members keep the default text style, while Cc and Bcc members get the smaller
                // light name-and-address style.
                memberTextView.setText(getCache().getMemberSpannableString(member, false));
                memberTextView.setMovementMethod(LinkMovementMethod.getInstance());
                holder.toRecipients.addView(memberTextView);
            }
            holder.toRow.setVisibility(View.VISIBLE);
        } else {
            holder.toRow.setVisibility(View.GONE);
        }

        Member[] ccMembers = msg.getCc();
        if (ccMembers != null && ccMembers.length > 0) {
            holder.ccRecipients.removeAllViews();
            for (Member member : ccMembers) {
                TextView memberTextView = new MessageListTextView(getActivity());
                setTextViewLongClickHelper(memberTextView, holder, msg);
                setNameAddressFieldStyle(memberTextView);
                memberTextView.setText(getCache().getMemberSpannableString(member, false));
                memberTextView.setMovementMethod(LinkMovementMethod.getInstance());
                holder.ccRecipients.addView(memberTextView);
            }
            holder.ccRow.setVisibility(View.VISIBLE);
        } else {
            holder.ccRow.setVisibility(View.GONE);
        }

        Member[] bccMembers = msg.getBcc();
        if (bccMembers != null && bccMembers.length > 0) {
            holder.bccRecipients.removeAllViews();
            for (Member member : bccMembers) {
                TextView memberTextView = new MessageListTextView(getActivity());
                setTextViewLongClickHelper(memberTextView, holder, msg);
                setNameAddressFieldStyle(memberTextView);
                memberTextView.setText(getCache().getMemberSpannableString(member, false));
                memberTextView.setMovementMethod(LinkMovementMethod.getInstance());
                holder.bccRecipients.addView(memberTextView);
            }
            holder.bccRow.setVisibility(View.VISIBLE);
        } else {
            holder.bccRow.setVisibility(View.GONE);
        }

        Theme theme = ThemeManager.getCurrentTheme(getActivity());
        holder.recipientDivider.setBackgroundColor(theme.getLightGray4BorderColor());
    }

    /**
     * Switches the row to its expanded form: a configured WebView with the message HTML, the full
     * sender line, the absolute time, the recipients and the avatar. The state is then recorded in
     * the action.
     */
    private void expandBubble(final MixViewHolder holder, final SolnerioMessage m) {
        // Gives the holder its WebView before it is configured, because collapseBubble treats the
        // WebView as possibly null.
        holder.prepareWebView();
        SolnerioUtil.initWebViewForBubble(holder.webview);
        holder.webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A non-null URL is sent to an external ACTION_VIEW activity and returns true, so
                // the WebView never navigates away from the message. A missing handler is only
                // logged and still returns true. A null URL returns false and is left to the
                // WebView.
                boolean result = true;
                LogUtil.d(TAG, " shouldOverrideUrlLoading " + url);
                if (url != null) {
                    try {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        LogUtil.d(TAG, "No activity to handle " + url);
                    }
                } else {
                    result = false;
                }
                return result;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Forces a redraw once the page finishes loading.
                view.invalidate();
            }
        });

        // Adds the pinch, long-click and JavaScript bridge handlers on each expand.
        setWebView(holder, m);

        holder.sender.setText(getCache().getSendToText(m, getMemberMe(), true));
        holder.sender.setMovementMethod(LinkMovementMethod.getInstance());
        holder.avatar.setVisibility(View.VISIBLE);
        holder.time.setText(TextUtil.parseDateTextAbsolute(m.getTime()));
        showRecipients(holder, m);

        holder.btnViewer.setVisibility(View.GONE);

        holder.content.setVisibility(View.GONE);

        setBubbleStyleBySender(holder, m, true);

        // Until the message is fully fetched, only the spinner is shown. No HTML is loaded and the
        // tag is left as it was.
        if (!m.isCompleteFetch()) {
            holder.loadingContent.setVisibility(View.VISIBLE);
            holder.webview.setVisibility(View.GONE);
        } else {
            holder.webview.setVisibility(View.VISIBLE);
            // The tag holds the cache id of the HTML last loaded into this WebView. Loading
            // happens only when the tag is missing or differs, so rebinding the same message does
            // not reload it.
            if (holder.webview.getTag() == null || !getCache().getCacheId(m).equals((String) holder.webview.getTag())) {
                final WebView wv = holder.webview;
                final ProgressBar loading = holder.loadingContent;
                loading.setVisibility(View.VISIBLE);
                // The load runs 500 ms later with the spinner showing. The tag is set right after
                // scheduling, so a second expand within that window does not schedule another
                // load.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.GONE);
                        wv.loadDataWithBaseURL("http://", getCache().getProcessedHtmlCache(m), "text/html", "utf-8",
                                null);
                    }
                }, 500);
            }

            holder.webview.setTag(getCache().getCacheId(m));
        }

        // Recorded so that getView restores this row expanded on its next bind.
        mAction.setExpanding(m, true);
    }

    /**
     * Returns the row to the short form: a non-expanded sender line, a relative time, the trimmed
     * text, and the recipients and WebView hidden. The state is then recorded as collapsed and the
     * side and avatar are restyled.
     */
    private void collapseBubble(MixViewHolder holder, SolnerioMessage msg) {
        holder.sender.setText(getCache().getSendToText(msg, getMemberMe(), false));
        holder.time.setText(TextUtil.parseDateText(msg.getTime()));
        holder.recipientAbstract.setVisibility(View.GONE);
        if (holder.recipientDetails != null) {
            holder.recipientDetails.setVisibility(View.GONE);
        }

        holder.btnViewer.setVisibility(View.GONE);

        if (!msg.isCompleteFetch()) {
            holder.loadingContent.setVisibility(View.VISIBLE);
            holder.content.setVisibility(View.GONE);
        } else {
            holder.loadingContent.setVisibility(View.GONE);
            String content = getCache().getTrimmedText(msg);
            // Matches are highlighted only when keywords exist. The pattern comes from
            // construction, so keywords must already have been non-null then as well.
            if(mAction.getSearchKeywords() != null) {
                SpannableString spannableString = new SpannableString(content);
                highlightText(content,spannableString);
                holder.content.setText(spannableString);
            } else {
                holder.content.setText(content);
            }
            holder.content.setVisibility(View.VISIBLE);
        }
        
        // The WebView exists only after an expand, so a row that was never expanded has none.
        if (holder.webview != null) {
            holder.webview.setVisibility(View.GONE);
        }

        // Own messages hide the avatar when collapsed; setBubbleStyleBySender applies the same
        // rule again below.
        if (msg.isFromMe(getAccount().getEmail())) {
            holder.avatar.setVisibility(View.GONE);
        } else {
            holder.avatar.setVisibility(View.VISIBLE);
        }

        // The flag is cleared before styling. setBubbleStyleBySender takes the expanding argument
        // directly, so the order does not change the result.
        mAction.setExpanding(msg, false);
        setBubbleStyleBySender(holder, msg, false);
    }

    /**
     * Places the bubble and lays out its parts by who sent the message. Own messages go right,
     * with the content aligned to the sender's left edge and the avatar shown only when expanded.
     * Other messages go left, always with an avatar and a fixed content margin. The existing
     * LayoutParams are changed and set back on each view so the layout is recomputed.
     */
    private void setBubbleStyleBySender(MixViewHolder holder, SolnerioMessage msg, boolean expanding) {
        RelativeLayout.LayoutParams avatarParams = (RelativeLayout.LayoutParams) holder.avatar.getLayoutParams();
        RelativeLayout.LayoutParams senderParams = (RelativeLayout.LayoutParams) holder.sender.getLayoutParams();
        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) holder.contentGroup.getLayoutParams();
        RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams) holder.time.getLayoutParams();

        if (msg.isFromMe(getAccount().getEmail())) {
            updateBubbleBackground(holder.bubble, mAction.getMsgBubbleBackground(true), true);
            contentParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.sender);
            holder.contentGroup.setLayoutParams(contentParams);
            if (!expanding) {
                holder.avatar.setVisibility(View.GONE);
                // With no avatar on a collapsed own message, the sender text drops its left
                // margin.
                senderParams.setMargins(0, MessageListConst.SENDER_MARGIN_TOP, MessageListConst.SENDER_MARGIN_RIGHT,
                        MessageListConst.SENDER_MARGIN_BOTTOM);
                holder.sender.setLayoutParams(senderParams);
            } else {
                avatarParams.setMargins(MessageListConst.BUBBLE_AVATAR_MARGIN_LEFT_SELF, 0, 0, 0);
                holder.avatar.setLayoutParams(avatarParams);
                holder.avatar.setVisibility(View.VISIBLE);
                senderParams.setMargins(MessageListConst.SENDER_MARGIN_LEFT, MessageListConst.SENDER_MARGIN_TOP,
                        MessageListConst.SENDER_MARGIN_RIGHT, MessageListConst.SENDER_MARGIN_BOTTOM);
                holder.sender.setLayoutParams(senderParams);
            }

            holder.sender.setVisibility(View.VISIBLE);
            // The time's left margin follows the bubble's side; its top margin is kept as it was.
            timeParams.setMargins(MessageListConst.BUBBLE_PADDING_LEFT, timeParams.topMargin, 0, 0);
            holder.time.setLayoutParams(timeParams);
        } else {
            holder.sender.setVisibility(View.VISIBLE);
            updateBubbleBackground(holder.bubble, mAction.getMsgBubbleBackground(false), false);

			contentParams.leftMargin = MessageListConst.CONTENT_MARGIN_LEFT_OTHER;
			holder.contentGroup.setLayoutParams(contentParams);

            avatarParams.setMargins(MessageListConst.BUBBLE_AVATAR_MARGIN_LEFT_OTHER, 0, 0, 0);
            holder.avatar.setLayoutParams(avatarParams);
            holder.avatar.setVisibility(View.VISIBLE);

            senderParams.setMargins(MessageListConst.SENDER_MARGIN_LEFT, MessageListConst.SENDER_MARGIN_TOP,
                    MessageListConst.SENDER_MARGIN_RIGHT, MessageListConst.SENDER_MARGIN_BOTTOM);
            holder.sender.setLayoutParams(senderParams);

            // For other senders the time starts past the bubble's right margin plus its padding.
            timeParams.setMargins(MessageListConst.BUBBLE_MARGIN_RIGHT + MessageListConst.BUBBLE_PADDING_RIGHT,
                    timeParams.topMargin, 0, 0);
            holder.time.setLayoutParams(timeParams);
        }
    }

    /**
     * Applies the background and anchors the bubble to one side of the parent. The opposite
     * ALIGN_PARENT rule is cleared with a zero verb first; otherwise a recycled row could keep
     * both rules, and RelativeLayout would stretch the bubble across the width. Margins and
     * padding are mirrored between the two sides.
     */
    private void updateBubbleBackground(View view, int bubbleBackground, boolean sentByMe) {
        view.setBackgroundResource(bubbleBackground);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (sentByMe) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(MessageListConst.BUBBLE_MARGIN_LEFT, MessageListConst.BUBBLE_MARGIN_TOP,
                    MessageListConst.BUBBLE_MARGIN_RIGHT, 0);
            view.setPadding(MessageListConst.BUBBLE_PADDING_LEFT, MessageListConst.BUBBLE_PADDING_TOP,
                    MessageListConst.BUBBLE_PADDING_RIGHT, 0);
            view.setLayoutParams(params);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.setMargins(MessageListConst.BUBBLE_MARGIN_RIGHT, MessageListConst.BUBBLE_MARGIN_TOP,
                    MessageListConst.BUBBLE_MARGIN_LEFT, 0);
            view.setPadding(MessageListConst.BUBBLE_PADDING_RIGHT, MessageListConst.BUBBLE_PADDING_TOP,
                    MessageListConst.BUBBLE_PADDING_LEFT, 0);
            view.setLayoutParams(params);
        }
    }

    /**
     * Attaches handlers to the WebView used for the expanded bubble: a pinch opens the full HTML
     * viewer, a long press opens the message actions, and page scripts reach a bridge that holds
     * the processed HTML.
     */
    private void setWebView(final MixViewHolder holder, final SolnerioMessage msg) {
        ((BubbleWebView) holder.webview).setOnPinchListener(new OnPinchListener() {
            @Override
            public void onPinch() {
                mAction.showHtmlViewer(msg);
            }
        });
        
        holder.webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                boolean result = false;
                int delay = 500;
                final WebView wv = (WebView) v;
                // A recognised hit type, anything but UNKNOWN_TYPE, consumes the long press and
                // shows the actions after 1 ms. Otherwise the method returns false so the
                // WebView's own long-press handling still runs, and the actions appear after 500
                // ms.
                WebView.HitTestResult hr = wv.getHitTestResult();
                if (hr != null) {
                    int type = hr.getType();
                    if (type != WebView.HitTestResult.UNKNOWN_TYPE) {
                        result = true;
                        delay = 1;
                    }
                }
                getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The enable flag is read when the delayed task runs, not at the
                            // moment of the press.
                            if(mAction.isEnableLongClickToShowMessageAction()) {
                                mAction.showMessageAction(v, msg, false);
                            }
                        }
                    }, delay);
                return result;
            }
        });

        MailJsBridge mailJsBrige = new MailJsBridge(holder.webview, getCache().getProcessedHtmlCache(msg));
        // Page scripts see the bridge under the name "mail"; it is added again on every expand.
        holder.webview.addJavascriptInterface(mailJsBrige, "mail");
    }

    /**
     * A tap toggles the bubble. Expanding needs non-empty HTML, but the expand analytics event is
     * sent either way.
     */
    private void setBubbleClickEventListener(final MixViewHolder holder, final SolnerioMessage msg) {
        holder.bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAction.isExpanding(msg)) {
                    collapseBubble(holder, msg);
                    GATrackerManager.sendButtonClickEvent(getActivity(),
                            "ConversationView", "collapse_bubble");

                } else {
                    if (!TextUtils.isEmpty(msg.getHtmlContent())) {
                        expandBubble(holder, msg);
                    }
                    GATrackerManager.sendButtonClickEvent(getActivity(),
                            "ConversationView", "expand_bubble");
                }
            }
        });

        holder.bubble.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(mAction.isEnableLongClickToShowMessageAction()) {
                    mAction.showMessageAction(v, msg, false);
                }
                // Always returns true, so a long press on the bubble never also fires its click.
                return true;
            }
        });
    }

    /**
     * Registers a text view as a content view of the message and opens the message actions on long
     * press with isContentView true.
     */
    private void setTextViewLongClickHelper(TextView view, final MixViewHolder holder, final SolnerioMessage msg) {
        // Ids of messages still in the pending-to-send table are negated so they do not share a
        // registry key with a stored message of the same id; pending id 42 becomes -42.
        long messageId = msg.isInPendingToSendTable() ? -msg.getId() : msg.getId();
        mAction.putContentView(messageId, view);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(mAction.isEnableLongClickToShowMessageAction()) {
                    mAction.showMessageAction(v, msg, true);
                }
                // Returns false so the selectable TextView still starts its own long-press
                // selection after the actions are requested.
                return false;
            }
        });
    }

    /**
     * Shows attachments either in a fixed-width multi-column grid, when there are more attachments
     * than columns, or in a single-row container. Both containers are hidden when there are none.
     */
    private void setAttachments(MixViewHolder holder, final SolnerioMessage msg) {
        // Binds the attachment containers before they are read; the else branch still null-checks
        // them.
        holder.bindAttachment();
        if (msg.getAttachments() != null && msg.getAttachments().length > 0) {
            holder.prepareAttachment();

            int columnNum = 0;
            if (((ConvThreadActivity) getActivity()).isPortrait()) {
                columnNum = MessageListConst.MESSAGE_ATTACHMENT_NUM_OF_COLUMN;
            } else {
                columnNum = MessageListConst.MESSAGE_ATTACHMENT_NUM_OF_COLUMN_IN_LANDSCAPE;
            }
            
            if (msg.getAttachments().length > columnNum) {
                // The grid width is the attachment size times the column count, plus one spacing
                // between each pair of columns. With size 100, 3 columns and spacing 8, that is
                // 100*3 + 8*2 = 316 pixels.
                int gridWidth = MessageListConst.MESSAGE_ATTACHMENT_LEN * columnNum + (int) getActivity().getResources().getDimension(R.dimen.attachment_spacing) * (columnNum - 1);
                holder.multiRowAttachmentContainer.setLayoutParams(new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

                final ArrayList<Attachment> attachments = new ArrayList<Attachment>();

                TransparentFileThumbnailAdapter fileThumbnailAdapter = new TransparentFileThumbnailAdapter(getActivity(), attachments,
                        R.layout.bubble_attachment_grid_item, false);
                fileThumbnailAdapter.setAttachmentLength(MessageListConst.MESSAGE_ATTACHMENT_LEN);

                holder.multiRowAttachmentContainer.setNumColumns(columnNum);
                fileThumbnailAdapter.setApplyTheme(R.id.attachment_gridview,
                        ThemeManager.getCurrentTheme(getActivity()).getAttachmentBorderDrawable());
                holder.multiRowAttachmentContainer.setAdapter(fileThumbnailAdapter);
                // The list given to the adapter is filled after the adapter is set, then
                // notifyDataSetChanged tells the grid to redraw.
                attachments.addAll(Arrays.asList(msg.getAttachments()));
                fileThumbnailAdapter.notifyDataSetChanged();

                setAttachmentClickListener(holder, msg, attachments);

                holder.multiRowAttachmentContainer.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        boolean consumed = false;
                        // Long clicking the blank area after the attachment images
                        // forwards the long click to the message's content view
                        if (position >= attachments.size()) {
                            consumed = true;
                            // Uses the same signed id as setTextViewLongClickHelper, so this finds
                            // the view registered for this message during getView.
                            long messageId = msg.isInPendingToSendTable() ? -msg.getId() : msg.getId();
                            mAction.getContentView(messageId).performLongClick();
                        }
                        return consumed;
                    }
                });

                // Bottom padding on the content separates the text from the grid below it.
                holder.content.setPadding(0, 0, 0, MessageListConst.MESSAGE_ATTACHMENT_PADDING);
                holder.singleRowAttachmentContainer.setVisibility(View.GONE);
                holder.multiRowAttachmentContainer.setVisibility(View.VISIBLE);
            } else {
                final ArrayList<Attachment> attachments = new ArrayList<Attachment>();
                attachments.addAll(Arrays.asList(msg.getAttachments()));

                // maxWidth feeds only the debug log below and does not affect the layout.
                int maxWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth() - MessageListConst.MESSAGE_ATTACHMENT_CONTAINER_BOUNDARY_WIDTH;
                DebugLogger.d("set Attachment!!! - isPortrait: " + ((ConvThreadActivity) getActivity()).isPortrait() + ", maxWidth: " + maxWidth);
                holder.singleRowAttachmentContainer.setAttachmentLength(MessageListConst.MESSAGE_ATTACHMENT_LEN);
                holder.singleRowAttachmentContainer.setupAttachmentContainer(attachments, false);
                holder.singleRowAttachmentContainer.setAttachmentListener(new AttachmentContainer.AttachmentListener() {
                    @Override
                    public void onAttachmentClick(Attachment attachment) {
                        // The full attachment list is passed along with the tapped attachment.
                        mAction.onAttachmentClick(msg, attachment, attachments);
                    }
                });

                holder.multiRowAttachmentContainer.setVisibility(View.GONE);
                holder.singleRowAttachmentContainer.setVisibility(View.VISIBLE);
            }
        } else {
            // Either container may be absent here, so each is checked before it is hidden.
            if (holder.singleRowAttachmentContainer != null) {
                holder.singleRowAttachmentContainer.setVisibility(View.GONE);
            }
            if (holder.multiRowAttachmentContainer != null) {
                holder.multiRowAttachmentContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forwards grid item clicks to the action and handles long presses on the grid view itself.
     */
    private void setAttachmentClickListener(MixViewHolder holder, final SolnerioMessage msg,
                                            final ArrayList<Attachment> attachments) {
        holder.multiRowAttachmentContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the attachment count are filler cells of the grid and are
                // ignored.
                if (position < attachments.size()) {
                    Attachment attachment = attachments.get(position);
                    mAction.onAttachmentClick(msg, attachment, attachments);
                }
            }
        });

        holder.multiRowAttachmentContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(mAction.isEnableLongClickToShowMessageAction()) {
                    mAction.showMessageAction(view, msg, false);
                }
                // Returns true, consuming the long press whether or not actions are enabled.
                return true;
            }
        });
    }

    // Online messages and messages with at most one recipient show the full
    // recipient list; others show a one-line summary.
    private void showRecipients(MixViewHolder holder, SolnerioMessage msg) {
        // Recipients are counted across To, Cc and Bcc, skipping null arrays. For example, one To
        // and a null Cc and Bcc gives 1, so the full list is shown; two To and one Cc gives 3, so
        // the summary line is shown unless the message is online.
        int recipientSize = 0;
        Member[] toMembers = msg.getTo();
        if (toMembers != null) {
            recipientSize += toMembers.length;
        }

        Member[] ccMembers = msg.getCc();
        if (ccMembers != null) {
            recipientSize += ccMembers.length;
        }

        Member[] bccMembers = msg.getBcc();
        if (bccMembers != null) {
            recipientSize += bccMembers.length;
        }

        if (mAction.isOnlineMessage(msg) || recipientSize <= 1) {
            showFullRecipients(holder, msg);
        } else {
            showSimplifiedRecipients(holder, msg);
        }
    }

    /**
     * The button is hidden by both expandBubble and collapseBubble, but its click handler is still
     * attached on every bind.
     */
    private void setViewerButton(MixViewHolder holder, final SolnerioMessage msg) {
        holder.btnViewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAction.showHtmlViewer(msg);
            }
        });
    }

    private void setAvatar(ImageView avatar, SolnerioMessage msg) {
        // The avatar bitmap comes from the shared cache and is set on every bind.
        avatar.setImageBitmap(getCache().getAvatarBitmap(msg));
    }

    private void setNameAddressFieldStyle(TextView view) {
        TextUtil.setRobotoLight(view);
        view.setSingleLine(false);
        // The size is given in raw pixels, not scaled units.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, MessageListConst.BUBBLE_NAME_ADDRESS_FIELD_FONT_SIZE);
        view.setTextColor(MessageListConst.BUBBLE_SENDER_TEXT_COLOR);
    }

    /**
     * One member yields just that member's name. Any other count, including zero, goes to
     * Member.getNames with the current user and a limit argument of 2.
     */
    private String getMembersText(List<Member> members) {
        String membersText = "";
        if (members.size() == 1) {
            for (Member member : members) {
                membersText = member.getName();
            }
        } else {
            membersText = Member.getNames(getActivity(), members, getMemberMe(), 2);
        }

        return membersText;
    }

    /**
     * Quotes each keyword so regex metacharacters match literally, joins them with "|", and
     * compiles the result case-insensitively. For example, {"foo", "c++"} becomes \Qfoo\E|\Qc++\E,
     * which matches "FOO" or "c++" as plain text.
     */
    private void initHighLight() {
        highlightColor = getActivity().getResources().getColor(R.color.search_highlight_color);
        String[] keywords = mAction.getSearchKeywords();
        String[] quotedKeywords = new String[keywords.length];
        for (int i = 0; i < keywords.length; i++) {
            quotedKeywords[i] = Pattern.quote(keywords[i]);
        }
        String pattern = TextUtils.join("|",quotedKeywords);
        DebugLogger.e("pattern" + pattern);
        keywordPattern = Pattern.compile(pattern,Pattern.CASE_INSENSITIVE);
    }

    /**
     * Adds one background span per non-overlapping match. The indices come from content, so the
     * spannable must hold the same text, as collapseBubble guarantees by building it from content.
     */
    private void highlightText(String content,Spannable spannable) {
        Matcher matcher = keywordPattern.matcher(content);
        while(matcher.find()) {
            spannable.setSpan(new BackgroundColorSpan(highlightColor),matcher.start(),matcher.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Host-side callbacks. The host keeps the expanded state of each message and a content-view
     * registry keyed by signed message id, supplies the bubble backgrounds and search keywords,
     * and performs the viewer, message-action and attachment actions.
     */
    public interface MixViewAction {
        boolean isExpanding(SolnerioMessage msg);

        void setExpanding(SolnerioMessage msg, boolean expanding);

        boolean isOnlineMessage(SolnerioMessage msg);

        int getMsgBubbleBackground(boolean fromMe);

        void showHtmlViewer(SolnerioMessage msg);

        /**
         * isContentView is true when called from registered text views and false from the bubble,
         * the WebView and the attachment grid.
         */
        void showMessageAction(View view, SolnerioMessage msg, boolean isContentView);

        void onAttachmentClick(SolnerioMessage msg, Attachment attachment, ArrayList<Attachment> attachments);

        boolean isEnableLongClickToShowMessageAction();

        /**
         * Looked up with the signed id used by setTextViewLongClickHelper; the result is used
         * without a null check.
         */
        View getContentView(long messageId);

        void putContentView(long messageId, View contentView);

        /**
         * A null array means there is no search; it is checked both at construction and on every
         * collapsed bind.
         */
        String[] getSearchKeywords();
    }
}

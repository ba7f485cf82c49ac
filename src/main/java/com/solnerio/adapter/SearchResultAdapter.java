/*
 * Turns the rows of a mail search cursor into list rows with sticky headers, one header for each
 * calendar day. For each row, a SearchResult reads the sender, recipients, subject, body excerpt,
 * seen flag, attachments and account from the cursor. bindView then copies those into the view
 * holder that newView built and marks keyword matches with background spans. The keyword and
 * search mode are read from the shared SearchState on every bind and header lookup, so the same
 * adapter follows whatever the state holds at that moment. getPreviewText picks the body excerpt
 * around the matches, and setPreviewRecipientList shortens long recipient lists.
 */
package com.solnerio.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerio.activity.BaseSearchActivity;
import com.solnerio.fragment.search.SearchState;
import com.solnerio.helper.AvatarHelper;
import com.solnerio.model.Member;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.AccountIndicatorUtil;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.TextUtil;
import com.solnerio.widget.ExpandHeightGridView;
import com.wemail.R;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import com.solnerio.constant.AppConst;

public class SearchResultAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    /**
     * When true, each row shows a color bar keyed to the message's account; when false, the bar is
     * GONE.
     */
    private boolean mShowAccountIndicator;
    private Context mContext;
    /**
     * These labels are static but are set from resources in each constructor call, with a trailing
     * space so the names follow the label directly.
     */
    private static String TO_FIELD;
    private static String CC_FIELD;
    private static String BCC_FIELD;
    private static String MORE;
    /**
     * Queried on every bind, header id and header view, so keyword and mode are never cached in
     * the adapter.
     */
    private SearchState mState;
    private OnAttachmentItemClickListener mOnAttachmentItemClickListener;
    private LayoutInflater mInflater;
    private int HIGHLIGHT_COLOR;
    private static final String PREVIEW_TEXT_ELLIPSIZE = "...";
    /**
     * Lower bound on the context characters spread around the matches when the preview shows
     * several snippets.
     */
    private static final int PREVIEW_TEXT_KEYWORD_CONTENT_MINIMUM_LENGTH = 20;
    /**
     * Target preview length in characters, counted on the raw content before newlines are
     * collapsed.
     */
    private static final int PREVIEW_TEXT_LENGTH = 72;
    private static final int RECIPIENT_LIST_MAX_COUNT = 2;
    /**
     * Must equal the ", " that SearchResult joins recipients with, so that split recovers one
     * entry per member.
     */
    private static final String SPLITTER = ", ";

    public SearchResultAdapter(Context context, SearchState state, boolean showActIndicator, OnAttachmentItemClickListener listener) {
        // No cursor yet and flags 0, so the list stays empty until a cursor is supplied through
        // the CursorAdapter swap or change calls.
        super(context, null, 0);
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOnAttachmentItemClickListener = listener;
        mShowAccountIndicator = showActIndicator;
        mState = state;
        Resources res = context.getResources();
        HIGHLIGHT_COLOR = res.getColor(R.color.search_highlight_color);
        TO_FIELD = res.getString(R.string.to_field) + " ";
        CC_FIELD = res.getString(R.string.cc_field) + " ";
        BCC_FIELD = res.getString(R.string.bcc_field) + " ";
        MORE = res.getString(R.string.more);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is the MessageViewHolder that newView attached, so no findViewById runs while
        // binding.
        MessageViewHolder viewHolder = (MessageViewHolder) view.getTag();

        String keyword = mState.getKeyword();
        BaseSearchActivity.SearchMode mode = mState.getSearchMode();
        // Built from the cursor's current row; it also computes the keyword-centered preview.
        SearchResult result = new SearchResult(cursor, keyword);

        // The sender list is parsed here again only to feed the avatar; with no sender, the avatar
        // view is left as it was.
        Member[] fromMembers = Member.deserializeToMemberArray(cursor.getString(cursor.getColumnIndex("send_from")));

        if (fromMembers != null && fromMembers.length > 0) {
            int avatarSize = mContext.getResources().getDimensionPixelSize(R.dimen.search_view_avatar_width);

            int avatarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.search_view_avatar_height);

            // The font size for a generated avatar is the width scaled by a shared ratio.
            AvatarHelper.getInstance().displayAvatar(fromMembers[0],
                    avatarSize, avatarHeight, (int) (avatarSize * AppConst.AVATAR_WIDTH_TO_FONT_SIZE_RATIO), true, viewHolder.senderAvatar);
        }
        viewHolder.senderName.setText(result.senderName);
        viewHolder.senderEmail.setText(result.senderEmail);
        viewHolder.subject.setText(result.subject);
        viewHolder.preview.setText(result.preview);

        TextUtil.setRobotoLight(viewHolder.senderName);
        TextUtil.setRobotoLight(viewHolder.senderEmail);
        TextUtil.setRobotoRegular(viewHolder.subject);
        TextUtil.setRobotoLight(viewHolder.preview);

        // highlightText reads the text back from the view, so each call must come after the
        // matching setText above. Sender name and email are highlighted in every mode, the subject
        // only in ALL, and the preview in ALL and ATTACHMENT.
        highlightText(viewHolder.senderName, keyword);
        highlightText(viewHolder.senderEmail, keyword);
        if (mode.equals(BaseSearchActivity.SearchMode.ALL)) {
            highlightText(viewHolder.preview, keyword);
            highlightText(viewHolder.subject, keyword);
        } else if (mode.equals(BaseSearchActivity.SearchMode.ATTACHMENT)) {
            highlightText(viewHolder.preview, keyword);
        }

        // An empty recipient string hides the row with GONE, so it takes no space; the cc and bcc
        // rows below follow the same rule.
        if (!TextUtils.isEmpty(result.toMembers)) {
            viewHolder.toMembers.setVisibility(View.VISIBLE);
            TextUtil.setRobotoLight(viewHolder.toMembers);
            setPreviewRecipientList(viewHolder.toMembers, TO_FIELD, result.toMembers, keyword);
        } else {
            viewHolder.toMembers.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(result.ccMembers)) {
            viewHolder.ccMembers.setVisibility(View.VISIBLE);
            TextUtil.setRobotoLight(viewHolder.ccMembers);
            setPreviewRecipientList(viewHolder.ccMembers, CC_FIELD, result.ccMembers, keyword);
        } else {
            viewHolder.ccMembers.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(result.bccMembers)) {
            viewHolder.bccMembers.setVisibility(View.VISIBLE);
            TextUtil.setRobotoLight(viewHolder.bccMembers);
            setPreviewRecipientList(viewHolder.bccMembers, BCC_FIELD, result.bccMembers, keyword);
        } else {
            viewHolder.bccMembers.setVisibility(View.GONE);
        }

        Theme currentTheme = ThemeManager.getCurrentTheme(mContext);
        // These typefaces override the ones set before highlighting; unread rows get a bold
        // subject and a regular preview.
        if (result.seen) {
            TextUtil.setRobotoLight(viewHolder.subject);
            TextUtil.setRobotoLight(viewHolder.preview);
        } else {
            TextUtil.setRobotoBold(viewHolder.subject);
            TextUtil.setRobotoRegular(viewHolder.preview);
        }

        // The cast assumes the theme returns a StateListDrawable, which is picked for the seen or
        // unread state.
        StateListDrawable rowDrawable = (StateListDrawable) currentTheme.createThreadRowDrawable(mContext, result.seen);

        // View.setBackground exists only from Jelly Bean on, so older devices use the older
        // setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            viewHolder.root.setBackgroundDrawable(rowDrawable);
        } else {
            viewHolder.root.setBackground(rowDrawable);
        }

        if (mode.equals(BaseSearchActivity.SearchMode.ATTACHMENT)) {

            // In attachment mode the names are shown joined and highlighted, and a thumbnail grid
            // is bound for the same message.
            viewHolder.attachmentName.setText(TextUtils.join(", ", result.attachmentNames));
            TextUtil.setRobotoLight(viewHolder.attachmentName);
            highlightText(viewHolder.attachmentName, keyword);

            viewHolder.attachmentContainer.setVisibility(View.VISIBLE);

            // Safe from null here because the attachment-mode branch of SearchResult always splits
            // a string into the array.
            List<String> fileNames = Arrays.asList(result.attachmentNames);
            FileThumbnailInfoAdapter adapter
                    = new FileThumbnailInfoAdapter(context, result.account,
                    result.uid, result.folder, fileNames, R.layout.bubble_attachment_grid_item);

            // The grid's background follows the row color for the message's seen state.
            int backGroundColor = ThemeManager.getCurrentTheme(mContext).getThreadRowColor(result.seen);

            adapter.setApplyThemeColor(R.id.attachment_gridview, backGroundColor);

            viewHolder.attachmentContainer.setAdapter(adapter);

            // The row position is captured as final so the click handler reports the list row; the
            // grid item's own position is dropped.
            final int listPosition = cursor.getPosition();
            viewHolder.attachmentContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DebugLogger.d("cursor postion = " + listPosition);
                    mOnAttachmentItemClickListener.onItemClick(parent, view, listPosition, id);
                }
            });
            // Keeps the grid from taking focus, because a focusable child inside a ListView row
            // stops the row from receiving item clicks.
            viewHolder.attachmentContainer.setFocusable(false);

        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so rows line up whether or
            // not they have attachments.
            if (result.attachmentNames != null && result.attachmentNames.length > 0) {
                viewHolder.attachmentIndicator.setVisibility(View.VISIBLE);
            } else {
                viewHolder.attachmentIndicator.setVisibility(View.INVISIBLE);
            }
            viewHolder.attachmentName.setVisibility(View.GONE);
            viewHolder.attachmentContainer.setVisibility(View.GONE);
        }

        if (mShowAccountIndicator) {
            viewHolder.accountIndicator.setVisibility(View.VISIBLE);
            viewHolder.accountIndicator.setBackgroundColor(AccountIndicatorUtil.getColor(result.account));
        } else {
            viewHolder.accountIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without attaching, because the list view attaches the row itself.
        View root = mInflater.inflate(R.layout.search_result_message_row, parent, false);

        MessageViewHolder viewHolder = new MessageViewHolder();
        viewHolder.root = (ViewGroup) root.findViewById(R.id.layout_root);
        viewHolder.senderAvatar = (ImageView) root.findViewById(R.id.avatar);
        viewHolder.senderName = (TextView) root.findViewById(R.id.from_name);
        viewHolder.senderEmail = (TextView) root.findViewById(R.id.from_email);
        viewHolder.toMembers = (TextView) root.findViewById(R.id.to_members);
        viewHolder.ccMembers = (TextView) root.findViewById(R.id.cc_members);
        viewHolder.bccMembers = (TextView) root.findViewById(R.id.bcc_members);
        viewHolder.subject = (TextView) root.findViewById(R.id.subject);
        viewHolder.preview = (TextView) root.findViewById(R.id.preview);

        // Theme colors are applied only here, when a row is created; recycled rows keep them and
        // bindView only sets the backgrounds that depend on seen state.
        Theme currentTheme = ThemeManager.getCurrentTheme(context);

        viewHolder.senderName.setTextColor(currentTheme.getHeaderTextColor());
        viewHolder.senderEmail.setTextColor(currentTheme.getHeaderTextColor());
        viewHolder.toMembers.setTextColor(currentTheme.getHeaderTextColor());
        viewHolder.ccMembers.setTextColor(currentTheme.getHeaderTextColor());
        viewHolder.bccMembers.setTextColor(currentTheme.getHeaderTextColor());
        viewHolder.subject.setTextColor(currentTheme.getHeaderTextColor());
        // The preview uses the theme's divider color, which sets it apart from the header-colored
        // text fields.
        viewHolder.preview.setTextColor(currentTheme.getDividerColor());

        viewHolder.attachmentIndicator = (ImageView) root.findViewById(R.id.indicator_attachment);
        viewHolder.attachmentName = (TextView) root.findViewById(R.id.attachment_name);
        viewHolder.attachmentContainer = (ExpandHeightGridView) root.findViewById(R.id.attachment_container);
        viewHolder.accountIndicator = root.findViewById(R.id.account_indicator);

        root.setTag(viewHolder);
        return root;
    }

    /**
     * Caches the child views of one row so bindView can reach them without searching the tree.
     */
    class MessageViewHolder {
        public ViewGroup root;
        public ImageView senderAvatar;
        public TextView senderName;
        public TextView senderEmail;
        public TextView toMembers;
        public TextView ccMembers;
        public TextView bccMembers;
        public TextView subject;
        public TextView preview;
        public ImageView attachmentIndicator;
        public TextView attachmentName;
        public ExpandHeightGridView attachmentContainer;
        public View accountIndicator;
    }

    /**
     * Reads one cursor row into display-ready strings. The empty defaults leave a field blank when
     * the cursor gives nothing for it.
     */
    private class SearchResult {
        public String subject = "";
        public String preview = "";
        public long time;
        public String[] attachmentNames;
        public boolean seen = true;
        public long messageId;
        public String senderName = "";
        public String senderEmail = "";
        public String toMembers = "";
        public String ccMembers = "";
        public String bccMembers = "";
        public String folder = "";
        public long uid;
        public boolean isMessageInSync;
        public String account = "";

        public SearchResult(Cursor cursor, String keyWord) {
            this.uid = cursor.getLong(cursor.getColumnIndex("mail_uid"));
            // Only the first sender is used for the name and email.
            Member[] fromMembers = Member.deserializeToMemberArray(cursor.getString(cursor.getColumnIndex("send_from")));
            if (fromMembers != null && fromMembers.length > 0) {
                this.senderName = fromMembers[0].getName();
                this.senderEmail = fromMembers[0].getEmail();
            }
            Member[] toMembers = Member.deserializeToMemberArray(cursor.getString(cursor.getColumnIndex("send_to")));
            Member[] ccMembers = Member.deserializeToMemberArray(cursor.getString(cursor.getColumnIndex("send_cc")));
            Member[] bccMembers = Member.deserializeToMemberArray(cursor.getString(cursor.getColumnIndex("send_bcc")));

            // Each recipient list is joined with ", ", the same separator setPreviewRecipientList
            // splits on; an empty or missing list stays "".
            if (toMembers != null && toMembers.length > 0)
                this.toMembers = TextUtils.join(", ", toMembers);
            if (ccMembers != null && ccMembers.length > 0)
                this.ccMembers = TextUtils.join(", ", ccMembers);
            if (bccMembers != null && bccMembers.length > 0)
                this.bccMembers = TextUtils.join(", ", bccMembers);

            this.folder = cursor.getString(cursor.getColumnIndex("folder"));
            this.subject = cursor.getString(cursor.getColumnIndex("subject"));
            this.time = cursor.getLong(cursor.getColumnIndex("time"));

            // A null body becomes "" so getPreviewText can measure and cut it without a null
            // check.
            String content = cursor.getString(cursor.getColumnIndex("content"));
            if (content == null)
                content = "";

            this.preview = getPreviewText(content, keyWord);

            // Only a seen value of exactly 1 counts as read; any other value marks the row unread.
            this.seen = cursor.getInt(cursor.getColumnIndex("seen")) == 1 ? true : false;

            // In attachment mode the names come from column index 13, and a status of 0 marks the
            // message as in sync.
            if (mState.getSearchMode().equals(BaseSearchActivity.SearchMode.ATTACHMENT)) {
                this.attachmentNames = cursor.getString(13).split(",");
                this.messageId = cursor.getLong(
                        cursor.getColumnIndex("_id"));
                this.isMessageInSync = cursor.getInt(
                        cursor.getColumnIndex("status"))==0 ? true :false;
            } else {
                // Outside attachment mode, an empty or null file_name gives a null array, which
                // bindView turns into an invisible indicator.
                String attachmentNamesStr = cursor.getString(cursor.getColumnIndex("file_name"));
                if (!TextUtils.isEmpty(attachmentNamesStr)) {
                    this.attachmentNames = attachmentNamesStr.split(",");
                } else {
                    this.attachmentNames = null;
                }
            }

            this.account = cursor.getString(cursor.getColumnIndex("account"));
        }

        /**
         * Replaces the attachment names by splitting data on commas.
         */
        public void setAttachments(String data, String sliceRegex) {
            this.attachmentNames = data.split(",");
        }
    }

    /**
     * Replaces the view's text with a spannable copy that has a background span on each
     * case-insensitive match. For example, "re: a+b" becomes the pattern "re\:|a\+b".
     */
    private void highlightText(TextView textView, String keyword) {

        String searchText = textView.getText().toString();
        // Every non-alphanumeric character except whitespace is escaped. Runs of spaces
        // then become alternation, so "a  b" becomes "a|b", and each word is highlighted on its
        // own.
        String regex = escapeRE(keyword.trim()).replaceAll(" +", "|");

        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(searchText);

        Spannable spannable = new SpannableString(searchText);
        // Matches do not overlap, so each highlighted range is separate.
        while (matcher.find()) {
            spannable.setSpan(new BackgroundColorSpan(HIGHLIGHT_COLOR)
                            , matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            );

        }
        textView.setText(spannable);

    }

    /**
     * Matches every character that is neither alphanumeric nor whitespace, '+' included, so the
     * keyword is matched literally.
     */
    static Pattern escaper = Pattern.compile("([^a-zA-Z0-9\\s])");

    /**
     * For example, "a+b" becomes "a\+b". The replacement "\\\\$1" in source is a literal backslash
     * followed by the captured character.
     */
    public static String escapeRE(String str) {
        return escaper.matcher(str).replaceAll("\\\\$1");
    }

    /**
     * Shows a recipient line such as "To: x, y" with keyword matches highlighted. Lists of up to
     * RECIPIENT_LIST_MAX_COUNT entries are shown whole; longer ones are cut down to a few names
     * plus a count of the rest.
     */
    public void setPreviewRecipientList(TextView textView, String fieldName, String value, String keyword) {

        String regex = escapeRE(keyword.trim()).replaceAll(" +", "|");
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

        String[] valueArray = value.split(SPLITTER);

        if (valueArray != null
                && valueArray.length > RECIPIENT_LIST_MAX_COUNT) {

            // First pass: every recipient that matches is appended, even if that makes more than
            // the maximum count.
            SpannableStringBuilder builder = new SpannableStringBuilder(fieldName);

            List<Integer> addedList = new ArrayList<>();
            for (int i = 0; i < valueArray.length; i++) {
                String v = valueArray[i];
                // The builder length before the append is the entry's offset, so match positions
                // inside v are shifted into builder coordinates.
                int beginIdx = builder.length();

                Matcher matcher = p.matcher(v);
                boolean sampleAdded = false;
                while (matcher.find()) {
                    if (!sampleAdded) {
                        builder.append(v).append(", ");
                        addedList.add(i);
                        sampleAdded = true;
                    }
                    builder
                            .setSpan(new BackgroundColorSpan(HIGHLIGHT_COLOR),
                                    matcher.start() + beginIdx,
                                    matcher.end() + beginIdx,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // Second pass: non-matching recipients are taken in list order until the total reaches
            // the maximum. For example, with five recipients where only the third matches, the
            // result reads "To: third, first" plus " & 3" and the "more" label.
            if (addedList.size() < RECIPIENT_LIST_MAX_COUNT) {
                for (int i = 0; i < valueArray.length; i++) {
                    if (!addedList.contains(i)) {
                        builder.append(valueArray[i]).append(", ");
                        addedList.add(i);
                        if (addedList.size() >= RECIPIENT_LIST_MAX_COUNT) {
                            break;
                        }
                    }
                }
            }

            // remove tailing comma
            if (builder.toString().endsWith(SPLITTER))
                builder.delete(builder.length() - SPLITTER.length(), builder.length());

            // The count covers every recipient that was not appended in either pass.
            int diff = valueArray.length - addedList.size();
            if (diff > 0)
                builder.append(String.format(" & %d %s", diff, MORE));
            textView.setText(builder);
        } else {

            // Short lists keep their original order; match offsets are shifted by the label length
            // because the label comes first in the span text.
            Matcher matcher = p.matcher(value);
            Spannable spannable = new SpannableString(fieldName + value);
            while (matcher.find()) {
                spannable.setSpan(new BackgroundColorSpan(HIGHLIGHT_COLOR)
                        , fieldName.length() + matcher.start()
                        , fieldName.length() + matcher.end()
                        , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

            }
            textView.setText(spannable);
        }
    }

    /**
     * Returns a single-line excerpt of about PREVIEW_TEXT_LENGTH characters. With no keyword it is
     * the start of the body. With matches, it is either one window centered on all of them or a
     * set of snippets joined by "...". With no match, it is the start of the body again.
     */
    public String getPreviewText(String content, String keyword) {
        int previewLen = PREVIEW_TEXT_LENGTH;

        String preview;
        int beginIdx = 0;

        // Here newlines are collapsed after the cut, so the 72 characters are counted on the raw
        // text.
        if (TextUtils.isEmpty(keyword)) {
            int subtextLen = content.length() > previewLen ?
                    previewLen : content.length();
            String subtext = content.substring(beginIdx, subtextLen);
            subtext = subtext.replaceAll("\n+", " ");

            preview = subtext;
            if (content.length() > previewLen) {
                preview = preview + PREVIEW_TEXT_ELLIPSIZE;
            }
        } else {
            // The keyword is trimmed and each run of spaces becomes one alternative, so no empty
            // alternative is left to match at every position.
            String keywordPattern = escapeRE(keyword.trim()).replaceAll(" +", "|");
            Pattern p = Pattern.compile(keywordPattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = p.matcher(content);

            List<Integer> beginIdxList = new ArrayList<>();
            List<Integer> endIdxList = new ArrayList<>();
            // Ends up holding the length of the last match only, and that length stands in for
            // every occurrence below.
            int occurredKeywordLen = 0;
            while (matcher.find()) {
                int matchBeginIdx = matcher.start();
                int matchEndIdx = matcher.end();
                beginIdxList.add(matchBeginIdx);
                endIdxList.add(matchEndIdx);
                occurredKeywordLen = matchEndIdx - matchBeginIdx;
            }

            if (!beginIdxList.isEmpty()) {
                int kwBeginIdx = beginIdxList.get(0);
                int kwEndIdx = endIdxList.get(endIdxList.size() - 1);

                // The span runs from the start of the first match to the end of the last.
                int kwWindowLen = kwEndIdx - kwBeginIdx;
                // keywords in window
                if (kwWindowLen < previewLen) {
                    // The leftover length is split evenly on both sides. For example, with a
                    // 200-character body and one match at 100–105, the offset is 67 and the window
                    // is 67–139, shown as "..." + text + "...".
                    int offset = previewLen - kwWindowLen;
                    beginIdx = kwBeginIdx - offset / 2;
                    if (beginIdx <= 0)
                        beginIdx = 0;

                    int subtextLen = previewLen;
                    int endIdx = beginIdx + subtextLen;
                    if (endIdx > content.length()) {
                        endIdx = content.length();
                    }
                    String subtext = content.substring(beginIdx, endIdx);

                    preview = subtext;
                    if (beginIdx > 0)
                        preview = PREVIEW_TEXT_ELLIPSIZE + preview;
                    if (endIdx < content.length())
                        preview = preview + PREVIEW_TEXT_ELLIPSIZE;
                }
                // only display the keyword part
                else {
                    int occurrenceCount = beginIdxList.size();
                    int keywordContentLen = previewLen > occurredKeywordLen ?
                            previewLen - occurredKeywordLen : 0;


                    // Integer division spreads the remaining length over all occurrences, and the
                    // result is raised to at least 20.
                    int keywordContentAvgLen = keywordContentLen / occurrenceCount;

                    if (keywordContentAvgLen < PREVIEW_TEXT_KEYWORD_CONTENT_MINIMUM_LENGTH) {
                        keywordContentAvgLen = PREVIEW_TEXT_KEYWORD_CONTENT_MINIMUM_LENGTH;
                    }

                    StringBuilder previewBuilder = new StringBuilder();
                    int endIdx = 0;
                    for (int i = 0; i < occurrenceCount; i++) {
                        // Each snippet starts half the context before its match. If that leaves
                        // more than three characters after the previous snippet, "..." marks the
                        // gap; otherwise the snippet continues from the previous end, so no text
                        // repeats.
                        beginIdx = beginIdxList.get(i) - keywordContentAvgLen / 2;

                        if (beginIdx > endIdx + PREVIEW_TEXT_ELLIPSIZE.length()) {
                            previewBuilder.append(PREVIEW_TEXT_ELLIPSIZE);
                        } else {
                            beginIdx = endIdx;
                        }

                        // A snippet that would stop within three characters of the body's end is
                        // stretched to the end, and the loop stops. For example, with matches at
                        // 10–14 and 150–154 in 300 characters, the context is 34, giving text
                        // 0–31, "...", 133–171, "...".
                        endIdx = endIdxList.get(i) + keywordContentAvgLen/2;
                        if (endIdx > content.length() - PREVIEW_TEXT_ELLIPSIZE.length()) {
                            endIdx = content.length();
                        }
                        previewBuilder.append(content.substring(beginIdx, endIdx));

                        if (endIdx == content.length()) {
                            break;
                        }
                    }
                    if (endIdx != content.length()) {
                        previewBuilder.append(PREVIEW_TEXT_ELLIPSIZE);
                    }

                    preview = previewBuilder.toString();
                }
            }
            else {
                DebugLogger.d("cannot find keyword: " + keywordPattern + " in content: " + content);
                // With no match, the body is cut at the preview length and given a trailing
                // ellipsis if it was longer.
                if (!TextUtils.isEmpty(content)
                        && content.length() > previewLen) {
                    preview = content.substring(0, previewLen) + PREVIEW_TEXT_ELLIPSIZE;
                } else {
                    preview = content;
                }
            }
            // Collapsing newlines last means the ellipsis decisions above are based on raw
            // lengths.
            preview = preview.replaceAll("\n+", " ");
        }
        return preview;
    }

    @Deprecated
    private String trimText(String text, int keywordBeginIdx, int keywordEndIdx, int contentLen) {
        String subtext;
        if (keywordEndIdx - keywordBeginIdx < contentLen) {
            int beginIdx = keywordBeginIdx - contentLen / 2;
            if (beginIdx <= 0)
                beginIdx = 0;

            int subtextLen = PREVIEW_TEXT_LENGTH;
            int endIdx = beginIdx + subtextLen;
            if (endIdx > text.length()) {
                endIdx = text.length();
            }
            subtext = text.substring(beginIdx, endIdx);

            if (beginIdx > 0)
                subtext = "..." + subtext;
            if (endIdx < text.length())
                subtext = subtext + "...";
        } else {
            subtext = text;
        }
        return subtext;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_view_header, parent, false);
            Theme theme = ThemeManager.getCurrentTheme(mContext);
            convertView.findViewById(R.id.sticky_header)
                    .setBackgroundColor(theme.getTransparentLightGrayColor());
            holder = new HeaderViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.time);
            holder.textView.setTextColor(theme.getHeaderTextColor());
            TextUtil.setRobotoLight(holder.textView);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        String keyword = mState.getKeyword();
        // getItem moves the adapter's cursor to this position, so the SearchResult reads that row.
        SearchResult result = new SearchResult((Cursor) getItem(position), keyword);
        Date d = new Date(result.time);
        holder.textView.setText(TextUtil.parseDateTextHeader(d));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        String keyword = mState.getKeyword();
        SearchResult result = new SearchResult((Cursor) getItem(position), keyword);
        Date d = new Date(result.time);

        // Calendar.getInstance uses the default time zone, so day boundaries follow the device's
        // zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        int month = calendar.get(Calendar.MONTH);
        // The key is the day in yyyyMMdd form (the month is zero-based, hence the + 1).
        return calendar.get(Calendar.YEAR) * 10000L + (month + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    protected class HeaderViewHolder {
        public TextView textView;
    }

    /**
     * The position passed to onItemClick is the row's cursor position, not the index of the tapped
     * grid item.
     */
    public interface OnAttachmentItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }
}

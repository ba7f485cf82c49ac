/*
 * Memoizes derived display data for message list rows: preview text with the default signature and
 * quoted reply removed, preprocessed HTML, sender and recipient lines, voice clip durations and
 * avatar bitmaps. The text caches are plain HashMaps keyed by getCacheId, which appends "p" while
 * a message is neither in sync nor pending a new uid, so the local and synced forms of one message
 * get separate entries. Avatars live in an LruCache keyed by sender email and sized in bitmap
 * bytes. Strings, colors and avatar sizes come from the statics of MessageListConst, so this class
 * relies on initConst having filled them first.
 */
package com.solnerio.activity.messagelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.solnerio.helper.HtmlContentHelper;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.util.VoiceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import com.solnerio.constant.AppConst;

public class MessageListCache {
    private static final String TAG = "MessageListCache";
    private Context mContext;

    /**
     * Compared with the set of a message's sender and recipients to decide whether the recipients
     * line collapses to the "all" text; the size of mAllMembersWithoutMe decides whether a
     * recipients line appears at all.
     */
    private Set<Member> mAllMembers;
    private Set<Member> mAllMembersWithoutMe;
    private MemberSpanFactory mMemeberSpanFactory;

    /**
     * These maps have no bound or eviction, and only the trimmed text map can be cleared, so they
     * grow with each cache id seen.
     */
    private HashMap<String, String> mProcessedHtmlCache = new HashMap<String, String>();
    private HashMap<String, String> mTrimmedTextCache = new HashMap<String, String>();
    private HashMap<String, Spanned> mSendToTextCache = new HashMap<String, Spanned>();
    private HashMap<String, Integer> mVoiceDurationCache = new HashMap<String, Integer>();

    private LruCache<String, Bitmap> mAvatarCache;

    /**
     * The member sets are stored as given, so later changes the caller makes to them affect the
     * recipients lines built afterwards.
     */
    public MessageListCache(Context context, Set<Member> allMembers, Set<Member> allMembersWithoutMe, MemberSpanFactory memeberSpanFactory) {
        mContext = context;
        mAllMembers = allMembers;
        mAllMembersWithoutMe = allMembersWithoutMe;

        // The avatar cache budget is a tenth of the heap limit, counted in bytes of bitmap data
        // through sizeOf, so a 64 MB limit gives about 6.7 MB of avatars.
        int avatarCacheSize = (int) (Runtime.getRuntime().maxMemory() * 0.1f);
        mAvatarCache = new LruCache<String, Bitmap>(avatarCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Row bytes times height is the pixel memory of the bitmap, e.g. a 96x96 ARGB_8888
                // avatar has 384 row bytes and counts as 36864.
                return value.getRowBytes() * value.getHeight();
            }
        };
        mMemeberSpanFactory = memeberSpanFactory;
    }

    public void clearTrimmedTextCache() {
        mTrimmedTextCache.clear();
    }

    /**
     * A miss asks VoiceUtil for the duration; -1 is returned but never stored, so a failed read is
     * tried again on the next call.
     */
    public int getVoiceDuration(String path) {
        Integer result = mVoiceDurationCache.get(path);
        if (result == null) {
            result = VoiceUtil.getDuration(path);
            if (result != -1) {
                mVoiceDurationCache.put(path, result);
            }
        }
        return result;
    }

    /**
     * Returns null without caching for messages not completely fetched. The plain content is
     * cleaned first; if that yields null or empty text, the HTML body cut at the start of its
     * quoted part is turned into text and cleaned the same way. A null result is stored but reads
     * as a miss, so it is recomputed on every call.
     */
    public String getTrimmedText(SolnerioMessage message) {
        String result = null;
        if (message.isCompleteFetch()) {
            String cacheId = getCacheId(message);
            result = mTrimmedTextCache.get(cacheId);
            if (result == null) {
                String text = removeWeMailSignature(message.getContent());
                result = trimText(text);
                if (TextUtils.isEmpty(result)) {
                    String html = message.getHtmlContent();
                    // An index of -1 means no quote was found and the whole HTML is kept.
                    int index = TextUtil.findQuoteTextBeginPositionInHtml(html);
                    if (index > -1) {
                        html = html.substring(0, index);
                    }
                    result = TextUtil.getStringFromHtml(html);
                    result = trimText(removeWeMailSignature(result));
                }
                mTrimmedTextCache.put(cacheId, result);
            }
        }
        return result;
    }

    /**
     * The cached value is tested with isEmpty, so a message without HTML stores "" and is rebuilt
     * on each call. Inline cid image references are rewritten to local paths from the account,
     * remote folder and uid before the HTML is preprocessed.
     */
    public String getProcessedHtmlCache(SolnerioMessage message) {
        String result = null;
        if (message.isCompleteFetch()) {
            result = mProcessedHtmlCache.get(getCacheId(message));
            if (TextUtils.isEmpty(result)) {
                if (!TextUtils.isEmpty(message.getHtmlContent())) {
                    String html = HtmlContentHelper.replaceAllImageCidToAbsolutePath(message.getAccount(), message.getRemoteFolder(), message.getUid(),
                            message.getHtmlContent());
                    result = HtmlContentHelper.preprocessHTML(mContext, html);
                } else {
                    result = "";
                }
                mProcessedHtmlCache.put(getCacheId(message), result);
            }
        }
        return result;
    }

    public Spanned getSendToText(SolnerioMessage message, Member memberMe, boolean isFrom) {
        Spanned result;
        // Negating the id lets the sender line and the recipients line of one message share the
        // map, e.g. id 42 out of sync gives "42p" for the sender and "-42p" for the recipients.
        // memberMe is not part of the key, so a cached line keeps the names built for the first
        // memberMe passed.
        long messageId = isFrom ? message.getId() : -message.getId();
        String cacheId;
        if (!message.isInSync() && !message.isPendingNewUid()) {
            cacheId = "" + messageId + "p";
        } else {
            cacheId = "" + messageId;
        }
        result = mSendToTextCache.get(cacheId);
        if (result == null) {
            if (isFrom) {
                result = getMemberSpannableString(message.getFrom(), true);
                mSendToTextCache.put(cacheId, result);
            } else {
                result = Html.fromHtml(generateSendToText(message.getFrom(), message.getTo(), message.getCc(), message.getBcc(), memberMe, isFrom));
                mSendToTextCache.put(cacheId, result);
            }
        }
        return result;
    }

    /**
     * Builds HTML with the sender name in its own color. For the recipients line it then appends
     * nothing when there is at most one other member, the "all" text when sender plus to, cc and
     * bcc equal mAllMembers, or a comma list of the other recipients; duplicates across to, cc and
     * bcc collapse in the HashSet and names follow set order, not header order.
     */
    private String generateSendToText(Member from, Member[] to, Member[] cc, Member[] bcc, Member memberMe, boolean isFrom) {
        HashSet<Member> recipients = new HashSet<Member>();
        HashSet<Member> toSet = new HashSet<Member>();
        HashSet<Member> ccSet = new HashSet<Member>();
        HashSet<Member> bccSet = new HashSet<Member>();

        if (to != null)
            toSet.addAll(Arrays.asList(to));
        if (cc != null)
            ccSet.addAll(Arrays.asList(cc));
        if (bcc != null)
            bccSet.addAll(Arrays.asList(bcc));

        recipients.addAll(toSet);
        recipients.addAll(ccSet);
        recipients.addAll(bccSet);
        // The sender is added so the equality test with mAllMembers counts them, and removed again
        // before listing, which also drops a sender who was addressed as a recipient.
        recipients.add(from);

        String html = "";
        String recipientsText = MessageListConst.TO_TEXT + " ";
        ArrayList<String> recipientList = new ArrayList<String>();
        int senderTextColor = SolnerioUtil.getNameHtmlColor(from.getName());
        // toHexString keeps the alpha byte, e.g. an opaque 0xFF3366CC becomes "ff3366cc", eight
        // digits.
        String senderText = "<font color=\"#" + Integer.toHexString(senderTextColor) + "\">" + from.getName(memberMe) + " </font>";
        if (!isFrom) {
            if (mAllMembersWithoutMe.size() <= 1) {
                // only one other member: no recipients line
                html = " ";
            } else if (recipients.equals(mAllMembers)) {
                html = recipientsText + MessageListConst.ALL_TEXT;
            } else {
                recipients.remove(from);
                recipientList.clear();
                for (Member recipient : recipients) {
                    recipientList.add(recipient.getName(memberMe));
                }
                html = recipientsText + TextUtils.join(", ", recipientList);
            }
        } else {
            senderText = "<font color=\"#" + Integer.toHexString(senderTextColor) + "\">" + from.getName(memberMe)
                    + " </font> <font>" + from.getEmail() + "</font>";
        }
        // html stays empty only on the isFrom path, which then returns the sender name with email
        // alone.
        if (!TextUtils.isEmpty(html)) {
            html = senderText + " " + html;
        } else {
            html = senderText;
        }

        return html;
    }

    /**
     * All messages from one address share one bitmap; on a miss it is rendered with the avatar
     * sizes and border from MessageListConst. LruCache rejects null keys and values, so the sender
     * needs an email and the rendered bitmap must not be null.
     */
    public Bitmap getAvatarBitmap(SolnerioMessage message) {
        Bitmap bm = mAvatarCache.get(message.getFrom().getEmail());
        if (bm == null) {
            bm = SolnerioUtil.getAvatarBitmap(mContext, message.getFrom(), MessageListConst.MESSAGE_AVATAR_WIDTH, MessageListConst.MESSAGE_AVATAR_HEIGHT,
                    MessageListConst.MESSAGE_AVATAR_FONT_SIZE, MessageListConst.MESSAGE_AVATAR_BORDER_COLOR, MessageListConst.MESSAGE_AVATAR_BORDER);
            mAvatarCache.put(message.getFrom().getEmail(), bm);
        }
        return bm;
    }

    public SpannableStringBuilder getMemberSpannableString(final Member from, boolean isFrom) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(from.getName()).append(" ").append(from.getEmail());
        int color = isFrom ? SolnerioUtil.getNameColor(from.getName()) : MessageListConst.DEFAULT_RECIPIENTS_COLOR;
        ssb.setSpan(new ForegroundColorSpan(color), 0, from.getName().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(mMemeberSpanFactory.newMemberSpan(from), from.getName().length() + 1, from.getName().length() + from.getEmail().length() + 1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        TextUtil.setCustomFontFamilyForSpannable(ssb, "", TextUtil.getRobotoRegular());
        return ssb;
    }

    private String removeWeMailSignature(String text) {
        if (text != null) {
            // Removes every occurrence of the configured default signature, not only a trailing
            // one.
            return text.replace(MessageListConst.WEMAIL_SIGNATIRE, "");
        }
        return text;
    }

    /**
     * Trims, cuts at the start of quoted text, collapses repeated newlines and trims again, then
     * caps length and then line count, adding "..." once if either cut applied. The dots come
     * after the cap, so were the cap 100, a 250-character text would end up at most 103
     * characters.
     */
    private String trimText(final String text) {
        if (text == null)
            return null;
        String result = null;
        String resultText = text.trim();
        int index = TextUtil.findQuoteTextBeginPosition(resultText);
        // An index outside the text keeps it whole; an index of 0 means the text starts with a
        // quote and leaves "", which makes getTrimmedText fall back to the HTML body.
        if (index < 0 || index >= resultText.length())
            result = resultText;
        else
            result = resultText.substring(0, index);
        result = TextUtil.removeMultipleNewLine(result);
        result = result.trim();

        boolean addExtraDots = false;
        if (result.length() > AppConst.MAX_PREVIEW_TEXT_LENGTH) {
            result = result.substring(0, AppConst.MAX_PREVIEW_TEXT_LENGTH).trim();
            addExtraDots = true;
        }
        if (TextUtil.getLineCount(result) > AppConst.BUBBLE_PREVIEW_TEXT_MAX_LINE) {
            result = TextUtil.getLines(result, AppConst.BUBBLE_PREVIEW_TEXT_MAX_LINE);
            addExtraDots = true;
        }
        if (addExtraDots) {
            result = result + "...";
        }
        return result;
    }

    public String getCacheId(SolnerioMessage message) {
        // Id 42 gives "42p" while the message is local only and "42" once in sync or pending a new
        // uid, so entries under the old key stay in the maps.
        return !message.isInSync() && !message.isPendingNewUid() ? "" + message.getId() + "p" : "" + message.getId();
    }
}

/*
 * Serves as the base for the app's colour themes. Subclasses supply resource ids for primary,
 * secondary and accent colours, the background and the card colour, plus two flags that choose
 * between a background colour and a background drawable. The constructor stores the theme id, then
 * runs the five load methods in a fixed order, which resolve the shared colour resources into int
 * fields. After that, the getters either return those cached colours or return drawable, colour or
 * layout resource ids for the caller to resolve. Many getters only delegate to another getter, so
 * overriding the target changes every alias built on it.
 */
package com.solnerio.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.wemail.R;

public abstract class Theme {

    /**
     * The abstract getters return resource ids, not resolved colours; getPrimaryColorRes and
     * getSecondaryColorRes are read while the base constructor runs.
     */
    public abstract int getPrimaryColorRes();

    public abstract int getSecondaryColorRes();

    public abstract int getBackgroundRes();

    public abstract int getSecondaryBackgroundRes();

    public abstract int getAccentColorRes();

    public abstract int getCardColorRes();

    /**
     * ThemeManager checks hasBackgroundColor first, so when both flags are true the colour wins
     * over the drawable.
     */
    public abstract boolean hasBackgroundDrawable();

    public abstract boolean hasBackgroundColor();

    /**
     * These fields hold resolved colour values set by the load methods. They are not final, so an
     * overridden loader can assign different values.
     */
    protected int actionBarColor;
    protected int backgroundColor;
    public int whiteColor;
    public int headerTextColor;
    public int lightGrayColor;
    public int unseenIndicatorColor;
    public int dividerColor;
    public int drawerBackgroundColor;

    /**
     * Holds one text colour per drawer item state, resolved from a colour state list resource.
     */
    public ColorStateList drawerTextColors;

    public int loadMoreBackgroundColor;
    public int transparentBlackColor;
    public int lightGray4Color;
    public int lineGrayColor;
    protected int chipUnselectedTextColor;
    protected int chipUnselectedBackgroundColor;
    public int whiteAccentColor;
    public int blueColor;
    public int redColor;
    public int messageBubbleColor;
    public int bubbleTextColor;
    public int outsideTimeTextColor;
    public int incomingIndicatorColor;
    public int replyBubbleColor;
    public int replyButtonsBarColor;
    public int transparentLightGrayColor;
    protected int contentBackgroundColor;
    protected int attachmentFileNameTextColor;
    protected int attachmentUserNameTextColor;

    protected int gray4Color;
    protected int gray3Color;

    /**
     * Set once in the constructor; ThemeManager finds themes by this id and uses its numeric range
     * for the dark and locked checks.
     */
    private int themeId;

    public int getThemeId() {
        return themeId;
    }

    /**
     * themeId is stored before the loaders run, so an overriding loader can call getThemeId(). The
     * loaders run inside the base constructor, before any subclass field initialisers, so subclass
     * overrides of the abstract getters and loaders must not depend on subclass fields.
     */
    public Theme(Context context, int themeId) {
        this.themeId = themeId;
        loadPrimaryColors(context);
        loadAccentColors(context);
        loadMessageColors(context);
        loadOverlayColor(context);
        loadAttachmentColors(context);
    }

    public void loadPrimaryColors(Context context) {
        Resources res = context.getResources();
        actionBarColor = res.getColor(getPrimaryColorRes());
        // When this is false, backgroundColor keeps the int default 0, and getBackgroundColor
        // returns 0.
        if (hasBackgroundColor()) {
            backgroundColor = res.getColor(getSecondaryColorRes());
        }
        whiteColor = res.getColor(R.color.white);
        headerTextColor = res.getColor(R.color.header2_text_bold_color);
        unseenIndicatorColor = res.getColor(R.color.unseen_indicator_bg);

        lightGrayColor = res.getColor(R.color.light_gray8);
        // Must follow the lightGrayColor assignment; otherwise dividerColor would copy 0.
        dividerColor = lightGrayColor;
        drawerBackgroundColor = res.getColor(R.color.drawer_background_color);
        drawerTextColors = res.getColorStateList(R.color.drawer_menu_item_text_color);

        loadMoreBackgroundColor = res.getColor(R.color.load_more_view_background);
        transparentBlackColor = res.getColor(R.color.transparent_black2);
        lightGray4Color = res.getColor(R.color.light_gray4);
        lineGrayColor = res.getColor(R.color.goog_line_gray);
        chipUnselectedTextColor = res.getColor(R.color.recipient_chip_unselected_text_color);
        chipUnselectedBackgroundColor = res.getColor(R.color.recipient_chip_unselected_background_color);
    }

    public void loadAccentColors(Context context) {
        Resources res = context.getResources();
        // This is the same white as whiteColor but a separate field, so overriding
        // loadAccentColors changes it without touching whiteColor.
        whiteAccentColor = res.getColor(R.color.white);
        blueColor = res.getColor(R.color.blue);
        redColor = res.getColor(R.color.red);
    }

    public void loadMessageColors(Context context) {
        Resources res = context.getResources();
        messageBubbleColor = res.getColor(R.color.msg_bubble_background);
        bubbleTextColor = res.getColor(R.color.bubble_text_color);
        outsideTimeTextColor = res.getColor(R.color.outside_time_text_color);
        incomingIndicatorColor = res.getColor(R.color.conversation_incoming_indicator_bg_color);
        replyBubbleColor = res.getColor(R.color.conversation_reply_bubble_bg_color);
        replyButtonsBarColor = res.getColor(R.color.conversation_reply_view_buttons_bar_bg_color);
    }

    public void loadOverlayColor(Context context) {
        Resources res = context.getResources();
        // Only one overlay colour is loaded here.
        transparentLightGrayColor = res.getColor(R.color.light_gray2_transparent);
    }

    protected void loadAttachmentColors(Context context) {
        Resources res = context.getResources();
        // The content background is white by default; getMediaBackgroundColor returns this value.
        contentBackgroundColor = res.getColor(R.color.white);
        attachmentFileNameTextColor = res.getColor(R.color.attachment_item_file_name_text_color);
        attachmentUserNameTextColor = res.getColor(R.color.attachment_item_user_name_text_color);
        gray4Color = res.getColor(R.color.gray4);
        gray3Color = res.getColor(R.color.gray3);
    }

    public int getHeaderTextColor() {
        return headerTextColor;
    }

    public int getLightGrayColor() {
        return lightGrayColor;
    }

    public int getUnseenIndicatorColor() {
        return unseenIndicatorColor;
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public int getActionBarColor() {
        return actionBarColor;
    }

    public int getWhiteColor() {
        return whiteColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getDrawerBackgroundColor() {
        return drawerBackgroundColor;
    }

    public ColorStateList getDrawerTextColors() {
        return drawerTextColors;
    }

    /**
     * From here on, getters that do not read a field return raw drawable, colour or layout
     * resource ids, which callers must resolve themselves.
     */
    public int getLeftDrawerSelector() {
        return R.drawable.selector_left_drawer;
    }

    public int getAddAccountIcon() {
        return R.drawable.ic_add_account;
    }

    public int getLightGray4Color() {
        return lightGray4Color;
    }

    /**
     * getLightGray4ColorAlias, getLightGray4BorderColor and getAvatarBorderColor all end at
     * lightGray4Color unless a subclass overrides a step in that chain.
     */
    public int getLightGray4ColorAlias() {
        return getLightGray4Color();
    }

    public int getCardBodySelector() {
        return R.drawable.selector_card_body_bg_with_border_trans;
    }

    public int getCardTopKitkatSelector() {
        return R.drawable.card_kitkat_selector_top_80;
    }

    public int getCardTopSelector() {
        return R.drawable.selector_card_top_bg_with_border_trans;
    }

    public int getCardBottomKitkatSelector() {
        return R.drawable.card_kitkat_selector_bottom_80;
    }

    public int getCardShadowDrawable() {
        return R.drawable.card_shadow_with_rounded_corners_trans;
    }

    public int getCardBackgroundSelector() {
        return R.drawable.selector_card_bg_trans;
    }

    public int getUnreadIndicatorDrawable() {
        return R.drawable.unread_indicator_circle_blue;
    }

    public int getBlueCardDrawable() {
        return R.drawable.card_bg_blue;
    }

    public int getReadRowBackground() {
        return R.drawable.thread_row_bg_read_80;
    }

    public int getRowBackground() {
        return R.drawable.thread_row_bg_80;
    }

    /**
     * The base theme reports not dark. ThemeManager.isCurrentThemeDark and getThemeByDarkMode call
     * this method, while ThemeManager.isDarkTheme decides by theme id instead.
     */
    public boolean isDarkTheme() {
        return false;
    }

    public int getTransparentBlackColor() {
        return transparentBlackColor;
    }

    public int getMessageBubbleColor() {
        return messageBubbleColor;
    }

    public int getBubbleTextColor() {
        return bubbleTextColor;
    }

    public int getOutsideTimeTextColor() {
        return outsideTimeTextColor;
    }

    public int getLightGray4BorderColor() {
        return getLightGray4Color();
    }

    public int getTransparentLightGrayColor() {
        return transparentLightGrayColor;
    }

    public int getSelfComposeBubbleDrawable() {
        return R.drawable.bubble_self_compose_drawable;
    }

    public int getFromSpinnerBackground() {
        return R.drawable.from_custom_spinner_bg;
    }

    public int getFromSpinnerRowBackground() {
        return R.drawable.from_custom_spinner_row_bg;
    }

    public int getSelfBubbleDrawable() {
        return R.drawable.bubble_self;
    }

    public int getOtherBubbleDrawable() {
        return R.drawable.bubble_other;
    }

    public int getReplyButtonsBarColor() {
        return replyButtonsBarColor;
    }

    public int getReplyBubbleColor() {
        return replyBubbleColor;
    }

    public int getGreyVoiceRecordButton() {
        return R.drawable.voice_record_button_grey;
    }

    public int getVoiceRecordButton() {
        return R.drawable.voice_record_button;
    }

    public int getIncomingIndicatorColor() {
        return incomingIndicatorColor;
    }

    public int getAttachmentBorderDrawable() {
        return R.drawable.attachment_border;
    }

    public int getAttachmentGridFrameDrawable() {
        return R.drawable.attachment_grid_item_frame_white;
    }

    /**
     * This returns a colour resource id, unlike the attachment text colour getters, which return
     * resolved values.
     */
    public int getAttachmentDefaultIconBgColor() {
        return R.color.attachment_default_icon_bg;
    }

    public int getAttachmentBottomBackground() {
        return R.drawable.attachment_item_bottom_bg;
    }

    public int getAttachmentFileNameTextColor() {
        return attachmentFileNameTextColor;
    }

    public int getAttachmentUserNameTextColor() {
        return attachmentUserNameTextColor;
    }

    public int getCardBodyKitkatSelector() {
        return R.drawable.card_kitkat_selector_body;
    }

    public int getGray4Color() {
        return gray4Color;
    }

    public int getGray3Color() {
        return gray3Color;
    }

    public int getProfileTopBackground() {
        return R.drawable.profile_top_bg;
    }

    /**
     * Returns a colour resource id, not a colour: seen rows use the seen background and unseen
     * rows the unseen one.
     */
    public int getThreadRowColor(boolean seen) {
        return seen ? R.color.thread_seen_bg_color : R.color.thread_unseen_bg_color;
    }

    public int getSpinnerItemComposeBubbleLayout() {
        return R.layout.spinner_item_compose_bubble;
    }

    public int getContentBackgroundColor() {
        return contentBackgroundColor;
    }

    /**
     * Media backgrounds follow the content background, which is white unless loadAttachmentColors
     * is overridden.
     */
    public int getMediaBackgroundColor() {
        return getContentBackgroundColor();
    }

    public int getAvatarBorderColor() {
        return getLightGray4BorderColor();
    }

    public int getNameTextColor() {
        return getHeaderTextColor();
    }

    /**
     * Delegates to getOutsideTimeTextColor, so both return the same value unless one is
     * overridden.
     */
    public int getTimeTextColor() {
        return getOutsideTimeTextColor();
    }

    /**
     * Returns a color resource id, like getPrimaryColorRes.
     */
    public int getTabBackgroundColorRes() {
        // Tabs take the primary colour unless a subclass overrides this method.
        return getPrimaryColorRes();
    }

    public int getCardBackgroundResource() {
        return getCardBackgroundSelector();
    }

    public int getInfoGroupBackground() {
        return getProfileTopBackground();
    }

    public int getSelfBubbleBackground() {
        return getSelfBubbleDrawable();
    }

    public int getOtherBubbleBackground() {
        return getOtherBubbleDrawable();
    }

    /**
     * Example of the alias chain: a subclass that overrides getReplyBubbleColor also changes
     * getReplyBubbleBgColor and getReplyBubbleBgColorAlias.
     */
    public int getReplyBubbleBgColor() {
        return getReplyBubbleColor();
    }

    public int getReplyBubbleBgColorAlias() {
        return getReplyBubbleBgColor();
    }

    /**
     * The chip colours are protected fields, read from outside only through these two getters.
     */
    public int getChipUnselectedTextColor() {
        return chipUnselectedTextColor;
    }

    public int getChipUnselectedBackgroundColor() {
        return chipUnselectedBackgroundColor;
    }

    /**
     * Each call builds a new StateListDrawable. A state list uses the first entry whose states all
     * match, so pressed is listed before focused, and the empty state set, which matches any
     * state, comes last as the fallback. Example: a row that is both pressed and focused shows
     * light_gray4.
     */
    public Drawable createThreadRowDrawable(Context context, boolean seen) {
        StateListDrawable stateDrawable = new StateListDrawable();
        // The two branches differ only in the focused and default colour; pressed is light_gray4
        // in both.
        if (seen) {
            stateDrawable.addState(new int[]{android.R.attr.state_pressed},
                    context.getResources().getDrawable(R.color.light_gray4));
            stateDrawable.addState(new int[]{android.R.attr.state_focused},
                    context.getResources().getDrawable(R.color.thread_seen_bg_color));
            stateDrawable.addState(new int[]{},
                    context.getResources().getDrawable(R.color.thread_seen_bg_color));
        } else {
            stateDrawable.addState(new int[]{android.R.attr.state_pressed},
                    context.getResources().getDrawable(R.color.light_gray4));
            stateDrawable.addState(new int[]{android.R.attr.state_focused},
                    context.getResources().getDrawable(R.color.thread_unseen_bg_color));
            stateDrawable.addState(new int[]{},
                    context.getResources().getDrawable(R.color.thread_unseen_bg_color));
        }
        return stateDrawable;
    }

}

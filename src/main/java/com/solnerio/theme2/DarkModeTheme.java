/*
 * Defines a dark color scheme on top of Theme. Besides returning fixed resource ids, it overrides
 * the load methods so that they resolve dark-variant colors from the given Context's Resources
 * into fields inherited from Theme. It also builds thread-row drawables in code. The background is
 * a plain color, never an image, and isDarkTheme reports true. CardDarkModeTheme extends this
 * class and replaces only its card and row drawables, so every other override here also applies to
 * that subclass.
 */
package com.solnerio.theme2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.solnerio.theme.Theme;
import com.wemail.R;

public class DarkModeTheme extends Theme {

    public DarkModeTheme(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    @Override
    public int getAccentColorRes() {
        return R.string.theme_dark_mode;
    }

    @Override
    public int getCardColorRes() {
        return R.drawable.theme_dark_mode_thumbnail;
    }


    /**
     * This theme has no image background. getBackgroundRes returns 0, and the color comes from
     * getSecondaryColorRes instead.
     */
    @Override
    public boolean hasBackgroundDrawable() {
        return false;
    }

    @Override
    public boolean hasBackgroundColor() {
        return true;
    }

    @Override
    public int getPrimaryColorRes() {
        return R.color.action_bar_bg_color_dark;
    }

    @Override
    public int getSecondaryColorRes() {
        return R.color.default_dark_theme_background_color;
    }

    @Override
    public int getBackgroundRes() {
        return 0;
    }

    @Override
    public int getSecondaryBackgroundRes() {
        return R.drawable.shadow_button_bg_dark_mode;
    }

    /**
     * Resolves each color resource once and caches the result in an inherited field: an int for
     * most fields, a ColorStateList for drawerTextColors. Every call overwrites the previous
     * values. Resources.getColor throws Resources.NotFoundException for an id it cannot find, so
     * every id used here must exist.
     */
    @Override
    public void loadPrimaryColors(Context context) {
        Resources res = context.getResources();
        actionBarColor = res.getColor(getPrimaryColorRes());
        // The secondary color is read only when hasBackgroundColor is true. That guard keeps
        // getSecondaryColorRes from being resolved in a theme whose value is 0, which getColor
        // would reject.
        if (hasBackgroundColor()) {
            backgroundColor = res.getColor(getSecondaryColorRes());
        }
        lightGrayColor = res.getColor(R.color.secondary_text_color_dark);
        headerTextColor = res.getColor(R.color.header2_text_bold_dark_color);
        unseenIndicatorColor = res.getColor(R.color.unseen_indicator_bg);
        lightGrayColor = res.getColor(R.color.secondary_text_color_dark);
        // Reuses the value resolved above, so this line must stay after the lightGrayColor
        // assignment. Placed earlier, it would copy the field's old value.
        dividerColor = lightGrayColor;
        drawerBackgroundColor = res.getColor(R.color.drawer_background_color_dark_theme);
        // Loaded as a ColorStateList rather than a single int, so the drawer text color can differ
        // by view state.
        drawerTextColors = res.getColorStateList(R.color.drawer_menu_item_text_color_dark);
        loadMoreBackgroundColor = res.getColor(R.color.load_more_view_background_dark);
        transparentBlackColor = res.getColor(R.color.transparent_gray);
        lightGray4Color = res.getColor(R.color.divider_dark_dark);
        lineGrayColor = res.getColor(R.color.divider_dark_light);
        chipUnselectedTextColor = res.getColor(R.color.recipient_chip_unselected_text_color_dark);
        chipUnselectedBackgroundColor = res.getColor(R.color.recipient_chip_unselected_background_color_dark);
    }

    /**
     * Fills the conversation color fields with their dark variants: bubble background and text,
     * time text, incoming indicator, reply bubble and reply buttons bar.
     */
    @Override
    public void loadMessageColors(Context context) {
        Resources res = context.getResources();
        messageBubbleColor = res.getColor(R.color.msg_bubble_background_dark);
        bubbleTextColor = res.getColor(R.color.msg_bubble_foreground_dark);
        outsideTimeTextColor =
                res.getColor(R.color.time_text_color_dark);
        incomingIndicatorColor =
                res.getColor(R.color.conversation_incoming_indicator_bg_color_dark);
        replyBubbleColor =
                res.getColor(R.color.conversation_reply_bubble_bg_color_dark);
        replyButtonsBarColor =
                res.getColor(R.color.conversation_reply_view_buttons_bar_bg_color_dark);
    }


    /**
     * contentBackgroundColor resolves the same resource that getSecondaryColorRes returns, so it
     * matches backgroundColor from loadPrimaryColors. Change both together.
     */
    @Override
    protected void loadAttachmentColors(Context context) {
        Resources res = context.getResources();
        contentBackgroundColor = res.getColor(R.color.default_dark_theme_background_color);
        attachmentFileNameTextColor = res.getColor(R.color.attachment_item_file_name_text_color_dark);
        attachmentUserNameTextColor = res.getColor(R.color.attachment_item_user_name_text_color_dark);
        gray4Color = res.getColor(R.color.card_like_ui_foreground_dark);
        gray3Color = res.getColor(R.color.secondary_text_color_dark);
    }

    @Override
    public void loadOverlayColor(Context context) {
        Resources res = context.getResources();
        transparentLightGrayColor = res.getColor(R.color.search_result_sticky_header_bg_color_dark);
    }


    @Override
    public int getLeftDrawerSelector() {
        return R.drawable.selector_left_drawer_dark;
    }

    @Override
    public int getAddAccountIcon() {
        return R.drawable.ic_add_account_dark;
    }

    @Override
    public int getSelfComposeBubbleDrawable() {
        return R.drawable.bubble_self_compose_drawable_dark;
    }

    @Override
    public int getFromSpinnerBackground() {
        return R.drawable.from_custom_spinner_dark_bg;
    }

    @Override
    public int getFromSpinnerRowBackground() {
        return R.drawable.from_custom_spinner_row_dark_bg;
    }

    /**
     * getCardTopKitkatSelector, getCardBottomKitkatSelector, getReadRowBackground and
     * getRowBackground return ids ending in _80. CardDarkModeTheme replaces each of them with the
     * id that lacks that suffix.
     */
    @Override
    public int getCardTopKitkatSelector() {
        return R.drawable.card_kitkat_selector_top_dark_80;
    }

    @Override
    public int getCardBottomKitkatSelector() {
        return R.drawable.card_kitkat_selector_bottom_dark_80;
    }

    @Override
    public int getUnreadIndicatorDrawable() {
        return R.drawable.unread_indicator_circle_blue_dark;
    }

    @Override
    public int getBlueCardDrawable() {
        return R.drawable.card_bg_dark_blue;
    }

    @Override
    public int getReadRowBackground() {
        return R.drawable.thread_row_bg_read_dark_80;
    }

    @Override
    public int getRowBackground() {
        return R.drawable.thread_row_bg_dark_80;
    }

    @Override
    public int getSelfBubbleDrawable() {
        return R.drawable.bubble_self_dark;
    }

    @Override
    public int getOtherBubbleDrawable() {
        return R.drawable.bubble_other_dark;
    }

    @Override
    public int getGreyVoiceRecordButton() {
        return R.drawable.voice_record_button_dark;
    }

    @Override
    public int getVoiceRecordButton() {
        return R.drawable.voice_record_button_indicator_dark;
    }

    @Override
    public int getAttachmentBorderDrawable() {
        return R.drawable.attachment_border_dark;
    }

    @Override
    public int getAttachmentGridFrameDrawable() {
        return R.drawable.attachment_grid_item_frame_black;
    }

    @Override
    public int getAttachmentDefaultIconBgColor() {
        return R.color.attachment_default_icon_bg_dark;
    }

    @Override
    public int getAttachmentBottomBackground() {
        return R.drawable.attachment_item_bottom_bg_dark;
    }

    @Override
    public int getCardBodyKitkatSelector() {
        return R.drawable.card_kitkat_selector_body_dark;
    }

    @Override
    public int getProfileTopBackground() {
        return R.drawable.profile_top_bg_dark;
    }

    /**
     * Returns a color resource id, not a resolved color, choosing the read or unread dark variant.
     * createThreadRowDrawable uses the same two ids for its focused and default entries.
     */
    @Override
    public int getThreadRowColor(boolean isRead) {
        return isRead ? R.color.search_result_item_read_dark : R.color.search_result_item_unread_dark;
    }

    @Override
    public int getSpinnerItemComposeBubbleLayout() {
        return R.layout.spinner_item_compose_bubble_dark;
    }


    /**
     * Builds a fresh StateListDrawable on each call. A StateListDrawable uses the first entry
     * whose state set matches, so entries run from the specific states down to the empty
     * catch-all. For example, a read row that is both pressed and focused matches the pressed
     * entry first and shows gray4.
     */
    @Override
    public Drawable createThreadRowDrawable(Context context, boolean isRead) {
        StateListDrawable drawable;

        drawable = new StateListDrawable();

        if (isRead) {
            // getDrawable on a color resource yields a drawable filled with that color.
            drawable.addState(
                    new int[]{
                            android.R.attr.state_pressed
                    },
                    context.getResources().getDrawable(R.color.gray4));
            drawable.addState(new int[]{
                            android.R.attr.state_focused
                    },
                    context.getResources().getDrawable(R.color.search_result_item_read_dark));
            // An empty state set matches every state, so it must be added last. Added first, it
            // would hide the pressed and focused entries.
            drawable.addState(new int[]{},
                    context.getResources().getDrawable(R.color.search_result_item_read_dark));
        } else {
            // Same order as the read branch. Only the focused and default entries switch to the
            // unread color, while pressed stays gray4.
            drawable.addState(
                    new int[]{
                            android.R.attr.state_pressed
                    },
                    context.getResources().getDrawable(R.color.gray4));
            drawable.addState(new int[]{
                            android.R.attr.state_focused
                    },
                    context.getResources().getDrawable(R.color.search_result_item_unread_dark));
            drawable.addState(new int[]{},
                    context.getResources().getDrawable(R.color.search_result_item_unread_dark));
        }
        return drawable;

    }
}

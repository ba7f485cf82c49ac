/*
 * Holds process-wide display values for message bubbles: colors, strings, paddings, margins,
 * avatar sizes and attachment grid sizes. Most fields are non-final statics that stay at Java
 * defaults, zero or null, until initConst reads them from an Activity's resources, window display
 * and theme, so initConst has to run before readers such as MessageListCache use them. Each call
 * overwrites the values, and attachment cell sizes and column counts are derived from the display
 * size minus the bubble's margins and paddings.
 */
package com.solnerio.activity.messagelist;

import android.app.Activity;
import android.content.res.Resources;

import com.solnerio.activity.BaseActivity;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.DebugLogger;
import com.wemail.R;

public class MessageListConst {

    /**
     * Both column counts divide in initConst's integer arithmetic, so they must stay above zero.
     */
    public static int MESSAGE_ATTACHMENT_NUM_OF_COLUMN = 3;
    public static int COMPOSE_MESSAGE_ATTACHMENT_NUM_OF_COLUMN = 2;
    public static int BLUE;
    public static int RED;
    public static int GRAY;
    public static int WHITE;
    public static int MESSAGE_ATTACHMENT_PADDING;
    public static String TO_TEXT;
    public static String ALL_TEXT;
    /**
     * The default signature text that MessageListCache strips from every preview.
     */
    public static String WEMAIL_SIGNATIRE;

    /**
     * The opening quote marker is read from resources, while the closing tags are fixed literals.
     */
    public static String QUOTE_BEGIN;
    public static final String QUOTE_END = "</div>";
    public static final String BLOCKQUOTE_BEGIN = "<blockquote class=\"quote\" style=\"margin:0 0 0 .8ex;border-left:1px #ccc solid;padding-left:1ex\">";
    public static final String BLOCKQUOTE_END = "</blockquote>";

    public static final String HEADER_SEPARATOR = "<br type='attribution'>";
    /**
     * Precomputed length of the separator literal, 23 characters.
     */
    public static final int HEADER_SEPARATOR_LENGTH = HEADER_SEPARATOR.length();
    /**
     * Foreground color int used by getMemberSpannableString for members shown as recipients rather
     * than senders.
     */
    public static final int DEFAULT_RECIPIENTS_COLOR = -16350730;
    public static final int DEFAULT_RECIPIENTS_COUNT = 1;

    public static int FOOTER_PADDING;
    public static int FOOTER_PADDING_WITH_RECORDING_PANEL;

    public static int MESSAGE_ATTACHMENT_CONTAINER_MAX_WIDTH;
    public static int MESSAGE_ATTACHMENT_CONTAINER_MAX_WIDTH_IN_LANDSCAPE;
    public static int MESSAGE_ATTACHMENT_CONTAINER_BOUNDARY_WIDTH;
    public static int MESSAGE_ATTACHMENT_LEN;
    public static int MESSAGE_ATTACHMENT_NUM_OF_COLUMN_IN_LANDSCAPE;
    public static int COMPOSE_MESSAGE_ATTACHMENT_LEN;
    public static int COMPOSE_MESSAGE_ATTACHMENT_NUM_OF_COLUMN_IN_LANDSCAPE;
    public static int ATTACHMENT_SPACING;

    public static int BUBBLE_NAME_ADDRESS_FIELD_FONT_SIZE;
    public static int BUBBLE_SENDER_TEXT_COLOR;
    public static int TEXT_COLOR_WHITE;
    public static int TEXT_COLOR_GREY;
    public static int TEXT_COLOR_GREY_DARK;
    public static int TEXT_COLOR_BLUE;

    public static int BUBBLE_PADDING_LEFT;
    public static int BUBBLE_PADDING_RIGHT;
    public static int BUBBLE_PADDING_TOP;
    public static int BUBBLE_PADDING_BOTTOM;

    public static int CONTENT_MARGIN_LEFT_OTHER;
    public static int BUBBLE_AVATAR_MARGIN_LEFT_OTHER;
    public static int BUBBLE_AVATAR_MARGIN_LEFT_SELF;

    public static int SENDER_MARGIN_LEFT;
    public static int SENDER_MARGIN_RIGHT;
    public static int SENDER_MARGIN_TOP;
    public static int SENDER_MARGIN_BOTTOM;

    public static int VOICE_BUBBLE_PADDING_LEFT;
    public static int VOICE_BUBBLE_PADDING_RIGHT;
    public static int VOICE_BUBBLE_PADDING_BOTTOM;
    public static int VOICE_BUBBLE_PADDING_TOP;

    public static int VOICE_BUBBLE_PADDING_LEFT_SELF;
    public static int VOICE_BUBBLE_PADDING_RIGHT_SELF;
    public static int VOICE_BUBBLE_PADDING_BOTTOM_SELF;
    public static int VOICE_BUBBLE_PADDING_TOP_SELF;

    public static int VOICE_BLUE;
    public static int VOICE_RED;
    public static int VOICE_GREY;

    public static int VOICE_BUBBLE_MARGIN_RIGHT;
    public static int VOICE_BUBBLE_MARGIN_LEFT;
    public static int VOICE_BUBBLE_MARGIN_TOP;

    public static int BUBBLE_MARGIN_RIGHT;
    public static int BUBBLE_MARGIN_LEFT;
    public static int BUBBLE_MARGIN_TOP;

    public static int MESSAGE_AVATAR_WIDTH;
    public static int MESSAGE_AVATAR_HEIGHT;
    public static int MESSAGE_AVATAR_BORDER;
    public static int MESSAGE_AVATAR_BORDER_COLOR;
    public static int MESSAGE_AVATAR_FONT_SIZE;
    public static int MESSAGE_ATTACHMENT_GRIDVIEW_MARGIN_RIGHT;

    /**
     * Assignment order matters: bubble margins, paddings and the grid margin must be set before
     * the container widths, the boundary width and spacing before the attachment lengths, and each
     * length before its landscape column count, or the formulas read zeros or values from an
     * earlier call.
     */
    public static void initConst(final Activity activity) {
        Resources res = activity.getResources();
        WEMAIL_SIGNATIRE = res.getString(R.string.default_signature);
        QUOTE_BEGIN = res.getString(R.string.quote_begin);
        FOOTER_PADDING = res.getDimensionPixelSize(R.dimen.footer_padding);
        // Set to zero directly rather than read from resources.
        FOOTER_PADDING_WITH_RECORDING_PANEL = 0;
        WHITE = res.getColor(R.color.white);
        BLUE = res.getColor(R.color.blue);
        RED = res.getColor(R.color.red);
        GRAY = res.getColor(R.color.light_gray1);

        MESSAGE_ATTACHMENT_PADDING = res.getDimensionPixelSize(R.dimen.message_attachment_padding);

        TO_TEXT = res.getString(R.string.to);
        ALL_TEXT = res.getString(R.string.all);

        TEXT_COLOR_WHITE = res.getColor(R.color.white);
        TEXT_COLOR_GREY = res.getColor(R.color.compose_bubble_line_separator_color);
        TEXT_COLOR_GREY_DARK = res.getColor(R.color.compose_bubble_more_less_text_color);
        TEXT_COLOR_BLUE = res.getColor(R.color.unseen_indicator_bg);

        BUBBLE_PADDING_LEFT = res.getDimensionPixelSize(R.dimen.bubble_padding_left);
        BUBBLE_PADDING_RIGHT = res.getDimensionPixelSize(R.dimen.bubble_padding_right);
        BUBBLE_PADDING_TOP = res.getDimensionPixelSize(R.dimen.bubble_padding_top);
        BUBBLE_PADDING_BOTTOM = res.getDimensionPixelSize(R.dimen.bubble_padding_bottom);
        CONTENT_MARGIN_LEFT_OTHER = res.getDimensionPixelSize(R.dimen.bubble_other_content_group_left_margin);
        BUBBLE_AVATAR_MARGIN_LEFT_OTHER = res.getDimensionPixelSize(R.dimen.bubble_avatar_margin_left_other);
        BUBBLE_AVATAR_MARGIN_LEFT_SELF = res.getDimensionPixelSize(R.dimen.bubble_avatar_margin_left_self);

        SENDER_MARGIN_LEFT = res.getDimensionPixelSize(R.dimen.sender_margin_left);
        SENDER_MARGIN_RIGHT = res.getDimensionPixelSize(R.dimen.sender_margin_right);
        SENDER_MARGIN_TOP = res.getDimensionPixelSize(R.dimen.sender_margin_top);
        SENDER_MARGIN_BOTTOM = res.getDimensionPixelSize(R.dimen.sender_margin_bottom);

        VOICE_BUBBLE_PADDING_LEFT = res.getDimensionPixelSize(R.dimen.voice_bubble_padding_left);
        VOICE_BUBBLE_PADDING_RIGHT = res.getDimensionPixelSize(R.dimen.voice_bubble_padding_right);
        VOICE_BUBBLE_PADDING_BOTTOM = res.getDimensionPixelSize(R.dimen.voice_bubble_padding_bottom);
        VOICE_BUBBLE_PADDING_TOP = res.getDimensionPixelSize(R.dimen.voice_bubble_padding_top);

        VOICE_BUBBLE_PADDING_LEFT_SELF = res.getDimensionPixelSize(R.dimen.voice_bubble_padding_left_self);
        VOICE_BUBBLE_PADDING_RIGHT_SELF = res.getDimensionPixelSize(R.dimen.voice_bubble_padding_right_self);
        VOICE_BUBBLE_PADDING_BOTTOM_SELF = res.getDimensionPixelSize(R.dimen.voice_bubble_padding_bottom_self);
        VOICE_BUBBLE_PADDING_TOP_SELF = res.getDimensionPixelSize(R.dimen.voice_bubble_padding_top_self);

        VOICE_BUBBLE_MARGIN_LEFT = res.getDimensionPixelSize(R.dimen.voice_bubble_margin_left);
        VOICE_BUBBLE_MARGIN_RIGHT = res.getDimensionPixelSize(R.dimen.voice_bubble_margin_right);
        VOICE_BUBBLE_MARGIN_TOP = res.getDimensionPixelSize(R.dimen.voice_bubble_margin_top);

        BUBBLE_MARGIN_LEFT = res.getDimensionPixelSize(R.dimen.bubble_margin_left);
        BUBBLE_MARGIN_RIGHT = res.getDimensionPixelSize(R.dimen.bubble_margin_right);
        BUBBLE_MARGIN_TOP = res.getDimensionPixelSize(R.dimen.bubble_margin_top);

        MESSAGE_AVATAR_WIDTH = res.getDimensionPixelSize(R.dimen.message_avatar_width);
        MESSAGE_AVATAR_HEIGHT = res.getDimensionPixelSize(R.dimen.message_avatar_height);
        MESSAGE_AVATAR_BORDER = res.getDimensionPixelSize(R.dimen.message_avatar_border);
        // Half the avatar width, truncated, e.g. a width of 75 px gives a font size of 37.
        MESSAGE_AVATAR_FONT_SIZE = (int) (MESSAGE_AVATAR_WIDTH * 0.5);
        MESSAGE_ATTACHMENT_GRIDVIEW_MARGIN_RIGHT = res.getDimensionPixelSize(R.dimen.bubble_attachment_margin_right);

        // Display width minus both bubble margins, both paddings, twice the side padding and the
        // grid right margin, e.g. 1080 minus 16+16+24+24+8+8+8 gives 976. The landscape variant
        // repeats this with the display height.
        MESSAGE_ATTACHMENT_CONTAINER_MAX_WIDTH = activity.getWindowManager().getDefaultDisplay().getWidth() - MessageListConst.BUBBLE_MARGIN_LEFT
                - MessageListConst.BUBBLE_MARGIN_RIGHT - MessageListConst.BUBBLE_PADDING_LEFT - MessageListConst.BUBBLE_PADDING_RIGHT
                - res.getDimensionPixelSize(R.dimen.message_padding_side) * 2 - MESSAGE_ATTACHMENT_GRIDVIEW_MARGIN_RIGHT;
        MESSAGE_ATTACHMENT_CONTAINER_MAX_WIDTH_IN_LANDSCAPE = activity.getWindowManager().getDefaultDisplay().getHeight() - MessageListConst.BUBBLE_MARGIN_LEFT
                - MessageListConst.BUBBLE_MARGIN_RIGHT - MessageListConst.BUBBLE_PADDING_LEFT - MessageListConst.BUBBLE_PADDING_RIGHT
                - res.getDimensionPixelSize(R.dimen.message_padding_side) * 2 - MESSAGE_ATTACHMENT_GRIDVIEW_MARGIN_RIGHT;
        // The same total that the two widths subtract, so each max width equals the matching
        // display side minus this value.
        MESSAGE_ATTACHMENT_CONTAINER_BOUNDARY_WIDTH = MessageListConst.BUBBLE_MARGIN_LEFT + MessageListConst.BUBBLE_MARGIN_RIGHT
                + MessageListConst.BUBBLE_PADDING_LEFT + MessageListConst.BUBBLE_PADDING_RIGHT + res.getDimensionPixelSize(R.dimen.message_padding_side) * 2
                + MESSAGE_ATTACHMENT_GRIDVIEW_MARGIN_RIGHT;
        ATTACHMENT_SPACING = res.getDimensionPixelSize(R.dimen.attachment_spacing);

        // Activities that are not a BaseActivity are treated as portrait.
        boolean isInPortrait = true;
        if (activity instanceof BaseActivity) {
            isInPortrait = ((BaseActivity) activity).isPortrait();
        }
        // Picks the portrait width (display width in portrait, height otherwise), adds back two
        // spacings for the outer edges, divides among the columns and removes each cell's own
        // spacing, e.g. (1080 − 104 + 8) / 3 − 8 = 320.
        MESSAGE_ATTACHMENT_LEN = ((isInPortrait ? activity.getWindowManager().getDefaultDisplay().getWidth() : activity.getWindowManager().getDefaultDisplay()
                .getHeight())
                - MessageListConst.MESSAGE_ATTACHMENT_CONTAINER_BOUNDARY_WIDTH + MessageListConst.ATTACHMENT_SPACING * 2)
                / MESSAGE_ATTACHMENT_NUM_OF_COLUMN - MessageListConst.ATTACHMENT_SPACING * 2;
        // Uses the other display side and divides by the full cell width, flooring the result,
        // e.g. (1920 − 104 + 8) / (320 + 8) = 5.
        MESSAGE_ATTACHMENT_NUM_OF_COLUMN_IN_LANDSCAPE = ((isInPortrait ? activity.getWindowManager().getDefaultDisplay().getHeight() : activity
                .getWindowManager().getDefaultDisplay().getWidth())
                - MessageListConst.MESSAGE_ATTACHMENT_CONTAINER_BOUNDARY_WIDTH + ATTACHMENT_SPACING * 2)
                / (MESSAGE_ATTACHMENT_LEN + ATTACHMENT_SPACING * 2);
        // Same formula with the compose column count, e.g. (1080 − 104 + 8) / 2 − 8 = 484.
        COMPOSE_MESSAGE_ATTACHMENT_LEN = ((isInPortrait ? activity.getWindowManager().getDefaultDisplay().getWidth() : activity.getWindowManager()
                .getDefaultDisplay().getHeight())
                - MessageListConst.MESSAGE_ATTACHMENT_CONTAINER_BOUNDARY_WIDTH + MessageListConst.ATTACHMENT_SPACING * 2)
                / COMPOSE_MESSAGE_ATTACHMENT_NUM_OF_COLUMN - MessageListConst.ATTACHMENT_SPACING * 2;
        // e.g. (1920 − 104 + 8) / (484 + 8) floors to 3.
        COMPOSE_MESSAGE_ATTACHMENT_NUM_OF_COLUMN_IN_LANDSCAPE = ((isInPortrait ? activity.getWindowManager().getDefaultDisplay().getHeight() : activity
                .getWindowManager().getDefaultDisplay().getWidth())
                - MessageListConst.MESSAGE_ATTACHMENT_CONTAINER_BOUNDARY_WIDTH + ATTACHMENT_SPACING * 2)
                / (COMPOSE_MESSAGE_ATTACHMENT_LEN + ATTACHMENT_SPACING * 2);
        DebugLogger.d("result!!! - MESSAGE_ATTACHMENT_NUM_OF_COLUMN_IN_LANDSCAPE: " + MESSAGE_ATTACHMENT_NUM_OF_COLUMN_IN_LANDSCAPE
                + ", COMPOSE_MESSAGE_ATTACHMENT_NUM_OF_COLUMN_IN_LANDSCAPE: " + COMPOSE_MESSAGE_ATTACHMENT_NUM_OF_COLUMN_IN_LANDSCAPE);
        // Taken from the current theme rather than from resources, so it follows whichever theme
        // is active when initConst runs.
        MESSAGE_AVATAR_BORDER_COLOR = ThemeManager.getCurrentTheme(activity).getAvatarBorderColor();

        BUBBLE_NAME_ADDRESS_FIELD_FONT_SIZE = res.getDimensionPixelSize(R.dimen.bubble_name_address_field_font_size);
        BUBBLE_SENDER_TEXT_COLOR = res.getColor(R.color.bubble_sender_text_color);

        // voice bubble colors
        VOICE_BLUE = res.getColor(R.color.action_bar_bg_color);
        VOICE_RED = res.getColor(R.color.red);
        VOICE_GREY = res.getColor(R.color.light_gray9);
    }
}

/*
 * Reuses every color, flag and loader from DarkModeTheme and swaps only the card selectors, the
 * card shadow and the thread-row backgrounds for other dark drawables. Four of these overrides
 * replace DarkModeTheme's ids that end in _80 with the ids that lack that suffix. The other four
 * replace inherited ids that DarkModeTheme does not set.
 */
package com.solnerio.theme2;

import android.content.Context;

import com.wemail.R;

public class CardDarkModeTheme extends DarkModeTheme {

    public CardDarkModeTheme(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public int getCardTopKitkatSelector() {
        return R.drawable.card_kitkat_selector_top_dark;
    }

    @Override
    public int getCardBottomKitkatSelector() {
        return R.drawable.card_kitkat_selector_bottom_dark;
    }

    @Override
    public int getCardBodySelector() {
        return R.drawable.selector_card_body_bg_with_border_dark;
    }

    @Override
    public int getCardTopSelector() {
        return R.drawable.selector_card_top_bg_with_border_dark;
    }


    @Override
    public int getCardShadowDrawable() {
        return R.drawable.card_shadow_with_rounded_corners_dark;
    }

    @Override
    public int getCardBackgroundSelector() {
        return R.drawable.selector_card_bg_dark;
    }

    /**
     * Only the static row backgrounds change here. createThreadRowDrawable is still inherited from
     * DarkModeTheme, where it builds its own drawable from color resources.
     */
    @Override
    public int getReadRowBackground() {
        return R.drawable.thread_row_bg_read_dark;
    }

    @Override
    public int getRowBackground() {
        return R.drawable.thread_row_bg_dark;
    }
}

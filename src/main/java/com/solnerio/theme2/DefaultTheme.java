/*
 * Supplies a theme whose background is a solid color: getSecondaryColorRes names that color and
 * getBackgroundRes returns 0. It also overrides the same eight card and row getters as
 * CardDarkModeTheme, returning the ids without the _dark suffix.
 */
package com.solnerio.theme2;

import android.content.Context;

import com.solnerio.theme.Theme;
import com.wemail.R;

public class DefaultTheme extends Theme {

    public DefaultTheme(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The id is a string resource, not a color resource.
     */
    @Override
    public int getAccentColorRes() {
        return R.string.theme_default;
    }

    /**
     * hasBackgroundDrawable false and hasBackgroundColor true go with getBackgroundRes returning 0
     * and getSecondaryColorRes returning a real id. Keep all four in step.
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
        return R.color.default_theme_color;
    }

    @Override
    public int getSecondaryColorRes() {
        return R.color.default_theme_background_color;
    }

    @Override
    public int getBackgroundRes() {
        return 0;
    }

    @Override
    public int getSecondaryBackgroundRes() {
        return R.drawable.shadow_button_bg;
    }

    /**
     * Returns a drawable resource id.
     */
    @Override
    public int getCardColorRes() {
        return R.drawable.theme_default_thumbnail;
    }

    @Override
    public int getCardBodySelector() {
        return R.drawable.selector_card_body_bg_with_border;
    }

    @Override
    public int getCardTopKitkatSelector() {
        return R.drawable.card_kitkat_selector_top;
    }

    @Override
    public int getCardTopSelector() {
        return R.drawable.selector_card_top_bg_with_border;
    }

    @Override
    public int getCardBottomKitkatSelector() {
        return R.drawable.card_kitkat_selector_bottom;
    }

    @Override
    public int getCardShadowDrawable() {
        return R.drawable.card_shadow_with_rounded_corners;
    }

    @Override
    public int getCardBackgroundSelector() {
        return R.drawable.selector_card_bg;
    }


    @Override
    public int getReadRowBackground() {
        return R.drawable.thread_row_bg_read;
    }

    @Override
    public int getRowBackground() {
        return R.drawable.thread_row_bg;
    }
}

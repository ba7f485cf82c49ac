/*
 * Returns fixed resource ids for a theme with a background image, overriding Theme getters without
 * holding any state.
 */
package com.solnerio.theme2;

import android.content.Context;

import com.solnerio.theme.Theme;
import com.wemail.R;

public class ChristmasTheme extends Theme {

    public ChristmasTheme(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public int getAccentColorRes() {
        return R.string.theme_christmas;
    }

    /**
     * True means the background is the drawable from getBackgroundRes. The color flag is false and
     * getSecondaryColorRes returns 0, which is never a valid resource id.
     */
    @Override
    public boolean hasBackgroundDrawable() {
        return true;
    }

    @Override
    public boolean hasBackgroundColor() {
        return false;
    }

    @Override
    public int getPrimaryColorRes() {
        return R.color.christmas_theme_color;
    }

    @Override
    public int getSecondaryColorRes() {
        return 0;
    }

    @Override
    public int getBackgroundRes() {
        return R.drawable.theme_christmas_background;
    }

    @Override
    public int getSecondaryBackgroundRes() {
        return R.drawable.shadow_button_bg_christmas_theme;
    }

    /**
     * This is a drawable resource id, not a color.
     */
    @Override
    public int getCardColorRes() {
        return R.drawable.theme_christmas_thumbnail;
    }
}

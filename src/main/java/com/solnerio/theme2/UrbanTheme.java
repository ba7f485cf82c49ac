/*
 * Overrides Theme getters with constant resource ids for a theme whose background is an image.
 */
package com.solnerio.theme2;

import android.content.Context;

import com.solnerio.theme.Theme;
import com.wemail.R;

public class UrbanTheme extends Theme {

    public UrbanTheme(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public int getAccentColorRes() {
        return R.string.theme_urban;
    }

    /**
     * True pairs with the drawable from getBackgroundRes. hasBackgroundColor is false and
     * getSecondaryColorRes returns 0, which is never a valid resource id, so no background color
     * applies.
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
        return R.color.urban_theme_color;
    }

    @Override
    public int getSecondaryColorRes() {
        return 0;
    }

    @Override
    public int getBackgroundRes() {
        return R.drawable.theme_urban_background;
    }

    @Override
    public int getSecondaryBackgroundRes() {
        return R.drawable.shadow_button_bg_urban_theme;
    }

    /**
     * Returns a drawable resource id, not a color.
     */
    @Override
    public int getCardColorRes() {
        return R.drawable.theme_urban_thumbnail;
    }
}

/*
 * Supplies constant resource ids for a theme with a background image by overriding Theme getters.
 * It keeps no fields.
 */
package com.solnerio.theme2;

import android.content.Context;

import com.solnerio.theme.Theme;
import com.wemail.R;

public class DawnTheme extends Theme {

    public DawnTheme(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public int getAccentColorRes() {
        return R.string.theme_dawn;
    }

    /**
     * True pairs with the drawable from getBackgroundRes. hasBackgroundColor is false, and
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
        return R.color.dawn_theme_color;
    }

    @Override
    public int getSecondaryColorRes() {
        return 0;
    }

    @Override
    public int getBackgroundRes() {
        return R.drawable.theme_dawn_background;
    }

    @Override
    public int getSecondaryBackgroundRes() {
        return R.drawable.shadow_button_bg_dawn_theme;
    }

    /**
     * A drawable resource id is returned here, not a color.
     */
    @Override
    public int getCardColorRes() {
        return R.drawable.theme_dawn_thumbnail;
    }

}

/*
 * Supplies fixed resource ids for a theme with a background image by overriding Theme getters. No
 * state is kept.
 */
package com.solnerio.theme2;

import android.content.Context;

import com.solnerio.theme.Theme;
import com.wemail.R;

public class AsphaltTheme extends Theme {

    public AsphaltTheme(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public int getAccentColorRes() {
        return R.string.theme_asphalt;
    }

    /**
     * The id is a drawable resource even though the name says color.
     */
    @Override
    public int getCardColorRes() {
        return R.drawable.theme_asphalt_thumbnail;
    }

    /**
     * Paired with hasBackgroundColor false. getBackgroundRes returns a real drawable id, and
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
        return R.color.asphalt_theme_color;
    }

    @Override
    public int getSecondaryColorRes() {
        return 0;
    }

    @Override
    public int getBackgroundRes() {
        return R.drawable.theme_asphalt_background;
    }

    @Override
    public int getSecondaryBackgroundRes() {
        return R.drawable.shadow_button_bg_asphalt_theme;
    }
}

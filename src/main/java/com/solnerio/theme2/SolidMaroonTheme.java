/*
 * Maps Theme getters to fixed resource ids for a theme whose background is a plain color.
 */
package com.solnerio.theme2;

import android.content.Context;

import com.solnerio.theme.Theme;
import com.wemail.R;

public class SolidMaroonTheme extends Theme {

    public SolidMaroonTheme(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public int getAccentColorRes() {
        return R.string.theme_solid_maroon;
    }

    @Override
    public boolean hasBackgroundDrawable() {
        return false;
    }

    /**
     * Keep this in step with the getters below. getSecondaryColorRes returns a real color id,
     * while getBackgroundRes returns 0, which is never a valid resource id, matching
     * hasBackgroundDrawable false.
     */
    @Override
    public boolean hasBackgroundColor() {
        return true;
    }

    @Override
    public int getPrimaryColorRes() {
        return R.color.maroon_theme_color;
    }

    @Override
    public int getSecondaryColorRes() {
        return R.color.maroon_theme_background_color;
    }

    @Override
    public int getBackgroundRes() {
        return 0;
    }

    @Override
    public int getSecondaryBackgroundRes() {
        return R.drawable.shadow_button_bg_maroon_theme;
    }

    /**
     * A drawable resource id is returned here, not a color.
     */
    @Override
    public int getCardColorRes() {
        return R.drawable.theme_maroon_thumbnail;
    }
}

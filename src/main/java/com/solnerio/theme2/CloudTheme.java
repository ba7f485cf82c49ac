/*
 * Maps Theme getters to constant resource ids for a theme whose background is an image.
 */
package com.solnerio.theme2;

import android.content.Context;

import com.solnerio.theme.Theme;
import com.wemail.R;

public class CloudTheme extends Theme {

    public CloudTheme(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public int getAccentColorRes() {
        return R.string.theme_cloud;
    }

    /**
     * Paired with hasBackgroundColor false. getBackgroundRes gives a real drawable, and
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
        return R.color.cloud_theme_color;
    }

    @Override
    public int getSecondaryColorRes() {
        return 0;
    }

    @Override
    public int getBackgroundRes() {
        return R.drawable.theme_cloud_background;
    }

    @Override
    public int getSecondaryBackgroundRes() {
        return R.drawable.shadow_button_bg_cloud_theme;
    }

    /**
     * The id returned is a drawable resource.
     */
    @Override
    public int getCardColorRes() {
        return R.drawable.theme_cloud_thumbnail;
    }
}

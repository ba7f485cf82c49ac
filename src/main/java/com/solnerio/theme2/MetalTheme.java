/*
 * Supplies constant resource ids for a theme with a background image by overriding Theme getters.
 * No fields are kept.
 */
package com.solnerio.theme2;

import android.content.Context;

import com.solnerio.theme.Theme;
import com.wemail.R;

public class MetalTheme extends Theme {

    public MetalTheme(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public int getAccentColorRes() {
        return R.string.theme_metal;
    }

    /**
     * A drawable resource id, not a color.
     */
    @Override
    public int getCardColorRes() {
        return R.drawable.theme_metal_thumbnail;
    }

    /**
     * Paired with hasBackgroundColor false. getBackgroundRes returns a real drawable, and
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
        return R.color.metal_theme_color;
    }

    @Override
    public int getSecondaryColorRes() {
        return 0;
    }

    @Override
    public int getBackgroundRes() {
        return R.drawable.theme_metal_background;
    }

    @Override
    public int getSecondaryBackgroundRes() {
        return R.drawable.shadow_button_bg_metal_theme;
    }
}

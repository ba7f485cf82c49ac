/*
 * Maps Theme getters to fixed resource ids for a theme that uses a background image.
 */
package com.solnerio.theme2;

import android.content.Context;

import com.solnerio.theme.Theme;
import com.wemail.R;

public class MagentaTheme extends Theme {

    public MagentaTheme(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public int getAccentColorRes() {
        return R.string.theme_magenta;
    }

    /**
     * Keep this flag in step with the getters below. getBackgroundRes gives the image, while the
     * color flag is false and getSecondaryColorRes returns 0, which is never a valid resource id.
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
        return R.color.magenta_theme_color;
    }

    @Override
    public int getSecondaryColorRes() {
        return 0;
    }

    @Override
    public int getBackgroundRes() {
        return R.drawable.theme_magenta_background;
    }

    @Override
    public int getSecondaryBackgroundRes() {
        return R.drawable.shadow_button_bg_magenta_theme;
    }

    /**
     * The id returned is a drawable resource.
     */
    @Override
    public int getCardColorRes() {
        return R.drawable.theme_magenta_thumbnail;
    }
}

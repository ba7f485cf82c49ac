/*
 * Configures a theme that uses a background image by overriding Theme getters with fixed resource
 * ids. Nothing is computed or stored.
 */
package com.solnerio.theme2;

import android.content.Context;

import com.solnerio.theme.Theme;
import com.wemail.R;

public class AmbientTheme extends Theme {

    public AmbientTheme(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The id returned here is a string resource, not a color resource.
     */
    @Override
    public int getAccentColorRes() {
        return R.string.theme_ambient;
    }

    /**
     * True goes with the drawable from getBackgroundRes. hasBackgroundColor is false and
     * getSecondaryColorRes returns 0, which is never a valid resource id, so this theme has no
     * background color.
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
        return R.color.ambient_theme_color;
    }

    @Override
    public int getSecondaryColorRes() {
        return 0;
    }

    @Override
    public int getBackgroundRes() {
        return R.drawable.theme_ambient_background;
    }

    @Override
    public int getSecondaryBackgroundRes() {
        return R.drawable.shadow_button_bg_ambient_theme;
    }

    @Override
    public int getCardColorRes() {
        return R.drawable.theme_ambient_thumbnail;
    }
}

package com.solnerio.theme;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.ActionBar;

/**
 * Shortcuts to the current theme for screens.
 */
public class ThemeHelper {

    public static Theme getCurrentTheme(Context context) {
        return ThemeManager.getCurrentTheme(context);
    }

    public static void applyToActionBar(Activity activity, ActionBar actionBar) {
        ThemeManager.applyActionBarBackground(activity, actionBar);
    }

    /**
     * Colour resource id of the action bar.
     */
    public static int getActionBarColorRes(Context context) {
        return ThemeManager.getPrimaryColorRes(context);
    }
}

/*
 * Holds the app's themes and applies the current one to views. A static array of 19 themes is
 * built lazily in display order from the application instance. The current theme comes from the
 * value stored by AppConfigHelper.getTheme, which is looked up as a theme id, and any unmatched
 * value falls back to the first theme. The apply methods paint a View, an ImageView, RemoteViews
 * or an ActionBar, using a solid colour when the theme has one and otherwise its drawable.
 */
package com.solnerio.theme;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.solnerio.CrashReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.theme2.AmbientTheme;
import com.solnerio.theme2.AsphaltTheme;
import com.solnerio.theme2.AuroraTheme;
import com.solnerio.theme2.CardDarkModeTheme;
import com.solnerio.theme2.ChristmasTheme;
import com.solnerio.theme2.CloudTheme;
import com.solnerio.theme2.DawnTheme;
import com.solnerio.theme2.DefaultTheme;
import com.solnerio.theme2.GoldTheme;
import com.solnerio.theme2.InterviewTheme;
import com.solnerio.theme2.MagentaTheme;
import com.solnerio.theme2.MetalTheme;
import com.solnerio.theme2.RaindropTheme;
import com.solnerio.theme2.SolidDarkTheme;
import com.solnerio.theme2.SolidLimeTheme;
import com.solnerio.theme2.SolidMaroonTheme;
import com.solnerio.theme2.SolidPurpleTheme;
import com.solnerio.theme2.StreetTheme;
import com.solnerio.theme2.UrbanTheme;
import com.solnerio.util.DebugLogger;

public class ThemeManager {
    private static Theme[] themes;

    private static void initThemes(Context context) {
        // Array index and theme id differ, for example id 13 sits at index 1 and id 1 at index 7,
        // so lookups by id must go through getThemeById.
        themes = new Theme[19];

        themes[0] = new DefaultTheme(context, 0);
        themes[1] = new CardDarkModeTheme(context, 13);

        themes[2] = new ChristmasTheme(context, 17);
        themes[3] = new InterviewTheme(context, 18);
        themes[4] = new AsphaltTheme(context, 14);
        themes[5] = new GoldTheme(context, 15);
        themes[6] = new MetalTheme(context, 16);

        themes[7] = new SolidDarkTheme(context, 1);
        themes[8] = new AmbientTheme(context, 2);
        themes[9] = new AuroraTheme(context, 3);
        themes[10] = new CloudTheme(context, 4);
        themes[11] = new DawnTheme(context, 5);
        themes[12] = new SolidLimeTheme(context, 6);
        themes[13] = new SolidMaroonTheme(context, 7);
        themes[14] = new MagentaTheme(context, 8);
        themes[15] = new SolidPurpleTheme(context, 9);
        themes[16] = new RaindropTheme(context, 10);
        themes[17] = new StreetTheme(context, 11);
        themes[18] = new UrbanTheme(context, 12);
    }

    public static Theme[] getThemes() {
        // Built on first access from the application instance rather than any caller's context;
        // later calls reuse the same instances.
        if (themes == null) {
            initThemes(SolnerioApplication.getInstance());
        }
        return themes;
    }

    /**
     * The themes in display order; an index into this array is what the theme setting stores.
     */
    public static Theme[] getInstalledThemes() {
        return getThemes();
    }

    public static Theme getThemeById(int id) {
        Theme[] themes = getThemes();
        // Linear scan over the 19 themes; the first theme with a matching id is returned.
        for (Theme theme : themes) {
            if (theme.getThemeId() == id)
                return theme;
        }

        // An unknown id falls back to index 0, the id-0 DefaultTheme. Example: a stored id of 42
        // yields DefaultTheme.
        return themes != null && themes.length > 0 ? themes[0] : null;
    }

    // Theme ids from 13 upward count as dark
    public static boolean isDarkTheme(Theme theme) {
        boolean isIt = false;

        // This checks only the id and never calls theme.isDarkTheme(); a null theme counts as not
        // dark. Example: id 13 is dark, while id 12 is not.
        if (theme != null && theme.getThemeId() >= 13) {
            isIt = true;
        }

        return isIt;
    }

    // Theme ids from 14 upward (the themes added after the dark mode theme) are locked until the
    // user shares the stats (isStatsEnabled)
    public static boolean isThemeLocked(Theme theme) {
        // Example: id 13 is dark but not locked, while ids 14 to 18 are both dark and locked. A
        // null theme is not checked here.
        return theme.getThemeId() >= 14;
    }

    public static boolean isStatsEnabled(Context context) {
        return AppConfigHelper.getStatsShared(context);
    }

    public static int getPrimaryColorRes(Context context) {
        return getCurrentTheme(context).getPrimaryColorRes();
    }

    public static void applyBackground(Context context, View view) {
        if (view != null) {
            Theme theme = getCurrentTheme(context);
            // When neither flag is set, the view's background is left as it was.
            if (theme.hasBackgroundColor()) {
                view.setBackgroundColor(theme.getBackgroundColor());
            } else if (theme.hasBackgroundDrawable()) {
                view.setBackgroundResource(theme.getBackgroundRes());
            }
        }
    }

    public static void applyImageBackground(Context context, ImageView view) {
        if (view != null) {
            Theme theme = getCurrentTheme(context);
            if (theme.hasBackgroundColor()) {
                view.setImageDrawable(new ColorDrawable(theme.getBackgroundColor()));
            } else if (theme.hasBackgroundDrawable()) {
                view.setImageResource(theme.getBackgroundRes());
            }
        }
    }

    public static void applyRemoteBackground(Context context, RemoteViews view, int viewId) {
        if (view != null) {
            Theme theme = getCurrentTheme(context);
            if (theme.hasBackgroundColor()) {
                // Any image bitmap is cleared first so it does not cover the colour, which is
                // applied by calling setBackgroundColor by name on the remote view.
                view.setImageViewBitmap(viewId, null);
                view.setInt(viewId, "setBackgroundColor", theme.getBackgroundColor());
            } else if (theme.hasBackgroundDrawable()) {
                view.setImageViewResource(viewId, theme.getBackgroundRes());
            }
        }
    }

    public static void applyBackgroundResource(Context context, View view) {
        if (view != null) {
            Theme theme = getCurrentTheme(context);
            // The secondary background resource is applied regardless of the colour and drawable
            // flags.
            view.setBackgroundResource(theme.getSecondaryBackgroundRes());
        }
    }

    public static void applyActionBarBackground(Context context, ActionBar actionBar) {
        if (actionBar != null) {
            Theme theme = getCurrentTheme(context);
            // The action bar colour is already resolved, so it is wrapped directly in a
            // ColorDrawable.
            actionBar.setBackgroundDrawable(new ColorDrawable(theme.getActionBarColor()));
        }
    }

    public static void applyRemoteActionBarBackground(Context context, RemoteViews view, int actionBarRes) {
        if (view != null) {
            Theme theme = getCurrentTheme(context);
            view.setInt(actionBarRes, "setBackgroundColor", theme.getActionBarColor());
        }
    }

    public static Theme getCurrentTheme(Context context) {
        // Calling getThemes here also triggers the lazy creation of the theme array on first use.
        if (getThemes() == null) {
            DebugLogger.e("theme not initialized yet!");
            CrashReport.logHandledException(new Exception("theme not initialized yet!"));
        }
        // The stored setting is treated as a theme id, not an array index.
        int themeId = AppConfigHelper.getTheme(context);
        return getThemeById(themeId);
    }

    public static Theme getTheme(Context context) {
        return getCurrentTheme(context);
    }

    public static boolean isCurrentThemeDark(Context context) {
        return getCurrentTheme(context).isDarkTheme();
    }

    public static Theme getThemeByDarkMode(Context context) {
        // A dark current theme maps to the id-13 theme and any other to the id-0 theme; darkness
        // is judged by the theme's own isDarkTheme().
        return isCurrentThemeDark(context) ? getThemeById(13) : getThemeById(0);
    }

    public static Theme getDefaultTheme() {
        return getThemeById(0);
    }
}

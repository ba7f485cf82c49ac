package com.solnerio.helper;

import android.content.Context;

import com.solnerio.model.Account;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.DebugLogger;

/**
 * One-off preference migrations run when the app is updated (a newer version code than the
 * stored one). Each step decides from the stored data whether it still has work to do.
 */
public class UpgradeHelper {

    /**
     * Older versions kept one widget id per account; an account that still has one needs moving to
     * the widget id set.
     */
    @SuppressWarnings("deprecation")
    public static boolean shouldUpgradeWidgetConfig(Context context, int prevVersionCode, int curVersionCode) {
        if (prevVersionCode >= curVersionCode) {
            return false;
        }
        Account[] accounts = AccountHelper.getAccounts(context);
        if (accounts != null) {
            for (Account account : accounts) {
                if (AppConfigHelper.getInboxWidgetId(context, account.getEmail()) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves each account's single widget id into its widget id set and clears the old entry.
     */
    @SuppressWarnings("deprecation")
    public static void upgradeWidgetConfig(Context context) {
        Account[] accounts = AccountHelper.getAccounts(context);
        if (accounts == null) {
            return;
        }
        for (Account account : accounts) {
            int widgetId = AppConfigHelper.getInboxWidgetId(context, account.getEmail());
            if (widgetId != 0) {
                AppConfigHelper.addInboxWidgetId(context, account.getEmail(), widgetId);
                AppConfigHelper.setInboxWidgetId(context, account.getEmail(), 0);
                DebugLogger.d("upgradeWidgetConfig|a:" + account.getEmail() + "|w:" + widgetId);
            }
        }
    }

    /**
     * Locked themes are for users who shared their stats. A user updating from a version without
     * the lock may still have a locked theme selected without having shared.
     */
    public static boolean shouldUpgradeShareStatsConfig(Context context, int prevVersionCode, int curVersionCode) {
        return prevVersionCode < curVersionCode
                && !ThemeManager.isStatsEnabled(context)
                && ThemeManager.isThemeLocked(ThemeManager.getCurrentTheme(context));
    }

    /**
     * Puts such a user back on the default theme.
     */
    public static void upgradeShareStatsConfig(Context context) {
        AppConfigHelper.setTheme(context, ThemeManager.getDefaultTheme().getThemeId());
        DebugLogger.d("upgradeShareStatsConfig|theme reset to default");
    }
}

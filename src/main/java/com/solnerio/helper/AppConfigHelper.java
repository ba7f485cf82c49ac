/*
 * Stores and reads the app's settings and bookkeeping flags through Android SharedPreferences, as
 * static getter and setter pairs that keep no state of their own. App-wide values go in one
 * preferences file named by PREFS_KEY_APP_CONFIG. Per-account values go in a separate file for
 * each account, named PREFS_KEY_ACCOUNT followed by the account string and opened through
 * getAccountPreference. Each setter opens an editor, writes one key and saves it, mostly with
 * commit; two setters use apply. Getters pass a default for absent keys, so a fresh install or a
 * newly added account reads those defaults until a setter runs. The widget-id sets follow a copy,
 * modify, write-back cycle, so the set returned by SharedPreferences is never altered in place.
 */
package com.solnerio.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solnerio.util.DebugLogger;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.util.HashSet;
import java.util.Set;

/**
 * All members are static. Every method takes a Context, which is used only to open preference
 * files and, for the signature, to read resources.
 */
public class AppConfigHelper {
    /**
     * Name of the single app-wide preferences file, opened in MODE_PRIVATE by getAppConfigPrefs.
     * Every key not tied to an account is stored here, including the literal keys such as "theme",
     * "swipe_enable" and "swipe_action".
     */
    public static final String PREFS_KEY_APP_CONFIG = "com.solnerio.prefs.config";
    /**
     * Prefix of the per-account file names. The trailing dot separates it from the account string
     * that getAccountPreference appends, so account "work" uses this prefix followed by "work".
     * Keys stored in these files only need to be unique within one account.
     */
    public static final String PREFS_KEY_ACCOUNT = "com.solnerio.prefs.account.";
    public static final String PREFS_KEY_AD = "com.solnerio.prefs.ad.";

    public static final String PREFS_BOOL_SWIPE_ENABLE = "com.solnerio.prefs.boolean.swipeEnable";
    public static final String PREFS_BOOL_IN_RESERVATION = "com.solnerio.prefs.boolean.inReservation";
    public static final String PREFS_BOOL_ENABLE_NOTIFICATIONS = "com.solnerio.prefs.enableNotification";
    public static final String PREFS_BOOL_ENABLE_GLOBAL_PUSH_NOTIFICATIONS = "com.solnerio.prefs.enableGlobalNotificaton";
    public static final String PREFS_BOOL_ENABLE_SOUNDS = "com.solnerio.prefs.enableSounds";
    public static final String PREFS_BOOL_ENABLE_LIGHTS = "com.solnerio.prefs.enableLights";
    public static final String PREFS_BOOL_ENABLE_VIBRATIONS = "com.solnerio.prefs.enableVibrations";
    /**
     * Stored in each account's own file, while the unified-inbox counterpart on the next line is
     * stored in the app-wide file. The two flags are independent and have different defaults:
     * false here, true in isFilterUnifiedSP.
     */
    public static final String PREFS_BOOL_FILTER_SP_IN_INBOX = "com.solnerio.prefs.filter_sp_in_inbox";
    public static final String PREFS_BOOL_FILTER_SP_IN_UNIFIED_INBOX = "com.solnerio.prefs.filter_sp_in_unified_inbox";
    public static final String PREFS_BOOL_ANSWERED_FILTER_SP_IN_INBOX = "com.solnerio.prefs.answered_filter_sp_in_inbox";
    public static final String PREFS_BOOL_ANSWERED_FILTER_SP_IN_UNIFIED_INBOX = "com.solnerio.prefs.answered_filter_sp_in_unified_inbox";
    public static final String PREFS_BOOL_SWIPED_SP_AFTER_ANSWERED_FILTER_LATER = "com.solnerio.prefs.swiped_sp_after_answered_filter_later";
    public static final String PREFS_BOOL_CONFIRMED_FILTER_LATER = "com.solnerio.prefs.confirmed_filter_later";
    public static final String PREFS_BOOLEAN_FIRST_INBOX_ANIMATION = "com.solnerio.prefs.boolean.firstInboxAnim";
    /**
     * Holds one widget id per account, read with default 0 by getInboxWidgetId. The string set
     * under PREFS_STRING_SET_WIDGET_IDS is kept separately, and the shown code never copies one
     * into the other.
     */
    public static final String PREFS_INT_WIDGET_ID = "com.solnerio.prefs.widget";
    public static final String PREFS_INT_SWIPE_ACTION = "com.solnerio.prefs.int.swipeAction";
    public static final String PREFS_INT_SYNC_INTERVAL = "com.solnerio.prefs.int.sync_interval";
    public static final String PREFS_INT_KEEP_DURATION = "com.solnerio.prefs.int.keep_duration";
    public static final String PREFS_LONG_LAST_CLEAN_UP_TIME = "com.solnerio.prefs.long.last_clean_up_time";
    /**
     * Per-account set of alias strings. getAlias hands out a copy and setAlias replaces the whole
     * set.
     */
    public static final String PREFS_STRING_SET_ALIAS = "com.solnerio.prefs.alias";

    public static final String PREFS_STRING_NOTIFICATION_RINGTONE = "com.solnerio.prefs.ringtone";
    public static final String PREFS_STRING_SIGNATURE = "com.solnerio.prefs.string.signature";

    /**
     * Widget ids are kept as decimal strings in a string set because SharedPreferences has no
     * int-set type. The add and remove methods convert with Integer.toString, so widget 42 is
     * stored as "42".
     */
    public static final String PREFS_STRING_SET_WIDGET_IDS = "com.solnerio.prefs.widget_ids";
    /**
     * Unlike the per-account widget set, this set lives in the app-wide file and is not removed by
     * deleteAccountPreference.
     */
    public static final String PREFS_STRING_SET_UNIFIED_WIDGET_IDS = "com.solnerio.prefs.unified_widget_ids";
    public static final String PREFS_LONG_LAST_UNIFIED_INBOX_SP_MSG_TIME = "com.solnerio.prefs.last_unified_inbox_sp_msg_time";

    public static final String PREFS_LONG_INITIAL_ACCOUNT_ACTIVATED_TIME = "com.solnerio.prefs.initial_account_activated_time";
    public static final String PREFS_LONG_INITIAL_RATE_TIME = "com.solnerio.prefs.initial_rate_time";
    public static final String PREFS_LONG_APP_LAUNCHED_COUNT = "com.solnerio.prefs.app_launched_count";
    public static final String PREFS_INT_APP_VERSION_CODE = "com.solnerio.prefs.int.appVersionCode";
    public static final String PREFS_LONG_GA_STATS_LAST_SENT_DAY = "com.solnerio.prefs.long.ga_stats_last_sent_timestamp";
    public static final String PREFS_BOOL_STATS_SHARED = "com.solnerio.prefs.stats_shared";
    public static final String PREFS_BOOL_SHARE_STATS_PROMPTED = "com.solnerio.prefs.share_stats_prompted";
    public static final String PREFS_BOOL_RATE_WEMAIL_PROMPTED = "com.solnerio.prefs.rate_wemail_prompted";
    public static final String PREFS_STRING_DEFAULT_SEND_ACCOUNT = "com.solnerio.prefs.default_send_account";

    public static final String PREFS_BOOL_SHOWING_UNIFIED_INBOX = "com.solnerio.prefs.showing_unified_inbox";
    public static final String PREFS_CUSTOM_IMAP_INBOX_FOLDER = "com.solnerio.imap.inbox_folder";
    public static final String PREFS_CUSTOM_IMAP_SENT_FOLDER = "com.solnerio.imap.sent_folder";
    public static final String PREFS_CUSTOM_IMAP_TRASH_FOLDER = "com.solnerio.imap.trash_folder";
    public static final String PREFS_CUSTOM_IMAP_COPY_SENT = "com.solnerio.imap.copy_sent";
    public static final String PREFS_BOOL_ATTACHMENT_SHOW_AS_GRID = "com.solnerio.prefs.attachment_show_as_grid";

    public static final String GA_FIRST_ATTACHMENT = "com.solnerio.ga.firstTimeAttachment";
    public static final String GA_FIRST_SPLASH = "com.solnerio.ga.firstTimeSplash";


    public static final String AD_STRING_AD_ID = "com.solnerio.ad.ad_id";
    public static final String AD_STRING_INSTALL_REFERRER = "com.solnerio.ad.install_referrer";
    public static final String AD_BOOL_INSTALL_SUBMITTED = "com.solnerio.ad.install_submitted";
    public static final String AD_BOOL_EVENT_SUBMITTED = "com.solnerio.ad.event_submitted";  // suffixed with the event number

    /**
     * commit writes to disk synchronously and returns a success flag, which is ignored here. The
     * same edit-put-commit pattern repeats in most setters below.
     */
    public static void setInReservation(Context context, boolean isInReservation) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putBoolean(PREFS_BOOL_IN_RESERVATION, isInReservation);
        editor.commit();
    }

    /**
     * Storing null removes the key, because SharedPreferences treats a null put as a remove;
     * getSignature then falls back to the default signature resource.
     */
    public static void setSignature(Context context, String signature, String account) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        editor.putString(PREFS_STRING_SIGNATURE, signature);
        editor.commit();
    }

    public static void setFilterInSP(Context context, boolean value, String account) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        editor.putBoolean(PREFS_BOOL_FILTER_SP_IN_INBOX, value);
        editor.commit();
    }

    public static void setFilterInSPAnswered(Context context, boolean value, String account) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        editor.putBoolean(PREFS_BOOL_ANSWERED_FILTER_SP_IN_INBOX, value);
        editor.commit();
    }

    public static void setFilterInUnifiedSP(Context context, boolean value) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putBoolean(PREFS_BOOL_FILTER_SP_IN_UNIFIED_INBOX, value);
        editor.commit();
    }

    public static void setFilterInUnifiedSPAnswered(Context context, boolean value) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putBoolean(PREFS_BOOL_ANSWERED_FILTER_SP_IN_UNIFIED_INBOX, value);
        editor.commit();
    }

    public static void setLastUnifiedInboxSPShortCutMsgTime(Context context, long value) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putLong(PREFS_LONG_LAST_UNIFIED_INBOX_SP_MSG_TIME, value);
        editor.commit();
    }

    /**
     * Returns 0 when no time has ever been stored.
     */
    public static long getLastUnifiedInboxSPShortCutMsgTime(Context context) {
        return getAppConfigPrefs(context).getLong(PREFS_LONG_LAST_UNIFIED_INBOX_SP_MSG_TIME, 0);
    }

    /**
     * Uses apply, so getDefaultSendAccount sees the new value at once in this process while the
     * disk write finishes in the background.
     */
    public static void setDefaultSendAccount(Context context, String value) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putString(PREFS_STRING_DEFAULT_SEND_ACCOUNT, value);
        editor.apply();
    }

    public static String getDefaultSendAccount(Context context) {
        // Returns null until a default send account has been set.
        return getAppConfigPrefs(context).getString(PREFS_STRING_DEFAULT_SEND_ACCOUNT, null);
    }

    public static void setFilterAgain(Context context, boolean value, String account) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        editor.putBoolean(PREFS_BOOL_SWIPED_SP_AFTER_ANSWERED_FILTER_LATER, value);
        editor.commit();
    }

    public static void setFilterLaterConfirmed(Context context, boolean value, String account) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        editor.putBoolean(PREFS_BOOL_CONFIRMED_FILTER_LATER, value);
        editor.commit();
    }

    public static void setInitialAccountActivatedTime(Context context, long value) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putLong(PREFS_LONG_INITIAL_ACCOUNT_ACTIVATED_TIME, value);
        editor.commit();
    }

    public static long getInitialAccountActivatedTime(Context context) {
        // -1 marks "never stored", which lets a caller tell it apart from any stored value of zero
        // or more.
        return getAppConfigPrefs(context).getLong(PREFS_LONG_INITIAL_ACCOUNT_ACTIVATED_TIME, -1);
    }

    public static long getInitialRateTime(Context context) {
        // Same -1 sentinel as the activation time when no value has been written.
        return getAppConfigPrefs(context).getLong(PREFS_LONG_INITIAL_RATE_TIME, -1);
    }

    public static void setInitiaRateTime(Context context, long value) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putLong(PREFS_LONG_INITIAL_RATE_TIME, value);
        editor.commit();
    }

    /**
     * Written with apply, so the in-memory value changes immediately and increaseAppLaunchedCount
     * can read it back without waiting for the disk write.
     */
    public static void setAppLaunchedCount(Context context, long value) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putLong(PREFS_LONG_APP_LAUNCHED_COUNT, value);
        editor.apply();
    }

    public static long getAppLaunchedCount(Context context) {
        return getAppConfigPrefs(context).getLong(PREFS_LONG_APP_LAUNCHED_COUNT, 0);
    }

    /**
     * Read, add one, write back. With 4 stored, the call stores and returns 5; on a fresh install
     * the default 0 makes the first call return 1.
     */
    public static long increaseAppLaunchedCount(Context context) {
        long count = getAppLaunchedCount(context) + 1;
        setAppLaunchedCount(context, count);
        return count;
    }

    public static void setGAStatsLastSentDay(Context context, long value) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putLong(PREFS_LONG_GA_STATS_LAST_SENT_DAY, value);
        editor.commit();
    }

    public static long getGAStatsLastSentDay(Context context) {
        // -1 until setGAStatsLastSentDay has been called.
        return getAppConfigPrefs(context).getLong(PREFS_LONG_GA_STATS_LAST_SENT_DAY, -1);
    }

    public static void setStatsShared(Context context, boolean value) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putBoolean(PREFS_BOOL_STATS_SHARED, value);
        editor.commit();
    }

    public static boolean getStatsShared(Context context) {
        return getAppConfigPrefs(context).getBoolean(PREFS_BOOL_STATS_SHARED, false);
    }

    public static void setShareStatsPrompted(Context context, boolean value) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putBoolean(PREFS_BOOL_SHARE_STATS_PROMPTED, value);
        editor.commit();
    }

    public static boolean getShareStatPrompted(Context context) {
        return getAppConfigPrefs(context).getBoolean(PREFS_BOOL_SHARE_STATS_PROMPTED, false);
    }

    public static void setRateWeMailPrompted(Context context, boolean value) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putBoolean(PREFS_BOOL_RATE_WEMAIL_PROMPTED, value);
        editor.commit();
    }

    public static boolean getRateWeMailPrompted(Context context) {
        return getAppConfigPrefs(context).getBoolean(PREFS_BOOL_RATE_WEMAIL_PROMPTED, false);
    }

    public static int getSyncInterval(Context context) {
        // When the app-wide file has no interval, the fallback comes from the "sync_interval"
        // string in the default preferences file, or "900000" when that key is also absent. The
        // string is parsed on every call, even when the app-wide value exists. A non-numeric
        // stored string makes Integer.parseInt throw NumberFormatException.
        int default_sync_interval = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("sync_interval", String.valueOf(900000)));
        // An int saved through setSyncInterval overrides the fallback. For example, with nothing
        // saved and no "sync_interval" entry, the result is 900000.
        return getAppConfigPrefs(context).getInt(PREFS_INT_SYNC_INTERVAL, default_sync_interval);
    }

    public static void setSyncInterval(Context context, int interval) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putInt(PREFS_INT_SYNC_INTERVAL, interval);
        editor.commit();
    }

    public static int getSyncKeepDuration(Context context) {
        // Follows the same two-level lookup as getSyncInterval: the "keep_duration" string in the
        // default preferences, else "30", parsed each call and used only when
        // PREFS_INT_KEEP_DURATION is absent.
        int default_keep_duration = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("keep_duration", String.valueOf(30)));
        return getAppConfigPrefs(context).getInt(PREFS_INT_KEEP_DURATION, default_keep_duration);
    }

    public static void setSyncKeepDuration(Context context, int duration) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putInt(PREFS_INT_KEEP_DURATION, duration);
        editor.commit();
    }

    public static long getLastCleanUpTime(Context context) {
        // Returns 0 when no clean-up time has been recorded.
        return getAppConfigPrefs(context).getLong(PREFS_LONG_LAST_CLEAN_UP_TIME, 0);
    }

    public static void setLastCleanUpTime(Context context, long timestamp) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putLong(PREFS_LONG_LAST_CLEAN_UP_TIME, timestamp);
        editor.commit();
    }

    // signature
    public static String getSignature(Context context, String account) {
        // The resource default is used only when the account file has no stored signature.
        String defaultSignature = context.getResources().getString(R.string.default_signature);
        return getAccountPreference(context, account).getString(PREFS_STRING_SIGNATURE, defaultSignature);
    }

    public static CharSequence getSignatureToDisplay(Context context, String account) {
        CharSequence signature = getSignature(context, account);
        // The trimmed text is tested for HTML. Only HTML signatures are trimmed and converted to a
        // styled span; plain-text signatures come back exactly as stored, surrounding whitespace
        // included.
        if (TextUtil.isHTMLString(((String) signature).trim())) {
            DebugLogger.d("HTML String!!! - signature: " + signature);
            signature = TextUtil.parseHTMLToSpan(((String) signature).trim());
        }

        return signature;
    }

    public static Set<String> getAlias(Context context, String account) {
        // Android requires that the set returned by getStringSet not be modified. Copying it into
        // a new HashSet lets callers add or remove aliases freely.
        Set<String> result = getAccountPreference(context, account).getStringSet(PREFS_STRING_SET_ALIAS, null);
        if (result == null) {
            // A missing set yields an empty set, never null, unlike getInboxWidgetIds.
            result = new HashSet<>();
        } else {
            result = new HashSet<>(result);
        }
        return result;
    }

    /**
     * Replaces the entire alias set. To add one alias, read it with getAlias, change the copy, and
     * pass the copy back.
     */
    public static void setAlias(Context context, String account, Set<String> set) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        editor.putStringSet(PREFS_STRING_SET_ALIAS, set);
        editor.commit();
    }

    // theme
    public static int getTheme(Context context) {
        // Uses the literal key "theme" rather than a constant. Any other code reading "theme" from
        // the app-wide file shares this value; it defaults to 0.
        return getAppConfigPrefs(context).getInt("theme", 0);
    }

    public static void setTheme(Context context, int theme) {
        getAppConfigPrefs(context).edit().putInt("theme", theme).commit();
    }

    public static boolean isInReservation(Context context) {
        return getAppConfigPrefs(context).getBoolean(PREFS_BOOL_IN_RESERVATION, false);
    }

    public static boolean isFilterSP(Context context, String account) {
        return getAccountPreference(context, account).getBoolean(PREFS_BOOL_FILTER_SP_IN_INBOX, false);
    }

    public static boolean isFilterInSPAnswered(Context context, String account) {
        return getAccountPreference(context, account).getBoolean(PREFS_BOOL_ANSWERED_FILTER_SP_IN_INBOX, false);
    }

    public static boolean isFilterUnifiedSP(Context context) {
        // Defaults to true, whereas the per-account isFilterSP defaults to false.
        return getAppConfigPrefs(context).getBoolean(PREFS_BOOL_FILTER_SP_IN_UNIFIED_INBOX, true);
    }

    public static boolean isFilterInUnifiedSPAnswered(Context context) {
        return true;
    }

    public static boolean isFilterAgain(Context context, String account) {
        return getAccountPreference(context, account).getBoolean(PREFS_BOOL_SWIPED_SP_AFTER_ANSWERED_FILTER_LATER, false);
    }

    public static boolean isFilterLaterConfirmed(Context context, String account) {
        return getAccountPreference(context, account).getBoolean(PREFS_BOOL_CONFIRMED_FILTER_LATER, false);
    }

    public static void setEnableGlobalNotification(Context context, boolean enable) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putBoolean(PREFS_BOOL_ENABLE_GLOBAL_PUSH_NOTIFICATIONS, enable);
        editor.commit();
    }

    public static boolean enableGlobalNotification(Context context) {
        // Defaults to true. This app-wide switch is stored separately from each account's
        // enableNotification flag, and this class does not combine the two.
        return getAppConfigPrefs(context).getBoolean(PREFS_BOOL_ENABLE_GLOBAL_PUSH_NOTIFICATIONS, true);
    }

    // account based
    public static void setEnableNotification(Context context, String account, boolean enable) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        editor.putBoolean(PREFS_BOOL_ENABLE_NOTIFICATIONS, enable);
        editor.commit();
    }

    public static boolean enableNotification(Context context, String account) {
        // Per-account notification flag, defaulting to true for any account that has never set it.
        return getAccountPreference(context, account).getBoolean(PREFS_BOOL_ENABLE_NOTIFICATIONS, true);
    }

    public static void setAskForSwipeAction(Context context, boolean ask) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putBoolean("ask_for_swipe", ask);
        editor.commit();
    }

    public static boolean shouldAskForSwipeAction(Context context) {
        // Defaults to false until setAskForSwipeAction stores true.
        return getAppConfigPrefs(context).getBoolean("ask_for_swipe", false);
    }

    public static void setAnsweredSwipeAction(Context context, boolean answerd) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putBoolean("answerd_swipe", answerd);
        editor.commit();
    }

    public static boolean hasAnswerdSwipeAction(Context context) {
        // The literal key "answerd_swipe" must match setAnsweredSwipeAction exactly for the stored
        // value to be read back.
        return getAppConfigPrefs(context).getBoolean("answerd_swipe", false);
    }

    public static void setSwipeEnable(Context context, boolean enable) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putBoolean("swipe_enable", enable);
        editor.commit();
    }

    public static boolean getSwipeEnable(Context context) {
        // Read with the literal key "swipe_enable" and default true.
        return getAppConfigPrefs(context).getBoolean("swipe_enable", true);
    }

    public static void setSwipeAction(Context context, int action) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putInt("swipe_action", action);
        editor.commit();
    }

    public static int getSwipeAction(Context context) {
        // Read with the literal key "swipe_action" and default 0.
        return getAppConfigPrefs(context).getInt("swipe_action", 0);
    }

    public static void setEnableSounds(Context context, String account, boolean enable) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        editor.putBoolean(PREFS_BOOL_ENABLE_SOUNDS, enable);
        editor.commit();
    }

    public static boolean enableSounds(Context context, String account) {
        // Sounds and lights default to true per account, but vibrations below default to false.
        return getAccountPreference(context, account).getBoolean(PREFS_BOOL_ENABLE_SOUNDS, true);
    }

    public static void setEnableLights(Context context, String account, boolean enable) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        editor.putBoolean(PREFS_BOOL_ENABLE_LIGHTS, enable);
        editor.commit();
    }

    public static boolean enableLights(Context context, String account) {
        return getAccountPreference(context, account).getBoolean(PREFS_BOOL_ENABLE_LIGHTS, true);
    }

    public static void setEnableVibrations(Context context, String account, boolean enable) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        editor.putBoolean(PREFS_BOOL_ENABLE_VIBRATIONS, enable);
        editor.commit();
    }

    public static boolean enableVibrations(Context context, String account) {
        return getAccountPreference(context, account).getBoolean(PREFS_BOOL_ENABLE_VIBRATIONS, false);
    }

    public static void setRingtone(Context context, String account, String uri) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        editor.putString(PREFS_STRING_NOTIFICATION_RINGTONE, uri);
        editor.commit();
    }

    public static String getRingtone(Context context, String account) {
        // Returns an empty string, not null, when no ringtone URI has been stored.
        return getAccountPreference(context, account).getString(PREFS_STRING_NOTIFICATION_RINGTONE, "");
    }

    public static SharedPreferences getAppConfigPrefs(Context context) {
        // Android returns the same SharedPreferences instance for the same file name within a
        // process. Calling this repeatedly is therefore cheap, and all methods here see each
        // other's writes at once.
        return context.getSharedPreferences(AppConfigHelper.PREFS_KEY_APP_CONFIG, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAccountPreference(Context context, String account) {
        // The account string is concatenated as is, so a null account opens a file whose name ends
        // in "null". Two different spellings of the same account open two separate files.
        return context.getSharedPreferences(PREFS_KEY_ACCOUNT + account, Context.MODE_PRIVATE);
    }

    public static void deleteAccountPreference(Context context, String account) {
        // Removes every key in that account's file: signature, aliases, notification flags, IMAP
        // folders and widget ids. Afterwards every per-account getter returns its default, and
        // shouldSeeFirstUXAnimation returns true once more. App-wide values are untouched.
        getAccountPreference(context, account).edit().clear().commit();
    }

    /**
     * Returns true only the first time it is called for the account, then clears the flag.
     */
    public static boolean shouldSeeFirstUXAnimation(Context context, String account) {
        // An absent key counts as first time, so a new or cleared account starts at true.
        boolean isFirstTime = getAccountPreference(context, account).getBoolean(PREFS_BOOLEAN_FIRST_INBOX_ANIMATION, true);
        if (isFirstTime) {
            // The false value is written only on the first call; later calls just read false and
            // skip the write.
            SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
            editor.putBoolean(PREFS_BOOLEAN_FIRST_INBOX_ANIMATION, false);
            editor.commit();
        }
        return isFirstTime;
    }

    @Deprecated
    public static int getInboxWidgetId(Context context, String account) {
        // Returns 0 when no widget id has been stored for the account.
        return getAccountPreference(context, account).getInt(PREFS_INT_WIDGET_ID, 0);
    }

    @Deprecated
    public static void setInboxWidgetId(Context context, String account, int widgetId) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        editor.putInt(PREFS_INT_WIDGET_ID, widgetId);
        editor.commit();
    }

    public static Set<String> getInboxWidgetIds(Context context, String account) {
        // Returns null, not an empty set, when nothing is stored, so callers must check for null;
        // addInboxWidgetId and removeInboxWidgetId both do.
        Set<String> originalWidgetIds = getAccountPreference(context, account).getStringSet(PREFS_STRING_SET_WIDGET_IDS, null);
        Set<String> ids = null;
        if (originalWidgetIds != null) {
            // A copy is made because the set returned by getStringSet must not be modified, and
            // the add and remove methods change the result.
            ids = new HashSet<>();
            ids.addAll(originalWidgetIds);
        }
        return ids;
    }

    public static void addInboxWidgetId(Context context, String account, int widgetId) {
        Set<String> ids = getInboxWidgetIds(context, account);
        if (null == ids) {
            // The first widget for this account starts a new set.
            ids = new HashSet<>();
        }
        // A duplicate id causes no write, so adding the same widget twice leaves the stored set
        // unchanged.
        if (!ids.contains(Integer.toString(widgetId))) {
            ids.add(Integer.toString(widgetId));
            SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
            editor.putStringSet(PREFS_STRING_SET_WIDGET_IDS, ids);
            editor.commit();
        }
    }

    public static void removeInboxWidgetId(Context context, String account, int widgetId) {
        Set<String> ids = getInboxWidgetIds(context, account);
        // When no set exists or the id is absent, nothing is written.
        if (null != ids && ids.contains(Integer.toString(widgetId))) {
            ids.remove(Integer.toString(widgetId));
            SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
            editor.putStringSet(PREFS_STRING_SET_WIDGET_IDS, ids);
            editor.commit();
        }
    }

    public static void clearInboxWidgetIds(Context context, String account) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        // Putting null removes the key, so getInboxWidgetIds returns null afterwards rather than
        // an empty set.
        editor.putStringSet(PREFS_STRING_SET_WIDGET_IDS, null);
        editor.commit();
    }

    public static Set<String> getUnifiedInboxWidgetIds(Context context) {
        // Same null-or-copy behaviour as getInboxWidgetIds, but read from the app-wide file.
        Set<String> originalWidgetIds = getAppConfigPrefs(context).getStringSet(PREFS_STRING_SET_UNIFIED_WIDGET_IDS, null);
        Set<String> ids = null;
        if (originalWidgetIds != null) {
            ids = new HashSet<>();
            ids.addAll(originalWidgetIds);
        }
        return ids;
    }

    public static void addUnifiedInboxWidgetId(Context context, int widgetId) {
        Set<String> ids = getUnifiedInboxWidgetIds(context);
        if (null == ids) {
            ids = new HashSet<>();
        }
        // Like addInboxWidgetId, an id already present triggers no write.
        if (!ids.contains(Integer.toString(widgetId))) {
            ids.add(Integer.toString(widgetId));
            SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
            editor.putStringSet(PREFS_STRING_SET_UNIFIED_WIDGET_IDS, ids);
            editor.commit();
        }
    }

    public static void removeUnifiedInboxWidgetId(Context context, int widgetId) {
        Set<String> ids = getUnifiedInboxWidgetIds(context);
        // Nothing is written unless the id is actually present.
        if (null != ids && ids.contains(Integer.toString(widgetId))) {
            ids.remove(Integer.toString(widgetId));
            SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
            editor.putStringSet(PREFS_STRING_SET_UNIFIED_WIDGET_IDS, ids);
            editor.commit();
        }
    }

    public static boolean firstTimeAttachment(Context context) {
        // Reads true until setFirstTimeAttachment stores false.
        return getAppConfigPrefs(context).getBoolean(GA_FIRST_ATTACHMENT, true);
    }

    public static void setFirstTimeAttachment(Context context, boolean firstTime) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putBoolean(GA_FIRST_ATTACHMENT, firstTime);
        editor.commit();
    }

    public static boolean firstTimeSplash(Context context) {
        // Reads true until setFirstTimeSplash stores false.
        return getAppConfigPrefs(context).getBoolean(GA_FIRST_SPLASH, true);
    }

    public static void setFirstTimeSplash(Context context, boolean firstTime) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putBoolean(GA_FIRST_SPLASH, firstTime);
        editor.commit();
    }

    public static void setAdId(Context context, String adId) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putString(AD_STRING_AD_ID, adId);
        editor.commit();
    }

    public static String getAdId(Context context) {
        // Returns an empty string when no ad id has been stored.
        return getAppConfigPrefs(context).getString(AD_STRING_AD_ID, "");
    }

    public static void setAdReferrer(Context context, String adReferrer) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putString(AD_STRING_INSTALL_REFERRER, adReferrer);
        editor.commit();
    }

    public static String getAdReferrer(Context context) {
        // Returns an empty string when no referrer has been stored.
        return getAppConfigPrefs(context).getString(AD_STRING_INSTALL_REFERRER, "");
    }

    /**
     * Only ever writes true, and no method in this class writes false, so once set the flag stays
     * until app data is cleared.
     */
    public static void setInstallSubmitted(Context context) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putBoolean(AD_BOOL_INSTALL_SUBMITTED, true);
        editor.commit();
    }

    public static boolean isInstallSubmitted(Context context) {
        return getAppConfigPrefs(context).getBoolean(AD_BOOL_INSTALL_SUBMITTED, false);
    }

    public static void setAdEventSubmitted(Context context, int event) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        // One flag per event number, so the key is the prefix with the number appended, e.g. event
        // 3 gives "com.solnerio.ad.event_submitted3".
        editor.putBoolean(AD_BOOL_EVENT_SUBMITTED + event, true);
        editor.commit();
    }

    public static boolean isAdEventSubmitted(Context context, int event) {
        // Must build the key the same way as setAdEventSubmitted, prefix plus event number. An
        // event that was never submitted reads false.
        return getAppConfigPrefs(context).getBoolean(AD_BOOL_EVENT_SUBMITTED + event, false);
    }

    public static void setAppVersionCode(Context context, int version) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putInt(PREFS_INT_APP_VERSION_CODE, version);
        editor.commit();
    }

    public static int getAppVersionCode(Context context) {
        // Returns 0 when no version code has been saved, for example on the first run after
        // install.
        return getAppConfigPrefs(context).getInt(PREFS_INT_APP_VERSION_CODE, 0);
    }

    public static boolean isShowingUnifiedInbox(Context context) {
        // Defaults to false, so the per-account inbox is assumed until true is stored.
        return getAppConfigPrefs(context).getBoolean(PREFS_BOOL_SHOWING_UNIFIED_INBOX, false);
    }

    public static void setShowingUnifiedInbox(Context context, boolean showingUnifiedInbox) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putBoolean(PREFS_BOOL_SHOWING_UNIFIED_INBOX, showingUnifiedInbox);
        editor.commit();
    }

    public static void setCustomImapInboxFolder(Context context, String account, String folderName) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        editor.putString(PREFS_CUSTOM_IMAP_INBOX_FOLDER, folderName);
        editor.commit();
    }

    public static void setCustomImapSentFolder(Context context, String account, String folderName) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        editor.putString(PREFS_CUSTOM_IMAP_SENT_FOLDER, folderName);
        editor.commit();
    }

    public static void setCustomImapTrashFolder(Context context, String account, String folderName) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        editor.putString(PREFS_CUSTOM_IMAP_TRASH_FOLDER, folderName);
        editor.commit();
    }

    public static String getCustomImapInboxFolder(Context context, String account) {
        // Falls back to "INBOX", the standard IMAP name for the inbox folder, when no custom
        // folder is set.
        return getAccountPreference(context, account).getString(PREFS_CUSTOM_IMAP_INBOX_FOLDER, "INBOX");
    }

    public static String getCustomImapSentFolder(Context context, String account) {
        // Returns null when no custom sent folder is configured. The trash getter below behaves
        // the same way, so callers must handle null.
        return getAccountPreference(context, account).getString(PREFS_CUSTOM_IMAP_SENT_FOLDER, null);
    }

    public static String getCustomImapTrashFolder(Context context, String account) {
        return getAccountPreference(context, account).getString(PREFS_CUSTOM_IMAP_TRASH_FOLDER, null);
    }

    public static void setCustomImapCopySent(Context context, String account, boolean copySent) {
        SharedPreferences.Editor editor = getAccountPreference(context, account).edit();
        editor.putBoolean(PREFS_CUSTOM_IMAP_COPY_SENT, copySent);
        editor.commit();
    }

    public static boolean getCustomImapCopySent(Context context, String account) {
        // Defaults to false per account.
        return getAccountPreference(context, account).getBoolean(PREFS_CUSTOM_IMAP_COPY_SENT, false);
    }

    public static void setAttachmentDisplayMode(Context context, boolean grid) {
        SharedPreferences.Editor editor = getAppConfigPrefs(context).edit();
        editor.putBoolean(PREFS_BOOL_ATTACHMENT_SHOW_AS_GRID, grid);
        editor.commit();
    }

    public static boolean getAttachmentDisplayMode(Context context) {
        // Defaults to true, so attachments show as a grid until false is stored.
        return getAppConfigPrefs(context).getBoolean(PREFS_BOOL_ATTACHMENT_SHOW_AS_GRID, true);
    }
}

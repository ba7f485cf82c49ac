/*
 * Saves and loads single values in the app's default SharedPreferences, getting the Context from
 * the application instance so callers need none. Each save uses commit, which writes synchronously
 * and blocks the calling thread until the value is stored.
 */
package com.solnerio.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solnerio.SolnerioApplication;

public class PrefHelper {

    /**
     * Key name for the last active account, read and written through the helpers below.
     */
    public static final String FIELD_LAST_ACTIVE_ACCOUNT = "last_active_account";

    private static Context getContext() {
        return SolnerioApplication.getInstance();
    }

    public static void savePref(String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        pref.edit().putString(key, value).commit();
    }

    public static void savePref(String key, int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        pref.edit().putInt(key, value).commit();
    }

    public static void savePref(String key, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        pref.edit().putBoolean(key, value).commit();
    }

    public static String loadPrefString(String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key returns an empty string, not null.
        return pref.getString(key, "");
    }

    public static boolean loadPrefBoolean(String key, boolean defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        return pref.getBoolean(key, defaultValue);
    }

    public static int loadPrefInt(String key, int defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        return pref.getInt(key, defaultValue);
    }
}

/*
 * Stand-in for the Splunk MINT crash reporter, written from its caller (CrashReport): reports
 * nothing anywhere; the session start, user id and handled exceptions go to android.util.Log.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {

    private static final String TAG = "Mint";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started");
    }

    public static void setUserIdentifier(String userIdentifier) {
        Log.i(TAG, "user " + userIdentifier);
    }

    public static void logException(Exception exception) {
        Log.w(TAG, "handled exception", exception);
    }
}

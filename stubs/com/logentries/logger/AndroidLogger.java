/*
 * Stand-in for the Logentries Android logger, which the code called under the obfuscated name
 * com.a.a.b_2; written from its caller (LogReport). Nothing is sent to a log service: each line
 * goes to android.util.Log at the matching level.
 */
package com.logentries.logger;

import android.content.Context;
import android.util.Log;

public class AndroidLogger {

    private static final String TAG = "Logentries";

    public static AndroidLogger createInstance(Context context, String token, boolean logHostAddress) {
        return new AndroidLogger();
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }

    public void info(String message) {
        Log.i(TAG, message);
    }

    public void error(String message) {
        Log.e(TAG, message);
    }
}

// Stand-in for the Parse Android SDK (com.parse.Parse, set-up entry point), written from its caller
// (SolnerioApplication). There is no push server here: initialize keeps no keys and opens no connection,
// setLogLevel has no SDK log to tune.
package com.parse;

import android.content.Context;

public class Parse {

    public static void initialize(Context context, String applicationId, String clientKey) {
    }

    public static void setLogLevel(int logLevel) {
    }
}

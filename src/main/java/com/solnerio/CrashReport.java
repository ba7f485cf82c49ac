/*
 * Thin static wrapper over the Mint crash reporter. init starts a session and tags it with the
 * device serial when one is present, and the log methods forward errors, wrapping a plain message
 * or a Throwable in an Exception first.
 */
package com.solnerio;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.splunk.mint.Mint;
import com.solnerio.util.LogUtil;

public class CrashReport {

    public static void init(Context context) {
        Mint.initAndStartSession(context, "YOUR_MINT_API_KEY");
        if (!TextUtils.isEmpty(Build.SERIAL))
            Mint.setUserIdentifier(Build.SERIAL);
    }

    public static void logError(String errorMsg) {
        Mint.logException(new Exception(errorMsg));
    }

    public static void logHandledException(Exception ex) {
        Mint.logException(ex);
        LogUtil.printStackTrace(ex);
    }

    public static void logHandledThrowable(Throwable th) {
        Mint.logException(new Exception(th));
    }
}

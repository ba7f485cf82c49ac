/*
 * Sends tagged log lines to a lazily created remote logger, each formatted as
 * version|tag|contents, and d, i and e also write the line to the local log. A line goes remote
 * only when sLogLevel is at or above the method's threshold. With the default INFO (3), all three
 * levels pass; DEBUG (2) drops info lines, and ERROR (0) keeps only errors.
 */
package com.solnerio;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.logentries.logger.AndroidLogger;
import com.solnerio.network.NetworkUtil;
import com.solnerio.util.LogUtil;

public class LogReport {
    private static final boolean IS_LOG_IP = false;

    private static final String LOGENTRIES_TOKEN = "YOUR_LOGENTRIES_TOKEN";
    private static volatile AndroidLogger logger = null;
    private static final String SEP = "|";
    private static String sVersion;

    public static final int LOG_LEVEL_ERROR  = 0;
    public static final int LOG_LEVEL_DEBUG  = 2;
    public static final int LOG_LEVEL_INFO   = 3;

    /**
     * Stays 0 until init runs, so before then only e and eRemote pass the check, and their
     * getLogger call runs init, which raises the level to INFO for later calls.
     */
    private static int sLogLevel;

    /**
     * Creates the logger on first use by running init with the application instance. The second
     * null check inside the lock stops a thread that waited on the lock from running init again.
     */
    public static AndroidLogger getLogger() {
        if (logger == null) {
            synchronized (LogReport.class) {
                if (logger == null) {
                    init(SolnerioApplication.getInstance());
                }
            }
        }

        return logger;
    }

    /**
     * Replaces any existing logger and resets the level to INFO, so calling it again undoes an
     * earlier setLogLevel. sVersion becomes versionName.versionCode, e.g. "1.2" and 34 give
     * "1.2.34".
     */
    public static void init(Context context) {
        // initialize Logentries logger
        AndroidLogger newLogger = AndroidLogger.createInstance(context, LOGENTRIES_TOKEN, IS_LOG_IP);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            sVersion = packageInfo.versionName + "." + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            sVersion = "Unknown version";
        }
        sLogLevel = LOG_LEVEL_INFO;
        logger = newLogger;
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void d(String tag, String... p) {
        String contents = LogUtil.buildLog(p);
        LogUtil.d(tag, contents);
        if (sLogLevel >= LOG_LEVEL_DEBUG) {
            getLogger().debug(sVersion + SEP + tag + SEP + contents);
        }
    }

    public static void i(String tag, String... p) {
        String contents = LogUtil.buildLog(p);
        LogUtil.d(tag, contents);
        if (sLogLevel >= LOG_LEVEL_INFO) {
            getLogger().info(sVersion + SEP + tag + SEP + contents);
        }
    }

    public static void e(String tag, String... p) {
        String contents = LogUtil.buildLog(p);
        LogUtil.e(tag, contents);
        if (sLogLevel >= LOG_LEVEL_ERROR) {
            getLogger().error(sVersion + SEP + tag + SEP + contents);
        }
    }

    /**
     * Remote-only variants for callers that write the local log themselves. Unlike d, i and e,
     * they are synchronized on the class and build contents only after the level check passes.
     */
    public static synchronized void dRemote(String tag, String... p) {
        if (sLogLevel >= LOG_LEVEL_DEBUG) {
            String contents = LogUtil.buildLog(p);
            getLogger().debug(sVersion + SEP + tag + SEP + contents);
        }
    }

    public static synchronized void iRemote(String tag, String... p) {
        if (sLogLevel >= LOG_LEVEL_INFO) {
            String contents = LogUtil.buildLog(p);
            getLogger().info(sVersion + SEP + tag + SEP + contents);
        }
    }

    public static synchronized void eRemote(String tag, String... p) {
        if (sLogLevel >= LOG_LEVEL_ERROR) {
            String contents = LogUtil.buildLog(p);
            getLogger().error(sVersion + SEP + tag + SEP + contents);
        }
    }

    /**
     * Always sends, with no level check, and puts the current connectivity state between version
     * and tag; the same line is also written to the local debug log.
     */
    public static void imap(String tag, String message) {
        getLogger().debug(sVersion + SEP + NetworkUtil.getConnectivityState(SolnerioApplication.getInstance()) + SEP + tag + SEP + message);
        LogUtil.d(tag, sVersion + SEP + NetworkUtil.getConnectivityState(SolnerioApplication.getInstance()) + SEP + tag + SEP + message);
    }

    /**
     * Joins args with SEP placed only between items, so ("a", "b", "c") gives "a|b|c".
     */
    private static String buildLog(String... args) {
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (String arg : args) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append(SEP);
            }

            builder.append(arg);
        }
        return builder.toString();
    }
}

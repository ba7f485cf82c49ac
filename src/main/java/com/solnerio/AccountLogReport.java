/*
 * Logs one message at a chosen level to both the remote log and the local log. The remote copy
 * gets the account marker prepended as an extra part, while the local copy keeps the original
 * parts.
 */
package com.solnerio;

import com.solnerio.util.LogUtil;

public class AccountLogReport {

    public static void d(String tag, String accountEmail, String... logContent) {
        LogReport.dRemote(tag, prependAccount(accountEmail, logContent));
        LogUtil.d(tag, logContent);
    }

    public static void i(String tag, String accountEmail, String... logContent) {
        LogReport.iRemote(tag, prependAccount(accountEmail, logContent));
        LogUtil.i(tag, logContent);
    }

    public static void e(String tag, String accountEmail, String... logContent) {
        LogReport.eRemote(tag, prependAccount(accountEmail, logContent));
        LogUtil.e(tag, logContent);
    }

    /**
     * Returns a new array one longer than the input, with "a:" plus the account at index 0 and the
     * parts shifted up one, e.g. ("acct", "sync", "ok") gives ["a:acct", "sync", "ok"].
     */
    private static String[]  prependAccount(String accountEmail, String... logContent) {
        String[] allContent = new String[logContent.length + 1];
        allContent[0] = "a:" + accountEmail;
        System.arraycopy(logContent, 0, allContent, 1, logContent.length);
        return allContent;
    }
}

/*
 * Runs Gmail UID SEARCH commands over a raw IMAPProtocol, by message id (X-GM-MSGID) or thread id
 * (X-GM-THRID), and parses UIDs from the untagged SEARCH replies. Both methods treat the last
 * response as the command's status and read results only when it is OK. They then pass all
 * responses to the protocol's handlers and call handleResult, whose ProtocolException is reported
 * and logged instead of thrown.
 */
package com.solnerio.mail;

import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;
import com.solnerio.CrashReport;
import com.solnerio.util.LogUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IMAPUtil {
    private static final String TAG = "IMAPUtil";

    /**
     * Takes only the first number after SEARCH, e.g. "* SEARCH 42 57" gives 42.
     */
    private static final Pattern uidSearchPattern = Pattern.compile("SEARCH (\\d+)");

    /**
     * Captures everything after "SEARCH "; an empty reply "* SEARCH" has no space followed by
     * text, so it does not match.
     */
    private static final Pattern uidSearchByGmailThreadIdPattern = Pattern.compile("SEARCH (.+)");

    public static long getUid(IMAPProtocol protocol, long gmMsgid) {
        // Stays -1 when the search fails or finds nothing; with several SEARCH lines the last
        // match wins.
        long uid = -1;
        Response[] responses = protocol.command("UID SEARCH X-GM-MSGID " + gmMsgid, null);
        Response lastResponse = responses[responses.length - 1];
        if (lastResponse.isOK()) {
            for (int i = 0, len = responses.length; i < len; i++) {
                if (responses[i] instanceof IMAPResponse) {
                    IMAPResponse r = (IMAPResponse) responses[i];
                    if (r.keyEquals("SEARCH")) {
                        String response = r.toString();
                        Matcher matcher = uidSearchPattern.matcher(response);
                        if (matcher.find()) {
                            uid = Long.parseLong(matcher.group(1));
                        }
                        LogUtil.e(TAG, "response: " + r.toString());
                    }
                }
            }
        }
        // Hands every response to the protocol's registered response handlers before the status is
        // checked.
        protocol.notifyResponseHandlers(responses);
        try {
            protocol.handleResult(lastResponse);
        } catch (ProtocolException e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
        }
        return uid;
    }

    public static Long[] getAllUidByGmailThreadId(IMAPProtocol protocol, long gmThreadId) {
        Response[] responses = protocol.command("UID SEARCH X-GM-THRID " + gmThreadId, null);
        Response lastResponse = responses[responses.length - 1];
        // Stays null when nothing matches, so callers get null rather than an empty array.
        Long[] result = null;
        if (lastResponse.isOK()) {
            for (int i = 0, len = responses.length; i < len; i++) {
                if (responses[i] instanceof IMAPResponse) {
                    IMAPResponse r = (IMAPResponse) responses[i];
                    if (r.keyEquals("SEARCH")) {
                        String response = r.toString();
                        Matcher matcher = uidSearchByGmailThreadIdPattern.matcher(response);
                        if (matcher.find()) {
                            // Splits on single spaces, e.g. "12 15 20" gives [12, 15, 20]; a later
                            // SEARCH line replaces the array, and a non-numeric token makes
                            // parseLong throw NumberFormatException, which is not caught here.
                            String[] foundUids = matcher.group(1).split(" ");
                            if (foundUids != null) {
                                result = new Long[foundUids.length];
                                for (int j = 0; j < foundUids.length; j++) {
                                    result[j] = Long.parseLong(foundUids[j]);
                                }
                            }
                        }
                    }
                }
            }
        }
        protocol.notifyResponseHandlers(responses);
        try {
            protocol.handleResult(lastResponse);
        } catch (ProtocolException e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
        }
        return result;
    }

}

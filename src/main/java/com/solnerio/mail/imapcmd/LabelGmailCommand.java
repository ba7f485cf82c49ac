/*
 * Adds or removes a Gmail label on every message of the given Gmail threads by issuing UID STORE
 * with X-GM-LABELS. Each thread id is first resolved to message UIDs through IMAPUtil on the same
 * connection, and all the UIDs go into one command. The result is an array indexed like the
 * server's responses, holding the UID parsed from each untagged FETCH reply. It is null when
 * nothing was sent or when the command did not complete OK.
 */
package com.solnerio.mail.imapcmd;

import android.text.TextUtils;

import com.sun.mail.iap.BadCommandException;
import com.sun.mail.iap.CommandFailedException;
import com.sun.mail.iap.ConnectionException;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;
import com.solnerio.LogReport;
import com.solnerio.mail.IMAPUtil;
import com.solnerio.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LabelGmailCommand implements IMAPFolder.ProtocolCommand {

    private final String TAG = "LabelGmailCommand";
    long[] thread_ids;
    String label;
    boolean set;

    public LabelGmailCommand(long[] thread_ids, String label, boolean set) {
        this.thread_ids = thread_ids;
        // Labels starting with a backslash are sent unquoted, as Gmail system labels. Other labels
        // are escaped and quoted, so the label a"b is sent as "a\"b". A null label stays null.
        if (label != null && !label.startsWith("\\")) {
            this.label = "\"" + escapeLable(label) + "\"";
        } else {
            this.label = label;
        }
        this.set = set;
    }

    private String escapeLable(String label) {
        // Puts a backslash before each double quote or backslash, as IMAP quoted strings require.
        return label.replaceAll("[\"\\\\]", "\\\\$0");
    }

    @Override
    public Object doCommand(IMAPProtocol p) throws BadCommandException, CommandFailedException, ConnectionException, ProtocolException {
        long[] uids = null;


        ArrayList<Long> uid_list = new ArrayList<Long>();
        if (thread_ids != null) {
            for (long t : thread_ids) {
                LogUtil.d(TAG, "LabelGmailCommand t:" + t + "|l:" + this.label + "|isSet:" + this.set);

                // A null result for a thread adds nothing; UIDs from several threads are appended
                // in thread order.
                Long[] ids = IMAPUtil.getAllUidByGmailThreadId(p, t);
                if (ids != null) {
                    uid_list.addAll(Arrays.asList(ids));
                }

            }
        }

        ArrayList<Long> uid_list2 = new ArrayList<Long>();
        for (Long l : uid_list) {
            uid_list2.add(l.longValue());
        }
        // With no UIDs found, there is no message set and no command is sent.
        if (uid_list2.isEmpty()) {
            return uids;
        }
        // With UIDs 7 and 9, set true and label \Starred, this sends UID STORE 7,9 +X-GM-LABELS
        // (\Starred); set false uses - to remove the label.
        String cmd = "UID STORE " + TextUtils.join(",", uid_list2) + " " + (this.set ? "+" : "-") + "X-GM-LABELS (" + this.label  +")";

        LogReport.imap(TAG, "LabelGmailCommand:" + cmd);
        Response[] r = p.command(cmd, null);

        if (r != null) {
            Response response = r[r.length - 1];
            LogReport.imap(TAG, "LabelGmailCommand response:" + response.toString());
            if (response.isOK()) {
                // Sized to all responses, including the tagged one, so slots whose response is not
                // a FETCH stay 0.
                uids = new long[r.length];
                int cnt = r.length;
                for (int i = 0; i < cnt; i++) {
                    if (!(r[i] instanceof IMAPResponse)) {
                        LogUtil.e(TAG, "LabelGmailCommand not instance of IMAP");
                        continue; // skip non-IMAP responses
                    }
                    IMAPResponse resp = (IMAPResponse) r[i];

                    /*from doc
                     * <blockquote type=cite>
    * C: A654 UID FETCH 4827313:4828441  (FLAGS)
    * S: * 23 FETCH (FLAGS (\Seen) UID 4827313)
    * S: * 24 FETCH (FLAGS (\Seen) UID 4827943)
    * S: * 25 FETCH (FLAGS (\Seen) UID 4828442)
    * S: A654 OK UID FETCH completed
    * </blockquote>
    */
                    if (resp.keyEquals("FETCH")) {
                        String s = resp.toString();
                        // Takes the first UID item in the reply text; * 12 FETCH (X-GM-LABELS (a)
                        // UID 4821) yields 4821.
                        Matcher m = pattern.matcher(s);
                        if (m.find()) {
                            long l = Long.parseLong(m.group(1));
                            uids[i] = l;
                        } else {
                            // A FETCH response without a UID item is skipped and its slot stays 0.
                            LogUtil.e(TAG, "LabelGmailCommand FETCH without UID: " + s);
                        }
                        // FETCH response contains UID item
                    }
                }

            }

            // Untagged replies reach the handlers before handleResult can throw for a NO, BAD or
            // BYE result.
            p.notifyResponseHandlers(r);
            p.handleResult(response);
        }

        return uids;

    }

    /**
     * Shared by every call on this instance; it matches the literal UID followed by digits and
     * captures the digits.
     */
    Pattern pattern = Pattern.compile("UID (\\d+)");
}

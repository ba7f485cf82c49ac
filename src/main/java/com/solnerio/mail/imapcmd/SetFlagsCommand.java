/*
 * Adds or removes IMAP flags on a set of messages with one UID STORE command, and returns null in
 * every case. Null or empty input sends nothing. Untagged replies go to the protocol's handlers,
 * and the tagged result passes through handleResult before the per-response logging.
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

import org.apache.commons.lang3.ArrayUtils;

public class SetFlagsCommand implements IMAPFolder.ProtocolCommand {

    private final String TAG = "SetFlagsCommand";
    long[] uids = null;
    boolean set;
    String[] flags = null;

    public SetFlagsCommand(long[] uids, String[] flags, boolean set) {

        this.uids = uids;
        this.flags = flags;
        this.set = set;
    }

    @Override
    public Object doCommand(IMAPProtocol p) throws BadCommandException, CommandFailedException, ConnectionException, ProtocolException {
        if (uids == null || uids.length == 0 || flags == null || flags.length == 0) {
            return null;
        }

        String uid_str = TextUtils.join(",", ArrayUtils.toObject(uids));
        String f_str = TextUtils.join(" ", flags);
        // uids {3, 4}, flags {\Seen, \Flagged} and set false give UID STORE 3,4 -FLAGS (\Seen
        // \Flagged). Flag strings are joined as given, so they must already be valid IMAP flag
        // atoms.
        String cmd = "UID STORE " + uid_str + " " + (set ? "+" : "-") + "FLAGS" + " (" + f_str + ")";
        LogReport.imap(TAG, "SetFlagsCommand:" + cmd);
        Response[] r = p.command(cmd, null);
        p.notifyResponseHandlers(r);

        Response response = r[r.length - 1];
        // handleResult throws on NO, BAD or BYE, so the log line and loop below are reached only
        // after a completed command.
        p.handleResult(response);
        LogReport.imap(TAG, "SetFlagsCommand response:" + response.toString());

        if (response.isOK()) {

            int cnt = r.length;
            for (int i = 0; i < cnt; i++) {
                if (!(r[i] instanceof IMAPResponse)) {
                    LogReport.e(TAG, "not instance of IMAP");
                    continue; // skip non-IMAP responses
                }
                IMAPResponse resp = (IMAPResponse) r[i];
                LogReport.d(TAG, "setFlags response: " + resp.toString());
            }

        }
        return null;

    }

}

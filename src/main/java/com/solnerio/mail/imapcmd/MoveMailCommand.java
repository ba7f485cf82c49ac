/*
 * Sends a single UID MOVE for all the given UIDs, with the folder name encoded in IMAP modified
 * UTF-7 and quoted. On an OK result each response is written to the log. Untagged replies are
 * passed to the protocol's handlers before the result is checked.
 */
package com.solnerio.mail.imapcmd;

import android.text.TextUtils;
import android.util.Log;

import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.BASE64MailboxEncoder;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;
import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.util.LogUtil;

import java.util.ArrayList;

/**
 * Moves messages to another folder with UID MOVE; a protocol error is logged and thrown, else the
 * method returns null.
 */
public class MoveMailCommand implements IMAPFolder.ProtocolCommand {

    private final String TAG = "MoveMailCommand";
    long[] uids = null;
    String toFolder = null;

    public MoveMailCommand(long[] uids, String folderName) {
        this.uids = uids;
        toFolder = folderName;
    }

    @Override
    public Object doCommand(IMAPProtocol p) throws ProtocolException {
        ArrayList<Long> uid_list = new ArrayList<Long>();
        // With uids {12, 15} and folder Archive, the command becomes UID MOVE 12,15 "Archive".
        for (int i = 0; i < uids.length; i++) {
            uid_list.add(uids[i]);
        }
        String cmd = "UID MOVE " + TextUtils.join(",", uid_list) + " \"" + BASE64MailboxEncoder.encode(toFolder) + "\"";
        LogReport.imap(TAG, "MoveMailCommand:" + cmd);
        Response[] r = p.command(cmd, null);
        // The tagged completion is the last response.
        Response response = r[r.length - 1];
        LogReport.imap(TAG, "MoveMailCommand response:" + response.toString());
        if (response.isOK()) {
            int cnt = r.length;
            for (int i = 0; i < cnt; i++) {
                if (!(r[i] instanceof IMAPResponse)) {
                    Log.e(TAG, "MoveMailCommand not instance of IMAP");
                } else {
                    LogUtil.e(TAG, "MoveMailCommand response:" + ((IMAPResponse) r[i]).toString());
                }
            }
        }
        // Untagged replies are delivered even when handleResult then throws.
        p.notifyResponseHandlers(r);
        try {
            p.handleResult(response);
        } catch (ProtocolException e) {
            CrashReport.logHandledException(e);
            e.printStackTrace();
            throw e;
        }
        return null;
    }
}

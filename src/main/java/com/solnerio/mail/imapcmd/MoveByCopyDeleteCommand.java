/*
 * Copies messages to another folder with COPY, or with UID COPY when isUid is set, and returns the
 * COPYUID mapping the server reports, or null when the tagged reply carries none. The destination
 * name is encoded in IMAP modified UTF-7 and quoted. handleResult runs before parsing, so a failed
 * copy throws and parsing only happens on a completed command. Only the copy is sent; nothing here
 * deletes the source messages.
 */
package com.solnerio.mail.imapcmd;

import android.text.TextUtils;

import com.sun.mail.iap.BadCommandException;
import com.sun.mail.iap.CommandFailedException;
import com.sun.mail.iap.ConnectionException;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.CopyUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.BASE64MailboxEncoder;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.UIDSet;
import com.solnerio.LogReport;

import org.apache.commons.lang3.ArrayUtils;

public class MoveByCopyDeleteCommand implements IMAPFolder.ProtocolCommand {

    private final String TAG = "MoveByCopyDeleteCommand";
    long[] uids = null;
    String toFolder = null;
    boolean isUid;

    public MoveByCopyDeleteCommand(long[] uids, boolean isUid, String folderName) {
        this.uids = uids;
        toFolder = folderName;
        this.isUid = isUid;
    }

    @Override
    public Object doCommand(IMAPProtocol p) throws BadCommandException, CommandFailedException, ConnectionException, ProtocolException {

        // uids {4, 6} with isUid true give UID COPY 4,6 followed by the quoted, encoded folder
        // name.
        String cmd = (isUid ? "UID COPY " : "COPY ") + TextUtils.join(",", ArrayUtils.toObject(uids)) + " \"" + BASE64MailboxEncoder.encode(toFolder) + "\"";
        LogReport.imap(TAG, "MoveByCopyDeleteCommand:" + cmd);
        Response[] r = p.command(cmd, null);
        p.notifyResponseHandlers(r);

        Response response = r[r.length - 1];
        CopyUID copyuid = null;
        p.handleResult(response);

        LogReport.imap(TAG, "MoveByCopyDeleteCommand response: " + response.toString());

        byte b;
        // Skips ahead to the response-code bracket; readByte yields 0 at the end of the line,
        // which means there is no response code.
        while ((b = response.readByte()) > 0 && b != '[')
            ;
        if (b == 0) {
            return copyuid;
        }
        String s = response.readAtom();
        // For a reply like OK [COPYUID 500 4,6 90:91], the values are validity 500, source set 4,6
        // and destination set 90:91, whose UIDs pair up in order.
        if (s.equalsIgnoreCase("COPYUID") && response.isOK()) {
            long uidvalidity = response.readLong();
            String src = response.readAtom();
            String dst = response.readAtom();

            UIDSet[] srcuids = UIDSet.parseUIDSets(src);
            UIDSet[] dstuids = UIDSet.parseUIDSets(dst);

            LogReport.d(TAG, "MoveByCopyDeleteCommand|src:" + src + "|" + srcuids.length + "|dst:" + dst + "|" + dstuids.length);
            copyuid = new CopyUID(uidvalidity, srcuids, dstuids);
        }

        return copyuid;
    }

}

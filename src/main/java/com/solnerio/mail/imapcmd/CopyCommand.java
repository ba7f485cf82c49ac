/*
 * Sends one IMAP COPY for a comma-joined list of message ids to a target mailbox, then returns the
 * tagged result as a Boolean.
 */
package com.solnerio.mail.imapcmd;

import android.text.TextUtils;

import com.sun.mail.iap.BadCommandException;
import com.sun.mail.iap.CommandFailedException;
import com.sun.mail.iap.ConnectionException;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.BASE64MailboxEncoder;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.solnerio.LogReport;

import org.apache.commons.lang3.ArrayUtils;

public class CopyCommand implements IMAPFolder.ProtocolCommand {
	private final String TAG = "CopyCommand";
	
	long[] uids = null;
	boolean isUid;
	String toFolder = null;
	
	public CopyCommand(long[] uids, boolean isUid, String toFolder) {
		this.uids = uids;
		this.toFolder = toFolder;
		this.isUid = isUid;
	}
	
	@Override
	public Object doCommand(IMAPProtocol p) throws BadCommandException, CommandFailedException,
			ConnectionException, ProtocolException {

		// Boxes the ids and joins them with commas, so {5, 9, 12} becomes "5,9,12".
		String uidsStr = TextUtils.join(",", ArrayUtils.toObject(uids));
		
		// The mailbox name is encoded with BASE64MailboxEncoder and quoted, so names with
		// non-ASCII characters or spaces stay one IMAP argument.
		String command = "COPY " + uidsStr + " \"" + BASE64MailboxEncoder.encode(toFolder) + "\"";
		// With the prefix the server reads the ids as UIDs rather than sequence numbers.
		if(isUid) command = "UID " + command;
		
		LogReport.imap(TAG, TAG + ":" + command);
        Response[] r = p.command(command, null);

        // The last element is the tagged completion; earlier ones are untagged responses.
        Response response = r[r.length-1];
        
        p.notifyResponseHandlers(r);

        // handleResult raises the library's exceptions for NO, BAD or BYE completions.
        p.handleResult(response);
        
        LogReport.imap(TAG, TAG + " response: " + response.toString());
        
        return response.isOK() ? Boolean.TRUE : Boolean.FALSE;
	}
}

/*
 * MailMessageInfo subclass with no behaviour of its own: its one constructor forwards the IMAP
 * envelope, flags, part result, UID, time, extra provider info and remote folder id unchanged.
 */
package com.solnerio.model;

import com.sun.mail.imap.protocol.ENVELOPE;
import com.sun.mail.imap.protocol.FLAGS;
import com.solnerio.customize.gmail.GmailExtraInfo;

import java.util.Date;

public class GmailMessageInfo extends MailMessageInfo {

    public GmailMessageInfo(ENVELOPE env, FLAGS flags, PartResult result,
                            long uid, Date time, GmailExtraInfo gmailInfo, int remoteFolderID) {
        super(env, flags, result, uid, time, gmailInfo, remoteFolderID);
    }
}

/*
 * Bundles what is gathered for one message: its IMAP envelope and flags, the parsed part content,
 * the UID, the date, extra state and a fetch status code, each stored exactly as given.
 */
package com.solnerio.model;

import com.sun.mail.imap.protocol.ENVELOPE;
import com.sun.mail.imap.protocol.FLAGS;

import java.util.Date;

public class MailMessageInfo {

	public ENVELOPE envelope;

	public FLAGS flags;

	public PartResult partResult;

	public long uid;

	public Date date;

	public MailExtraInfo extra;

	public int fetch_status;

	public MailMessageInfo(ENVELOPE envelope, FLAGS flags,
			PartResult partResult, long uid, Date date, MailExtraInfo extra,
			int fetch_status) {

		this.envelope = envelope;
		this.flags = flags;
		this.partResult = partResult;
		this.uid = uid;
		this.date = date;
		this.extra = extra;
		this.fetch_status = fetch_status;
	}
}

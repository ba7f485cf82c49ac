/*
 * Carries a sender address, a part index string and the IMAP body structure of that part together.
 */
package com.solnerio.model;

import com.sun.mail.imap.protocol.BODYSTRUCTURE;

public class PartInfo {

	public String senderEmail;

	public String partIndex;

	public BODYSTRUCTURE structure;

	public PartInfo(String senderEmail, String partIndex,
			BODYSTRUCTURE structure) {

		this.senderEmail = senderEmail;
		this.partIndex = partIndex;
		this.structure = structure;
	}
}

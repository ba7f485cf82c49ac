/*
 * A JavaMail MIME message that keeps the Message-ID passed to its constructor instead of one the
 * library would generate.
 */
package com.solnerio.mail.model;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class WemailMimeMessage extends MimeMessage {
	String mMimeHeaderMessageId;
	
	public WemailMimeMessage(Session session, String id) {
		super(session);
		mMimeHeaderMessageId = id;
	}
	
	
	/**
	 * JavaMail calls this while updating headers, e.g. during saveChanges, and this writes the
	 * stored id.
	 */
	@Override
	protected void updateMessageID() throws MessagingException {
		setHeader("Message-ID", mMimeHeaderMessageId);
	}

}

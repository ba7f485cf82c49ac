package com.solnerio.mail.model;

import com.google.code.javax.mail.IllegalWriteException;
import com.google.code.javax.mail.Session;
import com.google.code.javax.mail.internet.MimeMessage;

/**
 * Message subclass that writes a caller-chosen Message-ID header instead of a generated one.
 */
public class WemailMimeMessage extends MimeMessage {
	String mMimeHeaderMessageId;
	
	public WemailMimeMessage(Session session, String id) {
		super(session);
		mMimeHeaderMessageId = id;
	}
	
	
	@Override
	protected void updateMessageID() throws IllegalWriteException {
		setHeader("Message-ID", mMimeHeaderMessageId);
	}

}

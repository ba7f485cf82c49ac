/*
 * Carries the id of the message that a send-mail task handles.
 */
package com.solnerio.mail.task;

public class SendMailTaskArgument {

	public long messageId;
	
	public SendMailTaskArgument() {
		
	}
	
	public SendMailTaskArgument(long messageId) {
		this.messageId = messageId;
	}

}

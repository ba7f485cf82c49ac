/*
 * Wraps the list of message ids for a fetch-attachment task, keeping the caller's list reference.
 */
package com.solnerio.mail.task;

import java.util.ArrayList;

public class FetchAttachmentTaskArgument {
	public ArrayList<Long> messageIds;

	public FetchAttachmentTaskArgument() {
		
	}
	
	public FetchAttachmentTaskArgument(ArrayList<Long> messageIds) {
		this.messageIds = messageIds;
	}
}

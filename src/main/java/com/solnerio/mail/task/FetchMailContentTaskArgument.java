/*
 * Wraps the list of message ids for a fetch-mail-content task, keeping the caller's list
 * reference.
 */
package com.solnerio.mail.task;

import java.util.ArrayList;

public class FetchMailContentTaskArgument {
	public ArrayList<Long> messageIds;

	public FetchMailContentTaskArgument() {
		
	}
	
	public FetchMailContentTaskArgument(ArrayList<Long> messageIds) {
		this.messageIds = messageIds;
	}
}

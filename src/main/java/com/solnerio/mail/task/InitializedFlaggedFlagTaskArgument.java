/*
 * Holds the inputs of the task that initializes the flagged flag: a local folder name, a thread id
 * and a list of message ids, stored without copying.
 */
package com.solnerio.mail.task;

import java.util.ArrayList;

public class InitializedFlaggedFlagTaskArgument {
	public String localFolder;
	public long threadId;
	public ArrayList<Long> messageIds;

	public InitializedFlaggedFlagTaskArgument() {

	}

	public InitializedFlaggedFlagTaskArgument(String localFolder, long threadId, ArrayList<Long> messageIds) {
		this.localFolder = localFolder;
		this.threadId = threadId;
		this.messageIds = messageIds;
	}
}

/*
 * Carries a delete-mail task's inputs: message uids, the folder named fromFolder, and a request
 * code.
 */
package com.solnerio.mail.task;

public class DeleteMailTaskArgument {
	public long[] uids;
	public String fromFolder;
	public int toRequestCode;
	
	public DeleteMailTaskArgument() {
		
	}
	
	public DeleteMailTaskArgument(long[] uids, String folder, int requestCode) {
		this.uids = uids;
		this.fromFolder = folder;
		this.toRequestCode = requestCode;
	}
}

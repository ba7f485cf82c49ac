/*
 * Describes a move-mail task: messages identified by uid and by message id, the source and target
 * folder names, and a request code.
 */
package com.solnerio.mail.task;

public class MoveMailTaskArgument {
	public long[] uids;
	public long[] msgIds;
	public String fromFolder;
	public String toFolder;
	public int toRequestCode;
	
	public MoveMailTaskArgument() {
		
	}
	
	/**
	 * Argument order matches field order, and the arrays are kept by reference.
	 */
	public MoveMailTaskArgument(long[] uids, long[] msgIds, String fromFolder,
			String toFolder, int toRequestCode) {
		super();
		this.uids = uids;
		this.msgIds = msgIds;
		this.fromFolder = fromFolder;
		this.toFolder = toFolder;
		this.toRequestCode = toRequestCode;
	}
}

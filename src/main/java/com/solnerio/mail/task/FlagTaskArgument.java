/*
 * Describes a flag task: messages given both by uid and by message id in one folder, the flag
 * names, and a boolean named set.
 */
package com.solnerio.mail.task;

public class FlagTaskArgument {
	public long[] uids;
	public long[] msgIds;
	public String folder;
	public String[] flags;
	public boolean set;
	
	public FlagTaskArgument() {
		
	}
	
	/**
	 * Both id arrays and the flags array are stored by reference, not copied.
	 */
	public FlagTaskArgument(long[] uids, long[] msgIds, String folder,
			String[] flags, boolean set) {
		super();
		this.uids = uids;
		this.msgIds = msgIds;
		this.folder = folder;
		this.flags = flags;
		this.set = set;
	}

}

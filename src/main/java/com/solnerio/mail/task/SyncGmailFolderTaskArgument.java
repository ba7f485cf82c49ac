/*
 * Describes a Gmail folder sync: the folder name, whether it is a special folder, message uids and
 * a force_sync flag.
 */
package com.solnerio.mail.task;

public class SyncGmailFolderTaskArgument {

	public String folder;
	public long[] uids;
	public boolean force_sync;
	public boolean is_special_folder;
	
	public SyncGmailFolderTaskArgument() {
		
	}
	
	/**
	 * The parameter order differs from the field order, because is_special_folder comes before
	 * uids, so callers must pass them in this order.
	 */
	public SyncGmailFolderTaskArgument(String folder, boolean is_special_folder, long[] uids, boolean force_sync) {
		this.folder = folder;
		this.uids = uids;
		this.force_sync = force_sync;
		this.is_special_folder = is_special_folder;
	}
	
}

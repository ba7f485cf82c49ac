/*
 * Holds the inputs of a sync-folders task: a list of folder names, one local folder, a sync amount
 * and a forceSync flag.
 */
package com.solnerio.mail.task;

import java.util.ArrayList;

public class SyncFoldersTaskArgs {
	
	
	
	public ArrayList<String> folders;
	public String localFolder;
	public int syncAmount;
	public boolean  forceSync;

	public SyncFoldersTaskArgs(ArrayList<String> folders, String localFolder,
			int syncAmount, boolean forceSync) {
		super();
		this.folders = folders;
		this.localFolder = localFolder;
		this.syncAmount = syncAmount;
		this.forceSync = forceSync;
	}
	

	/**
	 * Leaves folders and localFolder null, syncAmount 0 and forceSync false.
	 */
	public SyncFoldersTaskArgs() {
		super();
	}

}

/*
 * Holds the inputs of a check-new-mail task: a list of remote folder names, one local folder name
 * and a request code. The list reference is stored as given.
 */
package com.solnerio.mail.task;

import java.util.ArrayList;

public class CheckNewMailTaskArgument {
	public ArrayList<String> remoteFolders;
	public String localFolder;
	public int requestCode;
	
	public CheckNewMailTaskArgument() {
		
	}
	
	public CheckNewMailTaskArgument(ArrayList<String> remoteFolders, String localFolder, int requestCode) {
		this.remoteFolders = remoteFolders;
		this.localFolder = localFolder;
		this.requestCode = requestCode;
	}
	
}

/*
 * Holds the inputs for loading older mail: a list of remote folder names, an amount and a request
 * code, all stored as given.
 */
package com.solnerio.mail.task;

import java.util.ArrayList;

public class LoadOldMailTaskArgument {
	public ArrayList<String> remoteFolders;
	public int amount;
	public int requestCode;
	
	public LoadOldMailTaskArgument() {
		
	}
	
	public LoadOldMailTaskArgument(ArrayList<String> remoteFolders, int amount, int requestCode) {
		this.remoteFolders = remoteFolders;
		this.amount = amount;
		this.requestCode = requestCode;
	}
	
	
}

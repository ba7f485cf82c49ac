/*
 * Holds the inputs for loading mail by contact: remote folder names, the contact's email address,
 * a maximum amount and a request code.
 */
package com.solnerio.mail.task;

import java.util.ArrayList;

public class LoadMailByContactTaskArgument {
	public ArrayList<String> remoteFolders;
	public String contactEmail;
	public int maxAmount;
	public int requestCode;
	
	public LoadMailByContactTaskArgument() {
		
	}
	
	/**
	 * Values are stored as given, and nothing here checks that maxAmount is positive.
	 */
	public LoadMailByContactTaskArgument(ArrayList<String> remoteFolders, String contactEmail,
			int maxAmount, int requestCode) {
		super();
		this.remoteFolders = remoteFolders;
		this.contactEmail = contactEmail;
		this.maxAmount = maxAmount;
		this.requestCode = requestCode;
	}
	
	
}

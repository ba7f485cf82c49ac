/*
 * Holds the inputs for loading mail by label: the label, a replaceSpecialCharacter flag, a maximum
 * amount and a request code. Fields are assigned directly, with no checks.
 */
package com.solnerio.mail.task;

public class LoadMailByLabelTaskArgument {
	public String label;
	public boolean replaceSpecialCharacter;
	public int maxAmount;
	public int requestCode;
	
	public LoadMailByLabelTaskArgument() {
		
	}
	
	public LoadMailByLabelTaskArgument(String label, boolean replaceSpecialCharacter,
			int maxAmount, int requestCode) {
		super();
		this.label = label;
		this.maxAmount = maxAmount;
		this.replaceSpecialCharacter = replaceSpecialCharacter;
		this.requestCode = requestCode;
	}
	
	
}

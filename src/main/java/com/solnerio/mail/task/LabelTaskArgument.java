/*
 * Carries a label task's inputs: the label name, an array of Gmail thread ids and a boolean named
 * set.
 */
package com.solnerio.mail.task;

public class LabelTaskArgument {
	public String label;
	public long[] gmail_thread_ids;
	public boolean set;
	
	public LabelTaskArgument() {
		
	}
	
	
	public LabelTaskArgument(String label, long[] gmail_thread_ids, boolean set) {
		super();
		this.label = label;
		this.gmail_thread_ids = gmail_thread_ids;
		this.set = set;
	}
	
	
}

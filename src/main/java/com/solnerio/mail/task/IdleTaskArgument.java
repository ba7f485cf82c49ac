/*
 * Carries an idle task's operation code, START (0) or STOP (1); the no-arg constructor leaves it
 * 0, which is START.
 */
package com.solnerio.mail.task;

public class IdleTaskArgument {
	public static final int START = 0;
	public static final int STOP = 1;


	public int operation;
	
	public IdleTaskArgument() {
		
	}
	
	public IdleTaskArgument(int operation) {
		this.operation = operation;
	}
	
}

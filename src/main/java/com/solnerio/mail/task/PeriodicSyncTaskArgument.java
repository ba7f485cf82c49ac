/*
 * Argument type for the periodic sync task; it has no fields.
 */
package com.solnerio.mail.task;

public class PeriodicSyncTaskArgument {
	
}

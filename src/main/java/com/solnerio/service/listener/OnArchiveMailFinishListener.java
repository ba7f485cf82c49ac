/*
 * Callback pair for an archive job: either the archived message ids or the failure.
 */
package com.solnerio.service.listener;

public abstract class OnArchiveMailFinishListener {

	public abstract void onArchived(long[] messageIds);

	public abstract void onError(Exception ex);

}

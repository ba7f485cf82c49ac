/*
 * Callbacks for a message added to an account folder, carrying its ids, type and flags, or a
 * failure.
 */
package com.solnerio.listener;

public abstract class OnMessageAddedListener {
	public abstract void onMessageAdded(String account, String folder,
			long gid, long tid, long mid, long uid, int messageType, boolean hasUserAction,
			boolean isNew, boolean isNotifyAccount);

	public abstract void onFailed(final Exception e);
}

package com.solnerio.listener;

public abstract class OnMessageAddedListener {
	public abstract void onMessageAdded(String messageId, String messageUid,
			long mailId, long folderId, long age, long date, int size, boolean seen,
			boolean flagged, boolean viewed, boolean replied);

	public abstract void onFailed(final Exception e);
}

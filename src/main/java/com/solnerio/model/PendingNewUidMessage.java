/*
 * Records a stored message's id, its temporary UID and its folder; these values cannot change
 * after construction.
 */
package com.solnerio.model;

public class PendingNewUidMessage {
	private long msgId;
	private long tempUid;
	private String folder;

	public PendingNewUidMessage(long msgId, long tempUid, String folder) {
		this.msgId = msgId;
		this.tempUid = tempUid;
		this.folder = folder;
	}

	public long getMsgId() {
		return msgId;
	}

	public long getTempUid() {
		return tempUid;
	}

	public String getFolder() {
		return folder;
	}
}

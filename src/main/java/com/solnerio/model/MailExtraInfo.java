/*
 * Holds a message's UID along with its seen and flagged states, as public fields that can also be
 * read through the two getters.
 */
package com.solnerio.model;

public class MailExtraInfo {

	public long uid;

	public boolean seen;

	public boolean flagged;

	public MailExtraInfo() {

	}

	public MailExtraInfo(long uid, boolean seen, boolean flagged) {
		this.uid = uid;
		this.seen = seen;
		this.flagged = flagged;
	}

	public boolean isSeen() {
		return seen;
	}

	public boolean isFlagged() {
		return flagged;
	}
}

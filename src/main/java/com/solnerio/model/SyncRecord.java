/*
 * Records the last sync time and last UID for one account address and folder, together with an id
 * and a request code. Each field has both a getter and a setter.
 */
package com.solnerio.model;

public class SyncRecord {

	private long id;
	private String email;
	private String folder;
	private long lastTime;
	private long lastUid;
	private int requestCode;

	/**
	 * Stores all six values exactly as given, without any checks.
	 */
	public SyncRecord(long id, String email, String folder, long lastTime, long lastUid, int requestCode) {
		this.id = id;
		this.email = email;
		this.folder = folder;
		this.lastTime = lastTime;
		this.lastUid = lastUid;
		this.requestCode = requestCode;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public long getLastUid() {
		return lastUid;
	}

	public void setLastUid(long lastUid) {
		this.lastUid = lastUid;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

}

package com.solnerio.model;

import android.text.TextUtils;

/**
 * An IMAP folder belonging to one account, identified for equality by its account, name and UID
 * validity value.
 */
public class MailFolder {

	String name;
	String accountEmail;

	String[] attributes;

	long uidValidity;

	public MailFolder(String name, String accountEmail, String[] attributes,
			long uidValidity) {
		this.name = name;
		this.accountEmail = accountEmail;
		this.attributes = attributes;
		this.uidValidity = uidValidity;
	}

	/**
	 * Two folders are equal when their account, name and uidValidity match; folders of one server
	 * can share a uidValidity value. hashCode is derived from uidValidity, so equal folders hash
	 * alike.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof MailFolder) {
			if (o == this)
				result = true;
			else {
				MailFolder folder = (MailFolder) o;
				if (folder.uidValidity == this.uidValidity && TextUtils.equals(folder.name, this.name)
						&& TextUtils.equals(folder.accountEmail, this.accountEmail))
					result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		return (int) (uidValidity ^ (uidValidity >>> 32));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getAttributes() {
		return attributes;
	}

	public void setAttributes(String[] attributes) {
		this.attributes = attributes;
	}

	public long getUidValidity() {
		return uidValidity;
	}

	public void setUidValidity(long uidValidity) {
		this.uidValidity = uidValidity;
	}

	public String getAccountEmail() {
		return accountEmail;
	}

	public void setAccountEmail(String accountEmail) {
		this.accountEmail = accountEmail;
	}

}

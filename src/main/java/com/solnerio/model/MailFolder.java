package com.solnerio.model;

/**
 * An IMAP folder belonging to one account, identified for equality by its UID validity value.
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
	 * Two folders are equal whenever their uidValidity matches, regardless of name or account.
	 * hashCode is derived from uidValidity, so hash-based collections follow this equality.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof MailFolder) {
			if (o == this)
				result = true;
			else {
				if (((MailFolder) o).uidValidity == this.uidValidity)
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

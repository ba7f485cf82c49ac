/*
 * Pairs one header field name with its value, both as public fields.
 */
package com.solnerio.model;

public class MailHeader {

	public String field;

	public String value;

	public MailHeader() {

	}

	public MailHeader(String field, String value) {
		this.field = field;
		this.value = value;
	}
}

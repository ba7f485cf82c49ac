/*
 * Turns a string of email addresses into Member entries by passing the parsed InternetAddress
 * array and the recipients list to SolnerioUtil.fillMemberWithAddress; a null or empty source does
 * nothing.
 */
package com.solnerio.mail3;

import android.text.TextUtils;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import com.solnerio.model.Member;
import com.solnerio.util.SolnerioUtil;

import java.util.ArrayList;

public class MemberAddressParser {

	public void parseAddresses(String source, ArrayList<Member> recipients)
			throws AddressException {
		if (!TextUtils.isEmpty(source)) {
			InternetAddress[] addresses = InternetAddress.parse(source);
			SolnerioUtil.fillMemberWithAddress(addresses, recipients);
		}
	}

	/**
	 * Returns false instead of throwing when the source fails to parse.
	 */
	public boolean tryParseAddresses(String source,
			ArrayList<Member> recipients) {
		try {
			parseAddresses(source, recipients);
			return true;
		} catch (AddressException e) {
			e.printStackTrace();
			return false;
		}
	}
	
}

/*
 * Represents a mail participant as a name and an address, with equality and hashing by the address
 * ignoring case. The display helpers guess a name from the address when none is set, and join
 * member names into a capped list followed by a count of the rest. A list of members is stored as
 * one string of name and address pairs separated by ||, which serializeToString writes and
 * deserializeToMemberArray reads back.
 */
package com.solnerio.model;

import android.content.Context;
import android.text.TextUtils;

import com.solnerio.SolnerioApplication;
import com.wemail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class Member implements Serializable {

	public String name;
	public String email;

	public static final String SERIALIZE_DELIMITER = "||";
	public static final String SERIALIZE_DELIMITER_REGEX = "\\|\\|";

	public Member() {

	}

	public Member(String name, String address) {
		this.name = name;
		this.email = address;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the localized "me" string when currentContact has the same address ignoring case, as
	 * equals decides.
	 */
	public String getName(Member currentContact) {
		return this.equals(currentContact) ? SolnerioApplication.getInstance()
				.getString(R.string.me) : getName();
	}

	public String getName() {
		return name == null || name.equals("") ? guessNameFromEmail(email)
				: name;
	}

	public String getEmail() {
		return email;
	}

	private String guessNameFromEmail(String email) {
		int indexOfAt = email.indexOf('@');
		String namePart = email;
		if (indexOfAt > 0 && indexOfAt <= email.length()) {
			namePart = email.substring(0, indexOfAt);
		}
		if (namePart.length() > 1) {
			namePart = namePart.substring(0, 1).toUpperCase()
					+ namePart.substring(1);
		}
		return namePart;
	}

	@Override
	public String toString() {
		return name == null || name.equals("") ? email : name + " <" + email
				+ ">";
	}

	@Override
	public int hashCode() {
		return email.toLowerCase().hashCode();
	}

	/**
	 * we think two contact is same as long as it has same email address
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null) {
			if (o == this)
				result = true;
			else if (o instanceof Member) {
				// Compares the lower-cased addresses, matching hashCode.
				if (email.toLowerCase().equals(((Member) o).email.toLowerCase()))
					result = true;
				else
					result = false;
			}
		}
		return result;
	}

	/**
	 * Joins all names with "; " when there are at most maxNumber contacts. Otherwise it shows the
	 * first maxNumber names, then " & ", the remaining count and the localized more string; five
	 * contacts with maxNumber 3 show three names and a count of 2.
	 */
	public static String getNames(Context context,
			Collection<Member> contacts, int maxNumber) {
		String more = context.getString(R.string.more);
		ArrayList<String> discoverContactNames = new ArrayList<String>();
		ArrayList<String> discoverNames = new ArrayList<String>();

		// discover names
		for (Member discoverContact : contacts) {
			discoverContactNames.add(discoverContact.getName());
		}
		String names = "";
		if (contacts.size() <= maxNumber) {
			names += TextUtils.join("; ", discoverContactNames);
		} else {
			// just show names less than maxNumber
			for (int i = 0; i < maxNumber; i++) {
				discoverNames.add(discoverContactNames.get(i));
			}
			names += TextUtils.join("; ", discoverNames) + " & "
					+ (contacts.size() - maxNumber) + " " + more;
		}
		return names;

	}

	/**
	 * Works like the method above, but a contact whose address matches currentContact is shown as
	 * the localized "me" and placed first, taking one of the maxNumber slots in the capped case.
	 * Unlike equals, this match is case-sensitive.
	 */
	public static String getNames(Context context,
			Collection<Member> contacts, Member currentContact, int maxNumber) {
		String me = context.getString(R.string.me);
		String more = context.getString(R.string.more);

		boolean meContact = false;
		ArrayList<String> discoverContactNames = new ArrayList<String>();
		ArrayList<String> discoverNames = new ArrayList<String>();

		// discover names
		for (Member discoverContact : contacts) {
			if (discoverContact.getEmail().equals(currentContact.getEmail())) {
				meContact = true;
			} else {
				discoverContactNames.add(discoverContact.getName());
			}
		}
		String names = "";
		if (contacts.size() <= maxNumber) {
			names += (meContact ? me + "; " : "")
					+ TextUtils.join("; ", discoverContactNames);
		} else {
			if (meContact)
				discoverNames.add(me);
			// just show names less than maxNumber
			for (int i = 0; i < maxNumber - (meContact ? 1 : 0); i++) {
				discoverNames.add(discoverContactNames.get(i));
			}
			names += TextUtils.join("; ", discoverNames) + " & "
					+ (contacts.size() - maxNumber) + " " + more;
		}
		return names;

	}

	/**
	 * Writes name, delimiter, address for each member, with a delimiter between members and none
	 * at the end; getName supplies a guessed name when none is set. A null array gives an empty
	 * string.
	 */
	public static String serializeToString(Member[] members) {
		if (members == null)
			return "";
		int count = members.length;
		String result = "";
		for (int i = 0; i < count; i++) {
			result += members[i].getName();
			result += SERIALIZE_DELIMITER;
			result += members[i].getEmail();
			if (i < count - 1)
				result += SERIALIZE_DELIMITER;
		}
		return result;
	}

	/**
	 * Splits on || and pairs consecutive pieces as name and address; fewer than two pieces gives
	 * null.
	 */
	public static Member[] deserializeToMemberArray(String memberString) {
		String[] splitString = memberString.split(SERIALIZE_DELIMITER_REGEX);
		if (splitString.length <= 1) {
			return null;
		}
		Member[] members = new Member[splitString.length / 2];
		for (int j = 0; j < splitString.length; j += 2) {
			members[j / 2] = new Member(splitString[j], splitString[j + 1]);
		}
		return members;
	}

	public boolean containIn(String[] emails) {
		String email = getEmail();
		for (String em : emails) {
			if (em.equalsIgnoreCase(email))
				return true;
		}
		return false;
	}
}

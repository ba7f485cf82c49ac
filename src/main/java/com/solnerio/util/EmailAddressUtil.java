/*
 * Helpers that check an address against Android's email pattern, take its part before the at sign,
 * and match Apple mail domains.
 */
package com.solnerio.util;

import android.text.TextUtils;
import android.util.Patterns;

public class EmailAddressUtil {
	public static boolean isValidEmail(CharSequence email) {
		if(email == null)
			return false;
	    return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static String fetchEmailUsername(String email){
		String username = "";
		if (TextUtils.isEmpty(email)) {
			username = "";
		} else {
			int indx = email.indexOf("@");
			if (indx > 0) {
				username = email.substring(0, indx);
			} else {
				username = email;
			}
		}
		return username;
	}

	public static boolean isICloud(String emailAddress){
		return emailAddress != null && (emailAddress.endsWith("@icloud.com") || emailAddress.endsWith("@me.com") || emailAddress.endsWith("@mac.com"));
	}
}

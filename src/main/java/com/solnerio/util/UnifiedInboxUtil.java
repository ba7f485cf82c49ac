/*
 * Allows the SP filter only when at least one account has provider 0. The Context overload loads
 * the accounts through AccountHelper and then uses the array overload.
 */
package com.solnerio.util;

import android.content.Context;

import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;

public class UnifiedInboxUtil {

	public static boolean allowSPFilter(Context context) {
		Account[] accounts = AccountHelper.getAccounts(context);
		return allowSPFilter(accounts);
	}

	public static boolean allowSPFilter(Account[] accounts) {
		return hasGmailAccount(accounts);
	}

	public static boolean hasGmailAccount(Account[] accounts) {
		// The loop stops at the first match. An empty array returns false.
		boolean hasGmailAccount = false;

		for (Account account : accounts) {
			// provider 0 is Gmail
			if (account.getProvider() == 0) {
				hasGmailAccount = true;
				break;
			}
		}
		return hasGmailAccount;
	}

}

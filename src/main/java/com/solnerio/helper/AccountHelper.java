/*
 * Stores the app's mail accounts in the Android AccountManager under the type "com.wemail",
 * keeping every setting as a string user-data entry named by the USER_DATA_* keys, and rebuilds
 * Account models from those entries. save either rewrites the entries of an existing account or
 * creates one through addAccount. Reads go through getAccounts, which serves a static cache while
 * it is valid and the app is in the foreground, and rebuilds it from AccountManager otherwise.
 * Write paths clear isAccountCacheValid so the next read rebuilds. The lookups by email, push guid
 * and provider all scan getAccounts. deleteAccount clears local data, while
 * removeAccountFromAccountManager removes the system entry.
 */
package com.solnerio.helper;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.solnerio.SolnerioApplication;
import com.solnerio.appwidget.WeMailAppWidgetProvider;
import com.solnerio.appwidget.WidgetRefreshHelper;
import com.solnerio.database.DataSource;
import com.solnerio.mail.MailServerConfig;
import com.solnerio.mail.MailServerConfigHelper;
import com.solnerio.mail.Protocol;
import com.solnerio.mail.SecurityType;
import com.solnerio.mail.ServerInformation;
import com.solnerio.model.Account;
import com.solnerio.model.AliasAddress;
import com.solnerio.util.AccountIndicatorUtil;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.FileUtil;
import com.solnerio.util.SolnerioUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AccountHelper {
	private static final String TAG = "AccountHelper";
	/**
	 * User-data keys. Numbers and booleans are written with String.valueOf or Integer.toString and
	 * parsed back in getAccountsFromAccountManager, so a stored value must stay parseable.
	 */
	public static final String USER_DATA_AUTH_TYPE = "auth_type";
	public static final String USER_DATA_EMAIL = "email";
	public static final String USER_DATA_NAME = "name";
	public static final String USER_DATA_PROVIDER = "provider";
	public static final String USER_DATA_VERIFIED = "verified";
	public static final String USER_DATA_PUSH_GUID = "push_guid";
	public static final String USER_DATA_IS_REGISTERED = "isRegistered";
	public static final String USER_DATA_INCOMING_SERVER_PASSWORD = "password";
	public static final String USER_DATA_INCOMING_SERVER_USERNAME = "incoming_server_username";
	public static final String USER_DATA_OUTGOING_SERVER_PASSWORD = "outgoing_server_password";
	public static final String USER_DATA_OUTGOING_SERVER_USERNAME = "outgoing_server_username";
	public static final String USER_DATA_ACCESS_TOKEN = "access_token";
	public static final String USER_DATA_REFRESH_TOKEN = "refresh_token";
	public static final String USER_DATA_COLOR = "color";

	/**
	 * These server keys are written only for provider 5, which getAccountProviderName calls IMAP.
	 * Other providers get their servers from MailServerConfigHelper when the model is rebuilt.
	 */
	public static final String USER_DATA_IMAP_HOST = "imap_host";
	public static final String USER_DATA_IMAP_PORT = "imap_port";
	public static final String USER_DATA_IMAP_SECURITY_TYPE = "imap_security_type";
	public static final String USER_DATA_SMTP_HOST = "smtp_host";
	public static final String USER_DATA_SMTP_PORT = "smtp_port";
	public static final String USER_DATA_SMTP_SECURITY_TYPE = "smtp_security_type";

	/**
	 * Guards AccountManager access and the cache flag. Many readers may hold the read lock at
	 * once, but the write lock excludes them all.
	 */
	private final static ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

	/**
	 * Last array built by getAccountsFromAccountManager. getAccounts returns this same array, so
	 * all callers share its elements.
	 */
	private static Account[] accountsCache;

	/**
	 * Email to provider memo filled by getAccountProvider. This class never removes entries, so a
	 * value stays for the life of the process.
	 */
	private static HashMap<String, Integer> providerMap = new HashMap<String, Integer>();

	/**
	 * Set true only after a full rebuild. It is cleared by save, by
	 * removeAccountFromAccountManager and by that method's removal callback.
	 */
	private static volatile boolean isAccountCacheValid = false;

	/** 
	 * Check if an account still exist in the account manager.
	 */
	public static boolean isAccountExist(Context context, Account account){
		// A null account gives false without querying AccountManager. checkIsEmailExist relies on
		// this when getAccount finds nothing.
		if (account == null) 
			return false;
		rwl.readLock().lock();
		try { 
			AccountManager am = AccountManager.get(context);
			android.accounts.Account[] accounts = am.getAccountsByType("com.wemail");
			for (android.accounts.Account acc : accounts){
				// The match is exact and case-sensitive on the system account name.
				// removeAccountFromAccountManager, by contrast, ignores case.
				if (acc.name.equals(account.getEmail())){
					return true;
				}
			}
		} finally {
			rwl.readLock().unlock();
		}
		return false;
	}

	/**
	 * Adds the account to the account manager, or updates its user data if
	 * it already exists. Note: This is a blocking operation.
	 */
	public static void save(Context context, Account account) {
		// The write lock keeps readers holding rwl from running while the entries are rewritten
		// one by one.
		rwl.writeLock().lock();
		try {
			AccountManager am = AccountManager.get(context);

			// Check if account already exist in account manager. If yes, we
			// don't need to add again.
			android.accounts.Account androidAccount = null;
			android.accounts.Account[] accounts = am
					.getAccountsByType("com.wemail");
			// The loop does not break, so if several names match, the last one is updated.
			for (android.accounts.Account acc : accounts) {
				if (acc.name.equals(account.getEmail())) {
					androidAccount = acc;
				}
			}

			if (androidAccount != null) {
				// android.accounts.Account exist in account manager. Update
				// user data.
				am.setUserData(androidAccount, USER_DATA_AUTH_TYPE,
						String.valueOf(account.getAuthType()));
				am.setUserData(androidAccount, USER_DATA_EMAIL,
						account.getEmail());
				am.setUserData(androidAccount, USER_DATA_NAME,
						account.getDisplayName());
				am.setUserData(androidAccount, USER_DATA_PROVIDER,
						String.valueOf(account.getProvider()));
				am.setUserData(androidAccount, USER_DATA_VERIFIED,
						String.valueOf(account.isVerified()));
				am.setUserData(androidAccount, USER_DATA_PUSH_GUID,
						account.getPushGuid());
				am.setUserData(androidAccount, USER_DATA_IS_REGISTERED,
						String.valueOf(account.isRegisteredOnServer()));
				am.setUserData(androidAccount, USER_DATA_COLOR,
						String.valueOf(account.getColor()));

				// Only the credential set for the current login kind is written. Entries of the
				// other kind keep their old values.
				if (account.isPasswordLogin()) {
					am.setUserData(androidAccount, USER_DATA_INCOMING_SERVER_PASSWORD,
							account.getIncomingServerPassword());
					am.setUserData(androidAccount,
							USER_DATA_INCOMING_SERVER_USERNAME,
							account.getIncomingServerUsername());
					am.setUserData(androidAccount,
							USER_DATA_OUTGOING_SERVER_PASSWORD,
							account.getOutgoingServerPassword());
					am.setUserData(androidAccount,
							USER_DATA_OUTGOING_SERVER_USERNAME,
							account.getOutgoingServerUsername());
				} else if (account.isOAuthLogin()) {
					am.setUserData(androidAccount, USER_DATA_ACCESS_TOKEN,
							account.getAccessToken());
					am.setUserData(androidAccount, USER_DATA_REFRESH_TOKEN,
							account.getRefreshToken());
				}

				// For imap/smtp account.
				if (account.getProvider() == 5) {
					am.setUserData(androidAccount, USER_DATA_IMAP_HOST,
							account.getImapHost());
					am.setUserData(androidAccount, USER_DATA_IMAP_PORT,
							Integer.toString(account.getImapPort()));
					// The security type is stored as its numeric toId and read back with
					// SecurityType.fromId.
					am.setUserData(androidAccount,
							USER_DATA_IMAP_SECURITY_TYPE, Integer
									.toString(account.getImapSecurityType()
											.toId()));
					am.setUserData(androidAccount, USER_DATA_SMTP_HOST,
							account.getSmtpHost());
					am.setUserData(androidAccount, USER_DATA_SMTP_PORT,
							Integer.toString(account.getSmtpPort()));
					am.setUserData(androidAccount,
							USER_DATA_SMTP_SECURITY_TYPE, Integer
									.toString(account.getSmtpSecurityType()
											.toId()));

				}

			} else {
				// The new-account path also broadcasts to unified widgets, which the update path
				// does not.
				addAccount(context, account);
			}
		} finally {
			// Runs in finally, so the cache is invalidated even if a setUserData call throws
			// partway.
			isAccountCacheValid = false;
			rwl.writeLock().unlock();
		}
	}

	public static Account getAccountByGuid(Context context, String guid) {
		Account[] accounts = getAccounts(context);
		if (accounts != null) {
			for (Account acc : accounts) {
				DebugLogger.d("account:" + acc.getEmail() + "push guid:"
						+ acc.getPushGuid());
				DebugLogger.d("guid = " + guid);
				// Accounts without a push guid are skipped. A null guid therefore matches nothing,
				// and the method returns null.
				if (acc.getPushGuid() != null && acc.getPushGuid().equals(guid))
					return acc;
			}
		}

		return null;
	}

	public static Account getAccount(Context context, String email) {
		Account[] accounts = getAccounts(context);
		if (accounts != null) {
			for (Account acc : accounts) {
				// Exact, case-sensitive match. The method returns null when no account has this
				// email.
				if (acc.getEmail().equals(email))
					return acc;
			}
		}
		return null;
	}

	/**
	 * For each account, its own address comes first, then its aliases from AppConfigHelper. For
	 * example, accounts A and B with one alias each give A, A-alias, B, B-alias.
	 */
	public static List<AliasAddress> getAddresses(Context context) {
		Account[] accounts = getAccounts(context);

		List<AliasAddress> addresses = new ArrayList<AliasAddress>();

		for (Account account : accounts) {
			addresses.add(new AliasAddress(account, account.getEmail()));
			// get alias

			Set<String> alias = AppConfigHelper
					.getAlias(context, account.getEmail());
			for (String alias1 : alias) {
				addresses.add(new AliasAddress(account, alias1));
			}
		}

		return addresses;
	}

	/**
	 * Returns the address of the given account followed by its aliases.
	 */
	public static List<AliasAddress> getAddresses(Context context, Account account) {
		// Same order as the all-accounts version: the primary address, then each alias.
		List<AliasAddress> addresses = new ArrayList<AliasAddress>();

		addresses.add(new AliasAddress(account, account.getEmail()));
		// get alias
		Set<String> alias = AppConfigHelper.getAlias(context, account.getEmail());
		for (String s : alias) {
			addresses.add(new AliasAddress(account, s));
		}
		return addresses;
	}

	/**
	 * Returns all accounts from account manager with
	 * "com.wemail" as type.
	 */
	public static Account[] getAccounts(Context context) {
		rwl.readLock().lock();
		try {
			// The cache is used only if it was built, has not been invalidated since, and the app
			// is in the foreground. In the background, every call rebuilds from AccountManager.
			if (accountsCache != null && isAccountCacheValid && 
					SolnerioApplication.getInstance().isAtForeground()) {
				return accountsCache;
			} else {
				return getAccountsFromAccountManager(context);
			}
		} finally {
			rwl.readLock().unlock();
		}

	}

	/**
	 * Builds one Account model per system account of type "com.wemail", in AccountManager's order.
	 * The caller holds rwl; getAccounts holds the read lock.
	 */
	private static Account[] getAccountsFromAccountManager(Context context) {
		AccountManager am = AccountManager.get(context);
		android.accounts.Account[] accounts = am.getAccountsByType("com.wemail");
		int length = accounts.length;

		Account[] result = new Account[length];
		int i = 0;
		for (android.accounts.Account acc : accounts) {
			String name = am.getUserData(acc, USER_DATA_NAME);
			String auth_type_str = am.getUserData(acc, USER_DATA_AUTH_TYPE);
			// Integer.valueOf throws NumberFormatException on a missing entry, so auth type and
			// provider must be present. addAccount always writes both.
			int authType = Integer.valueOf(auth_type_str);
			String email = am.getUserData(acc, USER_DATA_EMAIL);
			String verified_str = am.getUserData(acc, USER_DATA_VERIFIED);
			// Boolean.valueOf gives false for null or for any text other than "true" (case
			// ignored).
			boolean verified = Boolean.valueOf(verified_str);
			String provider_str = am.getUserData(acc, USER_DATA_PROVIDER);
			int provider = Integer.valueOf(provider_str);

			ServerInformation incomingServerInfo;
			ServerInformation outgoingServerInfo;
			// Provider 5 rebuilds its servers from the stored host, port and security entries. Any
			// other provider gets the default config built from email and provider.
			if (provider == 5) {
				String imapHost = am.getUserData(acc, USER_DATA_IMAP_HOST);
				String imapPort = am.getUserData(acc, USER_DATA_IMAP_PORT);
				String imapSecurityType = am.getUserData(acc,
						USER_DATA_IMAP_SECURITY_TYPE);
				String smtpHost = am.getUserData(acc, USER_DATA_SMTP_HOST);
				String smtpPort = am.getUserData(acc, USER_DATA_SMTP_PORT);
				String smtpSecurityType = am.getUserData(acc,
						USER_DATA_SMTP_SECURITY_TYPE);

				incomingServerInfo = new ServerInformation(Protocol.IMAP,
						imapHost, Integer.valueOf(imapPort),
						SecurityType.fromId(Integer.valueOf(imapSecurityType)));

				outgoingServerInfo = new ServerInformation(Protocol.SMTP,
						smtpHost, Integer.valueOf(smtpPort),
						SecurityType.fromId(Integer.valueOf(smtpSecurityType)));
			} else {
				// predefined servers
				MailServerConfig serverConfig = MailServerConfigHelper
						.newDefaultMailServerConfig(email, provider);

				incomingServerInfo = serverConfig
						.getIncomingServerInformation();
				outgoingServerInfo = serverConfig
						.getOutgoingServerInformation();
			}

			Account account = Account.Builder.newBuilder()
					.fill(name, email, provider, authType, verified)
					.setIncomingServer(incomingServerInfo)
					.setOutgoingServer(outgoingServerInfo).build();
			String colorStr = am.getUserData(acc, USER_DATA_COLOR);
			int color;
			// If there is no color entry, the color is derived from the email through
			// AccountIndicatorUtil.
			if (colorStr == null) {
				color = AccountIndicatorUtil.getDefaultColor(email);
			} else {
				color = Integer.valueOf(colorStr);
			}
			account.setColor(color);
			account.setPushGuid(am.getUserData(acc, USER_DATA_PUSH_GUID));
			account.setRegisteredOnServer(Boolean.valueOf(am.getUserData(acc,
					USER_DATA_IS_REGISTERED)));

			if (account.isPasswordLogin()) {
				String password = am.getUserData(acc, USER_DATA_INCOMING_SERVER_PASSWORD);
				String incomingServerUsername = am.getUserData(acc,
						USER_DATA_INCOMING_SERVER_USERNAME);
				String outgoingServerPassword = am.getUserData(acc,
						USER_DATA_OUTGOING_SERVER_PASSWORD);
				String outgoingServerUsername = am.getUserData(acc,
						USER_DATA_OUTGOING_SERVER_USERNAME);

				account.setIncomingServerPassword(password);
				account.setIncomingServerUsername(incomingServerUsername == null ? email
						: incomingServerUsername);
				account.setOutgoingServerPassword(outgoingServerPassword == null ? password
						: outgoingServerPassword);
				account.setOutgoingServerUsername(outgoingServerUsername == null ? email
						: outgoingServerUsername);
			} else if (account.isOAuthLogin()) {
				String accessToken = am.getUserData(acc, USER_DATA_ACCESS_TOKEN);
				String refreshToken = am.getUserData(acc,
						USER_DATA_REFRESH_TOKEN);
				// setOAuthTokens takes the refresh token first, then the access token.
				account.setOAuthTokens(refreshToken, accessToken);
			}
			result[i++] = account;
		}

		// Replaces the shared cache and marks it valid until the next write clears the flag.
		accountsCache = result;
		isAccountCacheValid = true;
		return result;
	}

	/**
	 * Counts straight from AccountManager under the read lock, bypassing the cache.
	 */
	public static int getAccountCount(Context context) {
		rwl.readLock().lock();
		try {
			AccountManager am = AccountManager.get(context);
			android.accounts.Account[] accounts = am
					.getAccountsByType("com.wemail");

			if (accounts == null)
				return 0;

			return accounts.length;
		} finally {
			rwl.readLock().unlock();
		}

	}

	/**
	 * Called only from save, so the write lock is held. It creates the system account named by the
	 * email, with a null password, and puts every setting in the userData bundle.
	 */
	private static void addAccount(Context context, Account account) {

		android.accounts.Account acc = new android.accounts.Account(
				account.getEmail(), "com.wemail");

		AccountManager am = AccountManager.get(context);
		Bundle userData = new Bundle();
		userData.putString(USER_DATA_AUTH_TYPE,
				String.valueOf(account.getAuthType()));
		userData.putString(USER_DATA_EMAIL, account.getEmail());
		userData.putString(USER_DATA_NAME, account.getDisplayName());
		userData.putString(USER_DATA_PROVIDER,
				String.valueOf(account.getProvider()));
		userData.putString(USER_DATA_VERIFIED,
				String.valueOf(account.isVerified()));
		if (account.getPushGuid() != null) { // a null value is the same as none, and Robolectric's AccountManager refuses it
			userData.putString(USER_DATA_PUSH_GUID, account.getPushGuid());
		}
		userData.putString(USER_DATA_IS_REGISTERED,
				String.valueOf(account.isRegisteredOnServer()));
		userData.putString(USER_DATA_COLOR, String.valueOf(account.getColor()));
		if (account.isPasswordLogin()) {
			userData.putString(USER_DATA_INCOMING_SERVER_PASSWORD,
					account.getIncomingServerPassword());
			userData.putString(USER_DATA_INCOMING_SERVER_USERNAME,
					account.getIncomingServerUsername());
			userData.putString(USER_DATA_OUTGOING_SERVER_PASSWORD,
					account.getOutgoingServerPassword());
			userData.putString(USER_DATA_OUTGOING_SERVER_USERNAME,
					account.getOutgoingServerUsername());
		} else if (account.isOAuthLogin()) {
			userData.putString(USER_DATA_ACCESS_TOKEN, account.getAccessToken());
			userData.putString(USER_DATA_REFRESH_TOKEN,
					account.getRefreshToken());
		}

		if (account.getProvider() == 5) {
			userData.putString(USER_DATA_IMAP_HOST, account.getImapHost());
			userData.putString(USER_DATA_IMAP_PORT,
					Integer.toString(account.getImapPort()));
			userData.putString(USER_DATA_IMAP_SECURITY_TYPE,
					Integer.toString(account.getImapSecurityType().toId()));
			userData.putString(USER_DATA_SMTP_HOST, account.getSmtpHost());
			userData.putString(USER_DATA_SMTP_PORT,
					Integer.toString(account.getSmtpPort()));
			userData.putString(USER_DATA_SMTP_SECURITY_TYPE,
					Integer.toString(account.getSmtpSecurityType().toId()));
		}
		am.addAccountExplicitly(acc, null, userData);
		// Sent after the add, so widgets that reload their account list can see the new account.
		notifyUnifiedWidgetsAccountsChanged(context);
	}

	public static int getAccountProvider(Context context, String email) {
		// Returns -1 for an empty email or an unknown account. The first hit is memoized in
		// providerMap, so later calls for that email skip getAccounts.
		if (TextUtils.isEmpty(email))
			return -1;
		Integer provier = providerMap.get(email);
		if (provier == null) {
			Account account = getAccount(context, email);
			if (account == null)
				return -1;
			provier = account.getProvider();
			providerMap.put(email, provier);
		}
		return provier;
	}

	/**
	 * Returns null for codes with no name here, for example 4.
	 */
	public static String getAccountProviderName(int provider) {
		String _provider = null;
		switch (provider) {
		case 0:
			_provider = "Gmail";
			break;
		case 2:
			_provider = "Outlook.com";
			break;
		case 1:
			_provider = "Yahoo";
			break;
		case 5:
			_provider = "IMAP";
			break;
		case 3:
			_provider = "AOL";
			break;
		}
		return _provider;
	}

	/**
	 * Removes, in place, each chosen system account whose name equals a loaded account's email.
	 * What is left are the chosen accounts not yet in the app.
	 */
	public static void removeLoggedInAccounts(
			List<android.accounts.Account> choosedAccounts, Context context) {
		Account[] accounts = getAccounts(context);
		ArrayList<Account> accList = new ArrayList<Account>(
				Arrays.asList(accounts));
		Iterator<android.accounts.Account> choosedAccountIter = choosedAccounts.iterator();
		while (choosedAccountIter.hasNext()) {
			android.accounts.Account acc = choosedAccountIter.next();
			for (Account account : accList) {
				if (acc.name.equals(account.getEmail())) {
					choosedAccountIter.remove();
				}
			}
		}

	}

	/**
	 * Clears the database rows, notifications, storage folder, push subscription and preferences
	 * for the email. The AccountManager entry is left in place.
	 */
	public static void deleteAccount(Context context, String email) {
		DataSource datasource = new DataSource(context);
		NotificationHelper.deleteNotificationForAccount(context, email);
		datasource.deleteAccount(email);
		String folderName = SolnerioUtil.getSolnerioDirectory(email);
		// Remove folder
		File file = new File(folderName);
		FileUtil.deleteFolder(file);
		// getAccount can still resolve the account here, because this method never touches
		// AccountManager.
		PushHelper.unsubscribeAccount(context,
				getAccount(context, email));

		AppConfigHelper.deleteAccountPreference(context, email);
		// If this account is an default send account, reset the default send
		// account
		String defSendAccount = AppConfigHelper.getDefaultSendAccount(context);
		// The default send account is reset only when it is this email.
		if (!TextUtils.isEmpty(defSendAccount) && defSendAccount.equals(email)) {
			AppConfigHelper.setDefaultSendAccount(context, null);
		}
	}

	/**
	 * Removal is asynchronous. The flag is cleared both here and when AccountManager reports the
	 * result, because a getAccounts call in between can rebuild a cache that still holds the
	 * account.
	 */
	public static void removeAccountFromAccountManager(Context context,
			String email, AccountManagerCallback<Boolean> accountManagerCallback) {
		rwl.writeLock().lock();
		try {
			AccountManager accountManager = AccountManager.get(context);
			android.accounts.Account[] accounts = accountManager
					.getAccountsByType("com.wemail");
			final AccountManagerCallback<Boolean> callerCallback = accountManagerCallback;
			// Wraps the caller's callback so invalidation happens before it runs. The caller's
			// callback may be null.
			AccountManagerCallback<Boolean> removalCallback = new AccountManagerCallback<Boolean>() {
				@Override
				public void run(AccountManagerFuture<Boolean> future) {
					// The cache may have been rebuilt while the removal was pending.
					rwl.writeLock().lock();
					try {
						isAccountCacheValid = false;
					} finally {
						rwl.writeLock().unlock();
					}
					if (callerCallback != null) {
						callerCallback.run(future);
					}
				}
			};

			for (android.accounts.Account acc : accounts) {
				// Matching ignores case, and every matching entry gets its own removeAccount call.
				if (acc.name.equalsIgnoreCase(email)) {
					// With a null handler, AccountManager runs the callback on the main thread.
					accountManager.removeAccount(acc, removalCallback,
							null);
				}
			}
		} finally {
			isAccountCacheValid = false;
			rwl.writeLock().unlock();
		}

	}

	/**
	 * Sends the disable action, with the widget id as an extra, to the widget provider.
	 */
	public static void disableWidget(Context context, int appWidgetId) {
		Intent intent = new Intent(context, WeMailAppWidgetProvider.class);
		intent.setAction("com.solnerio.appwidget.DISABLE_ACTION");
		intent.putExtra("com.solnerio.appwidget.EXTRA_WIDGET_ID", appWidgetId);
		context.sendBroadcast(intent);
	}

	private static void notifyUnifiedWidgetAccountsChanged(Context context, int widgetId) {
		Intent intent = new Intent(context, WeMailAppWidgetProvider.class);
		intent.setAction("com.solnerio.appwidget.ACCOUNT_LIST_UPDATED_ACTION");
		intent.putExtra("com.solnerio.appwidget.EXTRA_WIDGET_ID", widgetId);
		context.sendBroadcast(intent);
	}

	/**
	 * Sends one broadcast per unified widget id collected by WidgetRefreshHelper. Nothing is sent
	 * if there are none.
	 */
	public static void notifyUnifiedWidgetsAccountsChanged(Context context) {
		List<Integer> widgetIds = new ArrayList<Integer>();
		WidgetRefreshHelper.collectUnifiedWidgetIds(context, widgetIds);
		for (int i = 0; i < widgetIds.size(); i++) {
			notifyUnifiedWidgetAccountsChanged(context, widgetIds.get(i));
		}
	}

	/**
	 * True only when getAccount finds the email and AccountManager also holds a system account
	 * with exactly that name.
	 */
	public static boolean checkIsEmailExist(Context context, String email) {
		DebugLogger.e("email:" + email);
		Account acc = getAccount(context, email);
		return isAccountExist(context, acc);
	}

	public static boolean hasGmailAccount(Context context) {
		Boolean result = false;
		Account[] accounts = getAccounts(context);
		for (int i = 0; i < accounts.length; i++) {
			// Provider 0 is the one getAccountProviderName calls Gmail.
			if (accounts[i].getProvider() == 0) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Return a HashMap with key = email address, and value = provider.
	 */
	public static HashMap<String, Integer> generateProviderMapping(
			Context context) {
		// One entry per account. A repeated email would keep the provider of the later account.
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		Account[] accounts = getAccounts(context);
		for (Account account : accounts) {
			result.put(account.getEmail(), account.getProvider());
		}
		return result;
	}

	/**
	 * This method is to refresh the account attributes, and save the info to
	 * current active account of Solnerio application. 
	 */
	public static void updateCurrentActiveAccount() {
		// Replaces the active account with a freshly built copy looked up by its email. An active
		// account must already be set, and if its email no longer resolves, the new active account
		// is null.
		Account activeAccount = SolnerioApplication.getInstance().getActiveAccount();
		SolnerioApplication.getInstance().setActiveAccount(
				AccountHelper.getAccount(SolnerioApplication.getInstance(),
						activeAccount.getEmail()));
	}
}

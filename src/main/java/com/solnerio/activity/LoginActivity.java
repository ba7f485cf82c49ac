/*
 * Runs sign-in for one mail account, chosen by the provider and email in the launching intent, and
 * reports the signed-in email back to the caller through setResult. For a Gmail address already in
 * AccountManager it gets a code from the Google auth library itself; every other supported
 * provider hands off to OAuthLoginActivity or an IMAP login screen and resumes in
 * onActivityResult. An OAuth code is swapped for tokens on a worker thread, then the user-info
 * endpoint is fetched, and getAccountEmailListener updates an existing Account or saves a new one.
 * After saving, registerBackendListener stores a push GUID on the account and subscribes it. The
 * email, provider and token fields are shared by the main thread, worker threads and these
 * callbacks.
 */
package com.solnerio.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.solnerio.CrashReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.activity.login.CustomImapLoginActivity;
import com.solnerio.activity.login.ImapLoginActivity;
import com.solnerio.ads.AdTracker;
import com.solnerio.analytics.AppTracker;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.helper.OAuthHelper;
import com.solnerio.helper.PushHelper;
import com.solnerio.listener.BackendGuidResponseListener;
import com.solnerio.mail.MailServerConfig;
import com.solnerio.mail.MailServerConfigHelper;
import com.solnerio.model.Account;
import com.solnerio.model.oauth.GmailUserResponse;
import com.solnerio.model.oauth.OutlookUserResponse;
import com.solnerio.model.oauth.RequestTokenResponse;
import com.solnerio.network.NetworkRequest;
import com.solnerio.network.NetworkResponseListener;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.AccountIndicatorUtil;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.widget.RobotoProgressDialog;
import com.wemail.R;

import java.io.IOException;
import java.util.Arrays;
import com.solnerio.constant.AppConst;

public class LoginActivity extends BaseActivity{
	/**
	 * Key used for the incoming intent, the intents sent to the login screens and the saved
	 * instance state; a missing value reads as -1 from the intent.
	 */
	public static final String EXTRA_INT_PROVIDER = "com.solnerio.extra.int.provider";

	/**
	 * onActivityResult dispatches on these three distinct codes; REQUEST_CODE_AUTH_GOOGLE_TOKEN is
	 * used for the consent screen the Google auth library asks to show.
	 */
	public static final int REQUEST_CODE_IMAP = 1003;
	public static final int REQUEST_CODE_OAUTH = 1002;
	private static final int REQUEST_CODE_AUTH_GOOGLE_TOKEN = 1001;

	/**
	 * Key under which OAuthLoginActivity returns the authorization code that setupAccount
	 * exchanges.
	 */
	public static final String EXTRA_OAUTH_AUTHORIZATION_CODE = "com.solnerio.extra.string.oauthAuthorizationCode";

	private static final String TAG = "LoginActivity";
	
	/**
	 * Created lazily by showProgressDialog and set to null by hideProgressDialog, so the next show
	 * builds a new dialog.
	 */
	ProgressDialog progressDialog;
	
	private DataSource mDataSource;
	
	/**
	 * -1 in provider means none was given; email is later overwritten with the address the server
	 * or the IMAP screen reports.
	 */
	private String email = null;
	private int provider = -1;
	/**
	 * Filled by the token exchange on a worker thread and later copied onto the Account.
	 */
	private String accessToken;
	private String refreshToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_activity);

		mDataSource = new DataSource(this);
		AppTracker.onMainActivityCreateRountine();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		TextView mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		TextUtil.setRobotoRegular(mToolbarTitle);
		mToolbarTitle.setText(getString(R.string.signin));

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		ThemeManager.applyActionBarBackground(this, getSupportActionBar());

		// The intent is read only on a fresh start, so recreating the activity does not launch a
		// second login screen; the pending result still arrives through onActivityResult.
		if (savedInstanceState != null) {
			email = savedInstanceState.getString("com.wemail.extra.string.EMAIL");
			provider = savedInstanceState.getInt(EXTRA_INT_PROVIDER);
			DebugLogger.d("savedInstanceState a:" + email + "|p:" + provider);

		} else {
			initFromIntent();
		}
	}

	private void initFromIntent() {
		if (getIntent() != null) {
			email = getIntent().getStringExtra("com.wemail.extra.string.EMAIL");
			provider = getIntent().getIntExtra(EXTRA_INT_PROVIDER, -1);

			// Removes the extras so later reads of getIntent() no longer see them.
			getIntent().removeExtra("com.wemail.extra.string.EMAIL");
			getIntent().removeExtra(EXTRA_INT_PROVIDER);
			DebugLogger.d("initFromIntent a:" + email + "|p:" + provider);
		} else
			return;

		// Gmail with an address already in AccountManager takes the Google auth library path; any
		// other Gmail address, like Account.PROVIDER_OUTLOOK, goes through the OAuth screen. An
		// unrecognised provider, including -1, only logs an error.
		switch (provider) {
		
		case Account.PROVIDER_GMAIL:
			if (emailInAccountManager(email)) {
				getGoogleTokenAsync(email);
			} else {
				Intent intent = new Intent(this, OAuthLoginActivity.class);
				intent.putExtra("com.wemail.extra.string.EMAIL", email);
				intent.putExtra(EXTRA_INT_PROVIDER, provider);
				startActivityForResult(intent, REQUEST_CODE_OAUTH);
			}
			break;
			
		case Account.PROVIDER_OUTLOOK:
			Intent intent = new Intent(this, OAuthLoginActivity.class);
			intent.putExtra("com.wemail.extra.string.EMAIL", email);
			intent.putExtra(EXTRA_INT_PROVIDER, provider);
			startActivityForResult(intent, REQUEST_CODE_OAUTH);
			break;
			
		// Provider values 1 and 3 share the IMAP screen and 5 uses the custom IMAP screen; all
		// three use REQUEST_CODE_IMAP, so onActivityResult handles them alike.
		case 1:
		case 3:
			Intent newIntent = new Intent(this, ImapLoginActivity.class);
			newIntent.putExtra("com.wemail.extra.string.EMAIL", email);
			newIntent.putExtra(EXTRA_INT_PROVIDER, provider);
			startActivityForResult(newIntent, REQUEST_CODE_IMAP);
			break;
			
		case 5:
			Intent customIntent = new Intent(this, CustomImapLoginActivity.class);
			customIntent.putExtra("com.wemail.extra.string.EMAIL", email);
			customIntent.putExtra(EXTRA_INT_PROVIDER, provider);
			startActivityForResult(customIntent, REQUEST_CODE_IMAP);
			break;
		
		default:
			DebugLogger.e("Provider is not supported");
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored by onCreate under the same keys.
		outState.putInt(EXTRA_INT_PROVIDER, provider);
		outState.putString("com.wemail.extra.string.EMAIL", email);
		DebugLogger.d("onSaveInstanceState a:" + email + "|p:" + provider);
	}

	private boolean emailInAccountManager(String emailExist) {
		android.accounts.Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		boolean flag = false;
		for (android.accounts.Account account : Arrays.asList(accounts)) {
			DebugLogger.e("AccountManager name;" + account.name);
			if (account.name.equals(emailExist)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * The message is applied only when the dialog is created; an existing hidden dialog is shown
	 * again with its old text.
	 */
	public void showProgressDialog(String message) {
		if (progressDialog == null) {
			progressDialog = new RobotoProgressDialog(this);
			progressDialog.setTitle("");
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);

			progressDialog.show();
		} else {
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}
	}

	/**
	 * A dialog that exists but is not showing is kept.
	 */
	public void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		DebugLogger.e("onActivityResult on BaseActivity rc:" + requestCode);
		
		// An added account is tracked here for IMAP logins; OAuth logins are tracked once the
		// user info has been received.
		if (resultCode == Activity.RESULT_OK) {
			
			if (requestCode == REQUEST_CODE_AUTH_GOOGLE_TOKEN) {
				DebugLogger.d("Native continue authenticating..." + email);
				// The user granted consent, so the token fetch is retried for the same address.
				getGoogleTokenAsync(email);
				return;
			}

			if (requestCode == REQUEST_CODE_OAUTH) {
				DebugLogger.d("OAUTH continue authenticating...");
				String oAuthCode = data.getStringExtra(EXTRA_OAUTH_AUTHORIZATION_CODE);
				// The exchange runs on a worker thread; this only starts it.
				setupAccount(oAuthCode);
				return;
			}
			
			if (requestCode == REQUEST_CODE_IMAP) {
				DebugLogger.d("IMAP authenticate successful...");
				AdTracker.getInstance().submitEvent(AdTracker.TYPE_ADD_EMAIL_ACCOUNT);
				AppTracker.getTrackerInstance().measureEvent(AppTracker.MAT_ADD_EMAIL_ACCOUNT);
				// The address comes from the IMAP screen's result, and that same result intent is
				// passed back to the caller. Push registration completes asynchronously, after
				// finish.
				email = data.getStringExtra("com.wemail.extra.string.EMAIL");
				Account account = AccountHelper.getAccount(LoginActivity.this, email);
				OAuthHelper.registerBackendGuid(account, registerBackendListener);
				setResult(Activity.RESULT_OK, data);
				finish();
				return;
			}
			
		} else {
			DebugLogger.e("Authenticate unsuccessful" + email);
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppTracker.onMainActivityResumeRoutine(this);
		// Runs on every resume, and onPause hides it, so the dialog reappears whenever the
		// activity returns to the foreground.
		showProgressDialog(getString(R.string.signingin));
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideProgressDialog();
	}

	/**
	 * Runs the exchange and the user-info request off the main thread. A null token response shows
	 * the error toast and finishes; otherwise getAccountEmailListener continues with the user-info
	 * response.
	 */
	private void setupAccount(final String authCode) {
		new Thread() {
			@Override
			public void run() {
				RequestTokenResponse tokens = OAuthHelper.exchangeAuthCode(provider, authCode, true);
				
				if (tokens == null) {
					onRegistrationError();
					return;
				}
				
				accessToken = tokens.access_token;
				refreshToken = tokens.refresh_token;
				DebugLogger.d("setupAccount Access Token received");
				DebugLogger.d("setupAccount Refresh Token received");
				
				String url = OAuthHelper.getUserInfoUrl(provider, accessToken);
				NetworkRequest request = new NetworkRequest();
				request.doGet(url, getAccountEmailListener);
			}
		}.start();

	}

	/**
	 * Parses the user info according to provider; for any provider other than Gmail and
	 * Account.PROVIDER_OUTLOOK, name and email stay null.
	 */
	NetworkResponseListener getAccountEmailListener = new NetworkResponseListener() {
		@Override
		public void onSuccess(String response) {
			String email = null;
			String name = null;
			switch (provider) {
			
			case Account.PROVIDER_GMAIL:
				DebugLogger.d("getAccountEmailListener -  Account.PROVIDER_GMAIL");
				GmailUserResponse result = JsonUtil.parseFromJson(response, GmailUserResponse.class);
				name = result.name;
				email = result.email;
				break;

			case Account.PROVIDER_OUTLOOK:
				DebugLogger.d("getAccountEmailListener -  Account.PROVIDER_OUTLOOK");
				OutlookUserResponse result1 = JsonUtil.parseFromJson(response, OutlookUserResponse.class);
				name = result1.name;
				email = result1.emails.account;
				break;
			}
			// Copied into the field so registerBackendListener.onError looks up the same address.
			LoginActivity.this.email = email;
			AdTracker.getInstance().submitEvent(AdTracker.TYPE_ADD_EMAIL_ACCOUNT);
			AppTracker.getTrackerInstance().measureEvent(AppTracker.MAT_ADD_EMAIL_ACCOUNT);

			DebugLogger.wtf("AccountHelper.checkIsEmailExist:" + AccountHelper.checkIsEmailExist(LoginActivity.this, email) + " email:" + LoginActivity.this.email);
			// An existing account only gets fresh tokens and the verified flag, then returns, so
			// it skips creation and the initial mail fetch.
			if (AccountHelper.checkIsEmailExist(LoginActivity.this, email)) {
				Account acc = AccountHelper.getAccount(LoginActivity.this, email);
				DebugLogger.wtf("checkIsEmailExist:" + email + ": acc == null:" + (acc == null));
				if (acc != null) {
					acc.setVerified(true);
					acc.setOAuthTokens(refreshToken, accessToken);
					acc.save(LoginActivity.this);

					Intent data = new Intent();
					data.putExtra("com.wemail.extra.string.EMAIL", acc.getEmail());
					setResult(Activity.RESULT_OK, data);
					
					// Only this branch opens the home screen; the new-account branch just
					// finishes.
					goToHomeActivity();
					finish();
					
					DebugLogger.wtf("before registerBackendPushNotification 1");
					OAuthHelper.registerBackendGuid(acc, registerBackendListener);
					return;
				}
			}

			// add account to db
			DebugLogger.wtf("Create Account");
			// A new account gets the provider's default incoming and outgoing server settings.
			MailServerConfig config = MailServerConfigHelper.newDefaultMailServerConfig(email, provider);
			Account account = Account.Builder.newBuilder().fill(name, email, provider, 1, false)
					.setIncomingServer(config.getIncomingServerInformation())
					.setOutgoingServer(config.getOutgoingServerInformation()).build();

			account.setColor(AccountIndicatorUtil.assignColor(LoginActivity.this, email));
			account.setOAuthTokens(refreshToken, accessToken);
			account.setVerified(true);
			account.save(LoginActivity.this);
			DebugLogger.wtf("after save:" + email);
			
			// Set active account
			SolnerioApplication.getInstance().setActiveAccount(account);
			SolnerioApplication.getInstance().sendAccountChangedIntent(account.getEmail());
			
			// Gmail accounts fetch GMAIL_INITIAL_FETCH_AMOUNT messages, all others
			// OTHER_PROVIDER_INITIAL_FETCH_AMOUNT; the request code is derived from email,
			// provider and the inbox folder.
			int count = account.getProvider() == Account.PROVIDER_GMAIL ? AppConst.GMAIL_INITIAL_FETCH_AMOUNT
					: AppConst.OTHER_PROVIDER_INITIAL_FETCH_AMOUNT;
			MailServiceHelper.loadOldMail(getApplicationContext(), mDataSource, account.getEmail(), count,
					GroupCardUtil.getRequestCode(account.getEmail(), account.getProvider(), MailFolderConst.WEMAIL_INBOX), true);

			Intent data = new Intent();
			data.putExtra("com.wemail.extra.string.EMAIL", account.getEmail());
			setResult(Activity.RESULT_OK, data);
			finish();
			
			DebugLogger.wtf("before registerBackendPushNotification 2");
			// Registration starts after finish; the listener still uses this activity as its
			// Context.
			OAuthHelper.registerBackendGuid(account, registerBackendListener);
		}

		@Override
		public void onError(Exception exception) {
			onRegistrationError();
			LogUtil.printStackTrace(exception);
		}
	};
	
	/**
	 * An empty prev_guid yields a GUID hashed from the email, marked as not registered on the
	 * server; otherwise the server's GUID is reused and marked registered. Both paths save the
	 * account, then subscribe it for push.
	 */
	BackendGuidResponseListener registerBackendListener = new BackendGuidResponseListener() {
		
		@Override
		public void onSuccess(String email, String prev_guid) {
			Account account = AccountHelper.getAccount(LoginActivity.this, email);
			if (TextUtils.isEmpty(prev_guid)) {
				String guid = PushHelper.hashEmail(email);
				account.setPushGuid(guid);
				account.setRegisteredOnServer(false);
			} else {				
				account.setPushGuid(prev_guid);
				account.setRegisteredOnServer(true);
			}
			account.save(LoginActivity.this);
			DebugLogger.d("onSuccess: email " + email + " guid " + prev_guid);
			PushHelper.subscribeAccount(LoginActivity.this, email);
		}
		
		@Override
		public void onError(Exception exception) {
			DebugLogger.wtf("registerBackendListener onError:" + exception.toString());
			// Reads the activity's email field, which holds the address of the account being
			// registered.
			Account account = AccountHelper.getAccount(LoginActivity.this, email);
			// Falls back to the same state as an empty prev_guid: hashed GUID, not registered.
			String prev_guid = PushHelper.hashEmail(email);
			account.setPushGuid(prev_guid);
			account.setRegisteredOnServer(false);
			account.save(LoginActivity.this);
			PushHelper.subscribeAccount(LoginActivity.this, email);
		}
	};
	

	private void onRegistrationError() {
		String errorMessage = getString(R.string.verify_error_message);
		onRegistrationError(errorMessage);
	}

	/**
	 * Posts to the UI thread so worker threads can call it. finish() ends the flow, and unless
	 * setResult ran earlier the caller receives RESULT_CANCELED.
	 */
	private void onRegistrationError(final String errorMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	/**
	 * The token fetch blocks, so it runs in doInBackground; setupGoogleAccount makes network
	 * calls, so it gets its own thread, where any Throwable is reported and shown as a login
	 * error. A null token means getGoogleToken already showed an error or launched the consent
	 * screen.
	 */
	public AsyncTask<String, Void, String> getGoogleTokenAsync(final String email) {

		AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				String email = params[0];
				return getGoogleToken(email);
			}

			@Override
			protected void onPostExecute(final String token) {
				if (token != null) {
					new Thread() {
						@Override
						public void run() {
							try {
								setupGoogleAccount(token);
							}catch(Throwable t){
								CrashReport.logHandledThrowable(t);
								onRegistrationError(getString(R.string.login_error_message));
							}

						}
					}.start();
				}
			}
		};
		asyncTask.execute(email);
		return asyncTask;
	}

	private String getGoogleToken(String email) {
		String token = null;
		String scope = "oauth2:server:client_id:YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"
				+ ":api_scope:https://www.googleapis.com/auth/plus.login "
				+ "https://mail.google.com/ email profile https://www.googleapis.com/auth/gmail.readonly";

		// GoogleAuthUtil.getToken blocks and must not run on the main thread; setupGoogleAccount
		// treats the value it returns as an authorization code.
		try {
			Bundle b = new Bundle();
			b.putBoolean("suppressProgressScreen", true);
			token = GoogleAuthUtil.getToken(this, email, scope, b);
		} catch (IOException e) {
			CrashReport.logHandledException(e);
			DebugLogger.e(e.toString());
			onRegistrationError(getString(R.string.network_error_message));
		} catch (UserRecoverableAuthException e) {
			DebugLogger.e(e.toString());
			startActivityForResult(e.getIntent(), REQUEST_CODE_AUTH_GOOGLE_TOKEN);
		} catch (GoogleAuthException e) {
			CrashReport.logHandledException(e);
			DebugLogger.e(e.toString());
			onRegistrationError(getString(R.string.login_error_message));
		}
		return token;
	}

	/**
	 * retryCount grows by one per invalid_grant retry, and retries continue while it is at most 2.
	 * Traced: 0→1, 1→2, 2→3 are three retries, then at 3 the error is shown.
	 */
	private static final int RETRY_LIMIT = 2;
	private int retryCount = 0;

	/**
	 * Runs on a worker thread. An invalid_grant error clears the cached token so the next getToken
	 * issues a fresh one, then restarts the fetch. Any other error ends with the login error.
	 * Success follows the same user-info path as the OAuth screen.
	 */
	private void setupGoogleAccount(final String authCode) {
		RequestTokenResponse tokens = OAuthHelper.exchangeAuthCode(Account.PROVIDER_GMAIL, authCode, false);
		accessToken = tokens.access_token;
		refreshToken = tokens.refresh_token;

		String error = tokens.error;
		if (error != null) {
			if (retryCount > RETRY_LIMIT)
				onRegistrationError(getString(R.string.login_error_message));
			else if (error.equals("invalid_grant")) {
				try {
					retryCount++;
					GoogleAuthUtil.clearToken(this, authCode);
					getGoogleTokenAsync(email);
				} catch (GooglePlayServicesAvailabilityException e) {
					CrashReport.logHandledException(e);
					onRegistrationError(getString(R.string.login_error_message));
					LogUtil.printStackTrace(e);
				} catch (GoogleAuthException e) {
					CrashReport.logHandledException(e);
					onRegistrationError(getString(R.string.login_error_message));
					LogUtil.printStackTrace(e);
				} catch (IOException e) {
					CrashReport.logHandledException(e);
					onRegistrationError(getString(R.string.login_error_message));
					LogUtil.printStackTrace(e);
				}catch(Throwable t){
					CrashReport.logHandledThrowable(t);
					onRegistrationError(getString(R.string.login_error_message));
				}
			} else
				onRegistrationError(getString(R.string.login_error_message));

		} else {
			String url = OAuthHelper.getUserInfoUrl(Account.PROVIDER_GMAIL, accessToken);
			NetworkRequest request = new NetworkRequest();
			request.doGet(url, getAccountEmailListener);
		}
	}
	
}

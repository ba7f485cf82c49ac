package com.solnerio.activity.login;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.solnerio.helper.AccountHelper;
import com.solnerio.mail.MailServerConfig;
import com.solnerio.mail.MailServerConfigHelper;
import com.solnerio.model.Account;
import com.solnerio.util.KeyboardUtil;
import com.solnerio.util.LoginFormHelper;
import com.solnerio.util.TextUtil;
import com.wemail.R;

/**
 * Password sign-in for the providers with built-in server settings (Yahoo, AOL): name, e-mail and
 * password, tested against the provider's servers. On success the account is saved and the e-mail
 * returned with RESULT_OK; started with the e-mail of an existing account, it signs that account in
 * again with a new password.
 */
public class ImapLoginActivity extends BaseImapLoginActivity {

	/**
	 * The providers' pages where mail apps get access (app passwords, IMAP access); offered when
	 * the sign-in fails for a new account.
	 */
	private static final String YAHOO_SECURITY_URL = "https://login.yahoo.com/account/security";
	private static final String AOL_SECURITY_URL = "https://login.aol.com/account/security";

	private LoginFormHelper mLoginFormHelper;

	@Override
	protected int getLayoutId() {
		return R.layout.imap_login_activity;
	}

	@Override
	protected String getActionBarTitle() {
		return AccountHelper.getAccountProviderName(getProvider());
	}

	@Override
	protected void bindViews(String email) {
		ViewGroup container = (ViewGroup) findViewById(R.id.container);
		View.inflate(this, R.layout.custom_imap_account_setting, container);
		mLoginFormHelper = new LoginFormHelper(this, container);

		// An existing account is signed in again: its address stays as it is.
		Account account = TextUtils.isEmpty(email) ? null : AccountHelper.getAccount(this, email);
		if (account != null) {
			mLoginFormHelper.setAccount(account);
			mLoginFormHelper.disableEmail();
		} else if (!TextUtils.isEmpty(email)) {
			mLoginFormHelper.setEmail(email);
		}

		mLoginFormHelper.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
					signIn();
					return true;
				}
				return false;
			}
		});

		Button signInButton = (Button) findViewById(R.id.button_next);
		signInButton.setText(R.string.signin);
		TextUtil.setRobotoRegular(signInButton);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}

	private void signIn() {
		if (!mLoginFormHelper.validateInputFields()) {
			return;
		}
		KeyboardUtil.hideKeyboard(this, findViewById(R.id.password));
		String email = mLoginFormHelper.getEmail().trim();
		String password = mLoginFormHelper.getPassword();
		MailServerConfig config = MailServerConfigHelper.newDefaultMailServerConfig(email, getProvider());
		Account account = createAccount(email, password, config.getIncomingServerInformation(),
				config.getOutgoingServerInformation());
		verifyAccount(account);
	}

	/**
	 * The e-mail address is the user name on both servers, with the one password.
	 */
	@Override
	protected Account updateAccount(Account account, String email, String password) {
		mLoginFormHelper.updateAccount(account);
		account.setIncomingServerUsername(email);
		account.setOutgoingServerUsername(email);
		account.setOutgoingServerPassword(password);
		return account;
	}

	@Override
	protected void verifySuccess(Account account) {
		hideProgressDialog();
		saveAccountAndFinish(account);
	}

	/**
	 * For a new account the failure may be a setting at the provider (mail apps not allowed), so
	 * the alert offers the provider's page; an existing account just gets the message.
	 */
	@Override
	protected void verifyFail(Account account, boolean isIssueSetting, String msg) {
		hideProgressDialog();
		String errorMsg = TextUtils.isEmpty(msg) ? getString(R.string.verify_error_message) : msg;
		String url = null;
		if (isIssueSetting) {
			url = getProvider() == Account.PROVIDER_AOL ? AOL_SECURITY_URL : YAHOO_SECURITY_URL;
		}
		buildVerifyFailAlert(account.getEmail(), errorMsg, url).show();
	}
}

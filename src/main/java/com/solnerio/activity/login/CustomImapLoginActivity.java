package com.solnerio.activity.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.solnerio.activity.WarningActivity;
import com.solnerio.helper.AccountHelper;
import com.solnerio.mail.MailServerConfig;
import com.solnerio.mail.SecurityType;
import com.solnerio.mail.ServerInformation;
import com.solnerio.mail.autoconfig.MailServerAutoConfigAgent;
import com.solnerio.model.Account;
import com.solnerio.util.CustomImapConfigFormHelper;
import com.solnerio.util.KeyboardUtil;
import com.solnerio.util.LoginFormHelper;
import com.solnerio.util.TextUtil;
import com.wemail.R;

/**
 * Sign-in for any other IMAP account. The user first gives name, e-mail and password, and the
 * server settings are looked up (MailServerAutoConfigAgent). When none are found, or the sign-in
 * fails, the IMAP and SMTP settings (host, port, security, user name, password) are shown to be
 * filled in, and signing in again uses them. Help (menu, or the failure alert) leads to
 * WarningActivity and from there to ContactSupportActivity. On success the account is saved and
 * the e-mail returned with RESULT_OK.
 */
public class CustomImapLoginActivity extends BaseImapLoginActivity {

	private static final int MENU_ITEM_HELP = 1;

	private LoginFormHelper mLoginFormHelper;
	private CustomImapConfigFormHelper mConfigFormHelper;
	private MailServerAutoConfigAgent mAutoConfigAgent;

	private View mIncomingSettingView;
	private View mOutgoingSettingView;
	/**
	 * Once the server settings are shown, they are what the sign-in uses.
	 */
	private boolean mIsServerSettingShown = false;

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
		LayoutInflater inflater = LayoutInflater.from(this);
		container.addView(inflater.inflate(R.layout.custom_imap_account_setting, container, false));
		mIncomingSettingView = inflater.inflate(R.layout.custom_imap_incoming_setting, container, false);
		container.addView(mIncomingSettingView);
		mOutgoingSettingView = inflater.inflate(R.layout.custom_imap_outgoing_setting, container, false);
		container.addView(mOutgoingSettingView);
		mIncomingSettingView.setVisibility(View.GONE);
		mOutgoingSettingView.setVisibility(View.GONE);

		mLoginFormHelper = new LoginFormHelper(this, container);
		mConfigFormHelper = new CustomImapConfigFormHelper(this, container);
		mAutoConfigAgent = new MailServerAutoConfigAgent(this);

		// An existing account is signed in again with its stored settings shown.
		Account account = TextUtils.isEmpty(email) ? null : AccountHelper.getAccount(this, email);
		if (account != null) {
			mLoginFormHelper.setAccount(account);
			mLoginFormHelper.disableEmail();
			mConfigFormHelper.fillImap(account);
			mConfigFormHelper.fillSmtp(account);
			showServerSetting();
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ITEM_HELP, Menu.NONE, R.string.help)
				.setIcon(R.drawable.icon_menu_help_white)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ITEM_HELP) {
			goToHelp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		mAutoConfigAgent.stopFetchServerConfig();
		super.onDestroy();
	}

	private void signIn() {
		if (!mLoginFormHelper.validateInputFields()) {
			return;
		}
		KeyboardUtil.hideKeyboard(this, findViewById(R.id.password));
		final String email = mLoginFormHelper.getEmail().trim();
		final String password = mLoginFormHelper.getPassword();

		if (mIsServerSettingShown) {
			Account account = createAccount(email, password, mConfigFormHelper.newIncomingServerInformation(),
					mConfigFormHelper.newOutgoingServerInformation());
			verifyAccount(account);
			return;
		}

		showProgressDialog(getString(R.string.signingin));
		mAutoConfigAgent.fetchServerConfig(email, password, new MailServerAutoConfigAgent.FetchServerConfigListener() {
			@Override
			public void onProgressUpdate(int value) {
			}

			@Override
			public void onConfigReady(MailServerConfig config) {
				hideProgressDialog();
				ServerInformation incoming = config.getIncomingServerInformation();
				ServerInformation outgoing = config.getOutgoingServerInformation();
				// The found settings go into the form too, where they can be corrected if the
				// sign-in still fails.
				mConfigFormHelper.fillImap(email, password, incoming.getHostname(), incoming.getPort(),
						incoming.getSecurityType());
				mConfigFormHelper.fillSmtp(email, password, outgoing.getHostname(), outgoing.getPort(),
						outgoing.getSecurityType());
				verifyAccount(createAccount(email, password, incoming, outgoing));
			}

			@Override
			public void onConfigNotAvailable() {
				hideProgressDialog();
				// Nothing found: the user fills in the servers, starting from the e-mail and
				// password and the SSL/TLS ports.
				mConfigFormHelper.fillImap(email, password, "", 0, SecurityType.TYPE_SSL_TLS);
				mConfigFormHelper.fillSmtp(email, password, "", 0, SecurityType.TYPE_SSL_TLS);
				mConfigFormHelper.bindImapSpinner(SecurityType.TYPE_SSL_TLS.toId(), true);
				mConfigFormHelper.bindSmtpSpinner(SecurityType.TYPE_SSL_TLS.toId(), true);
				showServerSetting();
				findViewById(R.id.imap_host).requestFocus();
			}

			@Override
			public void onCancelled() {
				hideProgressDialog();
			}
		});
	}

	@Override
	protected void onProgressDialogCancelled() {
		mAutoConfigAgent.stopFetchServerConfig();
		super.onProgressDialogCancelled();
	}

	private void showServerSetting() {
		mIsServerSettingShown = true;
		mIncomingSettingView.setVisibility(View.VISIBLE);
		mOutgoingSettingView.setVisibility(View.VISIBLE);
	}

	/**
	 * Before the servers are shown, the e-mail address is the user name on both with the one
	 * password; afterwards the user names and passwords of the server settings are used.
	 */
	@Override
	protected Account updateAccount(Account account, String email, String password) {
		mLoginFormHelper.updateAccount(account);
		if (mIsServerSettingShown) {
			mConfigFormHelper.updateAccountImap(account);
			mConfigFormHelper.updateAccountSmtp(account);
		} else {
			account.setIncomingServerUsername(email);
			account.setOutgoingServerUsername(email);
			account.setOutgoingServerPassword(password);
		}
		return account;
	}

	@Override
	protected void verifySuccess(Account account) {
		hideProgressDialog();
		saveAccountAndFinish(account);
	}

	/**
	 * Shows the server settings that were tried, to be corrected, and an alert with the error that
	 * offers help.
	 */
	@Override
	protected void verifyFail(final Account account, boolean isIssueSetting, String msg) {
		hideProgressDialog();
		if (!mIsServerSettingShown) {
			ServerInformation incoming = account.getIncomingServer();
			ServerInformation outgoing = account.getOutgoingServer();
			mConfigFormHelper.fillImap(account.getIncomingServerUsername(), account.getIncomingServerPassword(),
					incoming.getHostname(), incoming.getPort(), incoming.getSecurityType());
			mConfigFormHelper.fillSmtp(account.getOutgoingServerUsername(), account.getOutgoingServerPassword(),
					outgoing.getHostname(), outgoing.getPort(), outgoing.getSecurityType());
			showServerSetting();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(String.format(getString(R.string.couldnt_signin), account.getEmail()))
				.setMessage(TextUtils.isEmpty(msg) ? getString(R.string.verify_error_message) : msg);
		builder.setPositiveButton(R.string.help, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goToHelp();
			}
		});
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	private void goToHelp() {
		Intent intent = new Intent(this, WarningActivity.class);
		String email = mLoginFormHelper.getEmail().trim();
		if (!TextUtils.isEmpty(email)) {
			intent.putExtra(WarningActivity.EXTRA_STRING_ACCOUNT, email);
		}
		startActivity(intent);
	}
}

/*
 * Base screen for signing in to a mail account checked over IMAP and SMTP. onCreate reads an
 * optional provider id and email from the intent and lets the subclass supply layout, title and
 * views. A subclass then builds an Account, possibly through createAccount, and calls
 * verifyAccount, which shows a progress dialog and runs VerifyTask to test both servers off the
 * main thread. The task reports back through verifySuccess or verifyFail on the main thread, and
 * saveAccountAndFinish stores a verified account and returns its email to the calling activity.
 */
package com.solnerio.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import com.solnerio.CrashReport;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.SolnerioApplication;
import com.solnerio.activity.BaseActivity;
import com.solnerio.database.DataSource;
import com.solnerio.exception.CannotConnectToIMAPHostException;
import com.solnerio.exception.FolderNotFoundException;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.mail.IMAPClient;
import com.solnerio.mail.SMTPClient;
import com.solnerio.mail.ServerInformation;
import com.solnerio.model.Account;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.AccountIndicatorUtil;
import com.solnerio.util.DebugLogger;
import com.solnerio.widget.RobotoProgressDialog;
import com.wemail.R;
import com.solnerio.constant.AppConst;

public abstract class BaseImapLoginActivity extends BaseActivity {
	protected ProgressDialog progressDialog;
	private VerifyTask mVerifyTask;

	private DataSource mDataSource;
	/**
	 * Stays -1 when the intent lacks the provider extra; createAccount passes it into every new
	 * account.
	 */
	private int mProvider = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDataSource = new DataSource(this);

		String email = null;
		Intent intent = getIntent();
		if (intent != null) {
			mProvider = intent.getIntExtra("com.solnerio.extra.int.provider", -1);
			email = intent.getStringExtra("com.wemail.extra.string.EMAIL");
		}
		// The layout must be set before the toolbar and the subclass views are looked up by id
		// below.
		setContentView(getLayoutId());
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		setActionBarTitle();
		ThemeManager.applyActionBarBackground(this, getSupportActionBar());
		// email is null when there is no intent or the extra is missing.
		bindViews(email);
		initAnimations();

		// Zero resource ids turn off the transition animation for this screen.
		overridePendingTransition(0, 0);
	}

	protected void setActionBarTitle() {
		getSupportActionBar().setTitle(getActionBarTitle());
	}

	protected void initAnimations() {
	}

	protected abstract void bindViews(String email);

	protected abstract String getActionBarTitle();

	protected abstract int getLayoutId();

	/**
	 * Hook applied last in createAccount; whatever it returns is what createAccount returns.
	 */
	protected abstract Account updateAccount(Account account, String email, String password);

	protected Account createAccount(String email, String password, ServerInformation incomingServerInfo,
			ServerInformation outgoingServerInfo) {
		Account account = Account.Builder.newBuilder()
				.fill(password, email, getProvider(), 0, false)
				.setIncomingServer(incomingServerInfo)
				.setOutgoingServer(outgoingServerInfo)
				.build();
		// The indicator color is derived from the email before the subclass hook runs.
		account.setColor(AccountIndicatorUtil.assignColor(this, email));
		return updateAccount(account, email, password);
	}

	protected abstract void verifyFail(Account account, boolean isIssueSetting, String msg);

	protected abstract void verifySuccess(Account account);

	/**
	 * Saves the verified account and returns it to the caller. A new account becomes the active
	 * one and starts loading its inbox; an account signed in again keeps its push registration and
	 * drops the connections made with the old settings.
	 */
	protected void saveAccountAndFinish(Account account) {
		account.setVerified(true);
		// An account already stored under this email takes the re-sign-in path; otherwise the
		// account is treated as new.
		Account existing = AccountHelper.getAccount(this, account.getEmail());
		if (existing != null) {
			// Copied from the stored record before saving, since saving the newly built object
			// would otherwise replace them.
			account.setPushGuid(existing.getPushGuid());
			account.setRegisteredOnServer(existing.isRegisteredOnServer());
			account.save(this);
			IMAPClient.getInstance(account.getEmail()).reset();
		} else {
			account.save(this);
			SolnerioApplication.getInstance().setActiveAccount(account);
			SolnerioApplication.getInstance().sendAccountChangedIntent(account.getEmail());
			// The first fetch uses the fixed initial amount for other providers, tagged with a
			// request code built from email, provider and inbox.
			MailServiceHelper.loadOldMail(getApplicationContext(), getDataSource(), account.getEmail(), AppConst.OTHER_PROVIDER_INITIAL_FETCH_AMOUNT,
					GroupCardUtil.getRequestCode(account.getEmail(), account.getProvider(), MailFolderConst.WEMAIL_INBOX),
					true);
		}

		Intent data = new Intent();
		// The email goes back under the same extra key that onCreate reads.
		data.putExtra("com.wemail.extra.string.EMAIL", account.getEmail());
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Each call starts a fresh task and keeps only the latest in mVerifyTask. If the user cancels
	 * the dialog, the task is cancelled without interruption: it still finishes the connection
	 * tests, but AsyncTask then calls onCancelled instead of onPostExecute, so neither
	 * verifySuccess nor verifyFail runs.
	 */
	protected void verifyAccount(Account account) {
		showProgressDialog(getString(R.string.signingin));
		mVerifyTask = new VerifyTask();
		mVerifyTask.execute(account);
	}

	protected void onProgressDialogCancelled() {
		if (mVerifyTask != null) {
			mVerifyTask.cancel(false);
		}
	}

	public void showProgressDialog(String message) {
		showProgressDialog(message, true);
	}

	/**
	 * Builds a new dialog on each call and stores it in progressDialog. When not cancelable, no
	 * cancel listener is set and neither back nor an outside tap can dismiss it.
	 */
	public void showProgressDialog(String message, boolean isCancelAble) {
		DebugLogger.d("progressDialog!!! - show");
		this.progressDialog = new RobotoProgressDialog(this);
		this.progressDialog.setTitle("");
		this.progressDialog.setMessage(message);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.progressDialog.setCancelable(isCancelAble);
		if (isCancelAble) {
			this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					hideProgressDialog();
					onProgressDialogCancelled();
				}
			});
		}
		this.progressDialog.show();
	}

	public void updateProgressDialogMessage(String message) {
		if (this.progressDialog != null) {
			this.progressDialog.setMessage(message);
		}
	}

	/**
	 * Clearing the field turns later updateProgressDialogMessage calls into no-ops, and a second
	 * hide only logs.
	 */
	public void hideProgressDialog() {
		DebugLogger.d("progressDialog!!! - hide");
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
		this.progressDialog = null;
	}

	protected int getProvider() {
		return mProvider;
	}

	protected AlertDialog buildVerifyFailAlert(String account, String errorMsg, String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(errorMsg).setTitle(String.format(getString(R.string.couldnt_signin), account));

		// Parsing decides the positive button: if Uri.parse throws, uri stays null and the button
		// is a plain OK that only closes the dialog; otherwise the button opens the url in a
		// viewer and shows a toast.
		Uri temp = null;
		try {
			temp = Uri.parse(url);
		} catch (Exception e) {
		}
		final Uri uri = temp;
		String btn = null;
		if (uri != null) {
			btn = getString(R.string.verify_error_visit_url);
		} else {
			btn = getString(R.string.ok);
		}
		builder.setPositiveButton(btn, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (uri != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					Toast.makeText(SolnerioApplication.getInstance(), getString(R.string.verify_error_post_signin),
							Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		return builder.create();
	}

	protected Spinner getSpinner(int spinnerId) {
		return (Spinner) findViewById(spinnerId);
	}

	protected EditText getEditText(int etId) {
		return (EditText) findViewById(etId);
	}

	/**
	 * The id must exist in the current layout, since findViewById returns null otherwise and the
	 * call then fails.
	 */
	protected String getEditTextStr(int etId) {
		return getEditText(etId).getText().toString();
	}

	protected DataSource getDataSource() {
		return mDataSource;
	}

	/**
	 * account and errorMsg are filled on the background thread and read by onPostExecute on the
	 * main thread.
	 */
	protected class VerifyTask extends AsyncTask<Account, Void, Boolean> {

		Account account;
		String errorMsg;

		@Override
		protected Boolean doInBackground(Account... arg0) {
			boolean isImapValid = false;
			boolean isSmtpValid = false;
			account = arg0[0];

			DebugLogger.wtf("account income username:" + account.getIncomingServerUsername());
			DebugLogger.wtf("account outcome username:" + account.getOutgoingServerUsername());
			// Each caught failure keeps its message for verifyFail and is reported as handled; the
			// flags keep their values, and at least one is false, so the result is false.
			try {
				IMAPClient imapClient = IMAPClient.getInstance(account.getEmail());
				isImapValid = imapClient.testConnection(account, AppConst.TEST_CONNECTION_TIMEOUT);
				// SMTP is tested only if the IMAP test returns without throwing. Worked example:
				// IMAP returns false without an exception and SMTP returns true, so the task
				// yields false with errorMsg null.
				SMTPClient smtpClient = SMTPClient.getInstance();
				isSmtpValid = smtpClient.testConnection(account, AppConst.TEST_CONNECTION_TIMEOUT);

			} catch (AuthenticationFailedException e) {
				errorMsg = e.getMessage();
				CrashReport.logHandledException(e);
				e.printStackTrace();
			} catch (NoSuchProviderException e) {
				errorMsg = e.getMessage();
				CrashReport.logHandledException(e);
				e.printStackTrace();
			} catch (MessagingException e) {
				errorMsg = e.getMessage();
				CrashReport.logHandledException(e);
				e.printStackTrace();
			} catch (CannotConnectToIMAPHostException e) {
				errorMsg = e.getMessage();
				CrashReport.logHandledException(e);
				e.printStackTrace();
			} catch (FolderNotFoundException e) {
				errorMsg = e.getMessage();
				CrashReport.logHandledException(e);
				e.printStackTrace();
			} finally {
				// A cancelled task reports failure even if both servers passed.
				if (isCancelled()) {
					isImapValid = false;
					isSmtpValid = false;
				}
			}

			return isImapValid && isSmtpValid;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mVerifyTask = null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result == true) {
				verifySuccess(account);
			} else {
				// isIssueSetting is false only when an account with this email is already stored.
				boolean isIssueSetting = true;
				if (AccountHelper.checkIsEmailExist(SolnerioApplication.getInstance(), account.getEmail())) {
					isIssueSetting = false;
				}
				verifyFail(account, isIssueSetting, errorMsg);
			}
			// Cleared so a later dialog cancel has no finished task to cancel.
			mVerifyTask = null;
		}
	}
}

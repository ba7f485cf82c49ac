/*
 * Deletes an account in the background after clearing its two filter flags. Then, on the UI
 * thread, it disables the inbox widgets bound to the account, removes the account from the Android
 * AccountManager with the caller's callback, and notifies the unified widgets.
 */
package com.solnerio.task;

import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.os.AsyncTask;

import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;

import java.util.Set;

public class DeleteAccountTask extends AsyncTask<Void, Void, Void> {

	Set<String> widgetIds = null;
	Context context;
	String email;
	AccountManagerCallback<Boolean> amc;

	public DeleteAccountTask(Context context, String email, AccountManagerCallback<Boolean> amc) {
		this.context = context;
		this.email = email;
		this.amc = amc;

		// Widget ids are read here on the constructing thread, before doInBackground deletes the
		// account.
		widgetIds = AppConfigHelper.getInboxWidgetIds(context, email);
	}

	@Override
	protected Void doInBackground(Void... params) {
		AppConfigHelper.setFilterInSPAnswered(context, false, email);
		AppConfigHelper.setFilterInSP(context, false, email);
		AccountHelper.deleteAccount(context, email);

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		// Disable the inbox widgets bound to the deleted account
		if (widgetIds != null) {
			for (String s : widgetIds) {
				int widgetId = 0;
				try {
					// A string that fails to parse leaves 0, which is skipped: "42" disables
					// widget 42, while "abc" does nothing.
					widgetId = Integer.valueOf(s);

				} catch (Exception ex) {
				}

				if (widgetId != 0) {
					AccountHelper.disableWidget(context, widgetId);
				}
			}
		}

		AccountHelper.removeAccountFromAccountManager(context, email, amc);
		AccountHelper.notifyUnifiedWidgetsAccountsChanged(context);
	}
}

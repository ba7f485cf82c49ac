/*
 * Base class for the controllers in this package. It holds the Context and DataSource they share
 * and small helpers built on them: network checks through NetworkUtil, an IMAP client looked up
 * per email, a null check for accounts, and a ChannelLogger post that asks for a debug layout
 * refresh. Each instance builds its own ResultIntentHelper from the Context.
 */
package com.solnerio.service.controller;

import android.content.Context;

import com.solnerio.logging.ChannelLogger;
import com.solnerio.sync.RefreshPlaceholder;
import com.solnerio.database.DataSource;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.network.NetworkUtil;

public class MailServiceComponent {

	private Context mContext;

	private DataSource mDataSource;

	private ResultIntentHelper mResultIntentHelper;

	public interface NoConnectionListener {
		void onNoConnection();
	}

	public MailServiceComponent(Context c, DataSource ds) {
		mContext = c;
		mDataSource = ds;
		mResultIntentHelper = new ResultIntentHelper(c);
	}

	public Context getContext() {
		return mContext;
	}

	public DataSource getDS() {
		return mDataSource;
	}

	public ResultIntentHelper getResultIntentHelper() {
		return mResultIntentHelper;
	}

	protected IMAPClient getIMAPClient(String email) {
		return IMAPClient.getInstance(email);
	}

	protected boolean hasNetwork() {
		return NetworkUtil.isConnected(mContext);
	}

	protected boolean hasNetworkThroughWifi() {
		return NetworkUtil.isConnectedToWifi(mContext);
	}

	/**
	 * Only a null account counts as unavailable; no field of the account is checked.
	 */
	protected static boolean accountNotAvaliable(Account a) {
		return a == null;
	}

	protected void refreshDebugLayout() {
		ChannelLogger.post(new RefreshPlaceholder());
	}
}

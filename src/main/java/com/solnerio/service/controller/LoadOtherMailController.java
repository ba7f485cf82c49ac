/*
 * Builds IMAP search strings for two kinds of old-mail requests, by label and by contact, and runs
 * both through one search-then-fetch step. Each public method first checks the label or folder; a
 * failed check is reported to the listener and the method stops. It then reads the time of the
 * oldest message stored for the request code, so the search only matches mail from before that
 * day. loadMailWithSearchCriteria asks the IMAP client to search, and its callback either fetches
 * the matched UIDs or tells the listener nothing was found. Search failures also go to the
 * listener.
 */
package com.solnerio.service.controller;

import android.content.Context;
import android.text.TextUtils;

import com.solnerio.CrashReport;
import com.solnerio.database.DataSource;
import com.solnerio.exception.CannotConnectToIMAPHostException;
import com.solnerio.exception.GetUIDValidityFailedException;
import com.solnerio.helper.GmailHelper;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.service.MailService;
import com.solnerio.service.listener.OnFetchOldMailFinishListener;
import com.solnerio.util.LogUtil;
import com.solnerio.util.T;
import com.solnerio.util.TextUtil;
import com.solnerio.util.TimeEvent;
import com.solnerio.util.TimerUtil;

import java.util.ArrayList;
import java.util.Date;

import javax.mail.MessagingException;

import org.apache.commons.lang3.ArrayUtils;

public class LoadOtherMailController extends MailServiceComponent {

	private static final String TAG = "LoadOtherMailController";

	/**
	 * Gets the errors, empty results and fetched mail of both kinds of search, and is passed on to
	 * the IMAP client for fetching.
	 */
	private OnFetchOldMailFinishListener mLoadFinishListener;

	public LoadOtherMailController(Context c, DataSource ds,
			OnFetchOldMailFinishListener loadFinishListener) {
		super(c, ds);
		mLoadFinishListener = loadFinishListener;
	}

	public void loadMailByLabel(final IMAPClient client, Account a,
			String label, boolean isGLabel, int maxPerTime, int rc)
			throws MessagingException, CannotConnectToIMAPHostException {
		TimeEvent timeEvent = new TimeEvent("load_mail_by_label",
				a.getEmail(), a.getProvider(), label);
		timeEvent.setDetails(String.valueOf(rc));
		// The event's string form is the key under which the start time is kept.
		TimerUtil.recordStartTime(timeEvent.toString());

		LogUtil.d(TAG, "loadMailByLabel rc:" + rc);

		try {

			ValidateUtil.validateLabel(getDS(), a, label);
		} catch (GetUIDValidityFailedException e) {
			CrashReport.logHandledException(e);
			LogUtil.printStackTrace(e);
			// A failed label check reports the error to the listener and returns.
			mLoadFinishListener.onError(a.getEmail(), "\\AllMail", e, rc);
			return;
		}
		// When this is null, the before: term is left out and the search has no date bound.
		Date mostDistantFromNow = getDS()
				.getLoadOldMailLastMessageTime(a.getEmail(), rc);

		// Labels flagged as Gmail labels get their special characters replaced through GmailHelper
		// before going into the search string.
		String labelString = isGLabel ? GmailHelper
				.replaceLabelSpecialCharacter(label) : label;
		// The empty check uses the raw label. An empty label gives no label: term, so the search
		// spans all of \AllMail. For example, label Work with a stored date gives X-GM-RAW "
		// label:Work before:D", where D is the date from TextUtil.getyyyyMMdd.
		labelString = TextUtils.isEmpty(label) ? "" : " label:" + labelString;
		String criteria = "X-GM-RAW \"" + labelString;
		criteria += (mostDistantFromNow != null) ? " before:"
				+ TextUtil.getyyyyMMdd(mostDistantFromNow) : "";
		criteria += "\"";
		// Label searches always run in \AllMail, whatever folder the label belongs to.
		loadMailWithSearchCriteria(client, a, "\\AllMail", criteria,
				maxPerTime, rc, mLoadFinishListener);
	}

	public void loadMailByContact(final IMAPClient client, Account a,
			String folder, String email, int maxPerTime, int rc)
			throws MessagingException, CannotConnectToIMAPHostException {
		LogUtil.d(TAG, "loadMailByContact rc:" + rc);
		TimeEvent timeEvent = new TimeEvent("load_mail_by_label",
				a.getEmail(), a.getProvider(), folder);
		timeEvent.setDetails(String.valueOf(rc));
		TimerUtil.recordStartTime(timeEvent.toString
				());
		String accountEmail = a.getEmail();
		try {
			ValidateUtil.validateFolder(getDS(), a, folder);
		} catch (GetUIDValidityFailedException e) {
			CrashReport.logHandledException(e);
			LogUtil.printStackTrace(e);
			// As with labels, a failed folder check reports the error to the listener and returns.
			mLoadFinishListener.onError(accountEmail, folder, e, rc);
			return;
		}
		// As with labels, a null time leaves the date term out of both kinds of criteria below.
		Date mostDistantFromNow = getDS()
				.getLoadOldMailLastMessageTime(a.getEmail(), rc);

		switch (a.getProvider()) {
		case 0:
			String criteria = "X-GM-RAW \"";
			criteria += TextUtils.isEmpty(email) ? ""
					: " from:" + email;
			// The to: term depends on the contact email, not the account email, so with no contact
			// both terms are dropped together.
			criteria += TextUtils.isEmpty(email) ? ""
					: " to:" + accountEmail;
			criteria += (mostDistantFromNow != null) ? " before:"
					+ TextUtil.getyyyyMMdd(mostDistantFromNow) : "";
			criteria += "\"";
			loadMailWithSearchCriteria(client, a, folder, criteria, maxPerTime,
					rc, mLoadFinishListener);
			break;
		case 1:
		case 2:
		case 3:
		case 5:
			// Providers 1 to 3 and 5 use standard IMAP SEARCH keys, with the date in day-month-year
			// form, e.g. ALL FROM "x@y" TO "me@z" BEFORE "05-Jan-2014".
			criteria = "ALL";
			criteria += TextUtils.isEmpty(email) ? ""
					: " FROM \"" + email + "\"";
			criteria += TextUtils.isEmpty(email) ? ""
					: " TO \"" + accountEmail + "\"";
			criteria += (mostDistantFromNow != null) ? " BEFORE \""
					+ TextUtil.getddMMMyyyy(mostDistantFromNow) + "\"" : "";
			loadMailWithSearchCriteria(client, a, folder, criteria, maxPerTime,
					rc, mLoadFinishListener);
			break;
		default:
			// Other provider values only log this line; no search runs and the listener is not
			// called.
			LogUtil.e(TAG,
					"not supported for a:" + a.getEmail() + "p:"
							+ a.getProvider());
			break;
		}
	}

	private void loadMailWithSearchCriteria(final IMAPClient client,
			Account a, final String folder, String criteria, int maxPerTime,
			final int rc, final OnFetchOldMailFinishListener listener)
			throws MessagingException, CannotConnectToIMAPHostException {
		long start = T.now();
		LogUtil.d(TAG, "loadMailWithSearchCriteria " + criteria);
		// Gives the anonymous callback below a final reference to the account.
		final Account a0 = a;
		client.searchMail(a, folder, criteria, maxPerTime,
				new MailService.SearchMailListener() {

					@Override
					public void onSuccess(ArrayList<Long> uidList) {
						LogUtil.d(TAG, "loadMailWithSearchCriteria",
								"searchMail", "onSuccess", "uidList.size:"
										+ uidList.size());
						long start = T.now();
						if (uidList.size() > 0) {
							// The boxed UID list becomes a long[] because fetchMailByUid takes
							// primitives; the same listener is handed on, so fetched mail reaches
							// the caller the same way errors do.
							Long[] uidS = uidList.toArray(new Long[uidList
									.size()]);
							client.fetchMailByUid(a0, folder,
									ArrayUtils.toPrimitive(uidS), rc, false,
									listener);
						} else {
							// An empty search result is reported as no mail rather than as an
							// error.
							listener.onNoMailFetched(a0.getEmail(), folder,
									rc);
						}
						LogUtil.d(TAG,
								"loadMailWithSearchCriteria", "searchMail",
								"end onSuccess",
								"t:" + T.diffNow(start));
					}

					@Override
					public void onFail(Exception e) {
						LogUtil.d(TAG,
								"loadMailWithSearchCriteria", "onError");
						listener.onError(a0.getEmail(), folder, e, rc);
					}

				});
		// The time logged here covers the searchMail call; the callback logs its own time from its
		// own start.
		LogUtil.d(TAG,
				"end loadMailWithSearchCriteria",
				"t:" + T.diffNow(start));
	}
}

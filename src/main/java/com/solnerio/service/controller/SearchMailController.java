/*
 * Builds an IMAP SEARCH criteria string from user keywords, a search mode and an optional cutoff
 * time, then hands it to the IMAP client, which searches the folder and fetches the results for
 * the listener given at construction. The folder is validated first. Validation, connection and
 * messaging failures all go to that listener's onError with the request code instead of being
 * thrown.
 */
package com.solnerio.service.controller;

import android.content.Context;

import javax.mail.MessagingException;
import com.solnerio.CrashReport;
import com.solnerio.activity.BaseSearchActivity;
import com.solnerio.database.DataSource;
import com.solnerio.exception.CannotConnectToIMAPHostException;
import com.solnerio.exception.GetUIDValidityFailedException;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.service.listener.OnFetchOldMailFinishListener;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.TimeEvent;
import com.solnerio.util.TimerUtil;

import java.util.Date;

public class SearchMailController extends MailServiceComponent {

    private static final String TAG = "SearchMailController";

    private OnFetchOldMailFinishListener mSearchFinishListener;

    public SearchMailController(Context context, DataSource ds, OnFetchOldMailFinishListener searchFinishListener) {
        super(context, ds);
        mSearchFinishListener = searchFinishListener;
    }

    /**
     * Keywords are quoted, with any double quote or backslash in them escaped.
     */
    public void searchByKeywords(final IMAPClient client, final Account account, final String folder, String[] keywords,
                                 BaseSearchActivity.SearchMode searchMode, long beforeTime, final int limit, final int requestCode) {
        try {
            // Starts a timing record keyed by the event's string form, which includes the request
            // code set as its details.
            TimeEvent event = new TimeEvent("search_mail_by_keywords", account.getEmail(), account.getProvider(), folder);
            event.setDetails(String.valueOf(requestCode));
            TimerUtil.recordStartTime(event.toString());

            DataSource ds = getDS();
            try {
                // validate folder before do a search
                ValidateUtil.validateFolder(ds, account, folder);
            } catch (GetUIDValidityFailedException e) {
                // handle exception for get UIDValidity failed
                mSearchFinishListener.onError(account.getEmail(), folder, e, requestCode);
                LogUtil.printStackTrace(e);
                CrashReport.logHandledException(e);
                return;
            }

            // Criteria start with ALL and each keyword adds a key after it; IMAP joins adjacent
            // keys with AND, so every keyword must match.
            String sc = "ALL";
            Date beforeDate = null;
            // A beforeTime of zero or less means no date bound.
            if (beforeTime > 0) {
                beforeDate = new Date(beforeTime);
            }

            switch (searchMode) {
                case ALL:
                    // Example: the keywords foo and bar give ALL TEXT "foo" TEXT "bar".
                    for (int i = 0; i < keywords.length; i++) {
                        sc += " TEXT \"" + escapeKeyword(keywords[i]) + "\"";
                    }
                    break;
                case PEOPLE:
                    String[] terms2 = new String[keywords.length];
                    // OR takes two keys in prefix form, so three ORs ahead of the four field keys
                    // make one key that matches the keyword in From, To, Cc or Bcc; with several
                    // keywords, each must match in one of those fields.
                    for (int i = 0; i < terms2.length; i++) {
                        terms2[i] = " OR";
                        terms2[i] += " OR";
                        terms2[i] += " OR";
                        terms2[i] += " FROM \"" + escapeKeyword(keywords[i]) + "\"";
                        terms2[i] += " TO \"" + escapeKeyword(keywords[i]) + "\"";
                        terms2[i] += " CC \"" + escapeKeyword(keywords[i]) + "\"";
                        terms2[i] += " BCC \"" + escapeKeyword(keywords[i]) + "\"";
                        sc += terms2[i];
                    }
                    break;
                case ATTACHMENT:
                    for (int i = 0; i < keywords.length; i++) {
                        sc += " TEXT \"" + escapeKeyword(keywords[i]) + "\"";
                    }
                    // provider 0 is Gmail
                    if (account.getProvider() == 0) {
                        sc += " X-GM-RAW \"";
                        sc += "has:attachment";
                        sc += "\"";
                    } else {
                        // For accounts other than provider 0, the cutoff is replaced by the date
                        // the data source returns for these keywords, which discards beforeTime; a
                        // null result drops the BEFORE key.
                        Date lastBeforeDate = ds.getLastMessageTimeByKeyword(account.getEmail(),
                                folder, keywords);
                        beforeDate = lastBeforeDate;
                    }
                    break;
            }
            // BEFORE compares by date only, written in the form TextUtil.getddMMMyyyy produces.
            sc += beforeDate != null ? " BEFORE \"" + TextUtil.getddMMMyyyy(beforeDate) + "\"" : "";

            LogUtil.e(TAG, "searchMailByKeywords sc:" + sc);
            client.searchAndFetchMail(account, folder, sc, limit, requestCode, mSearchFinishListener);

        } catch (CannotConnectToIMAPHostException e) {
            mSearchFinishListener.onError(account.getEmail(), folder, e, requestCode);
            LogUtil.printStackTrace(e);
            CrashReport.logHandledException(e);
        } catch (MessagingException e) {
            mSearchFinishListener.onError(account.getEmail(), folder, e, requestCode);
            LogUtil.printStackTrace(e);
            CrashReport.logHandledException(e);
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the other order, the backslash added
     * before each quote would be doubled too. Example: the text a, quote, b, backslash becomes a,
     * backslash, quote, b, backslash, backslash.
     */
    private static String escapeKeyword(String keyword) {
        return keyword.replace("\\", "\\\\").replace("\"", "\\\"");
    }

}

/*
 * Loads older messages for one account folder on request. loadOldMail reports a null account
 * straight to the listener; otherwise performLoadOldMail checks the folder and reads the stored
 * earliest UID for that email, folder and request code. With no stored UID it asks the IMAP client
 * for the newest messages; otherwise it asks for messages older than that UID. For provider 0,
 * Gmail category UIDs are first loaded through SPController unless SPRecordMap already marks them
 * ready. Errors reach the caller through the listener given at construction, and the client gets
 * that same listener for its results.
 */
package com.solnerio.service.controller;

import android.content.Context;

import javax.mail.MessagingException;
import com.solnerio.CrashReport;
import com.solnerio.database.DataSource;
import com.solnerio.exception.CannotConnectToIMAPHostException;
import com.solnerio.exception.GetUIDValidityFailedException;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.service.listener.OnFetchOldMailFinishListener;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;

public class LoadOldMailController extends MailServiceComponent {

    private static final String TAG = "LoadOldMailController";

    /**
     * Gets the errors raised here and is handed to the IMAP client as the callback for fetched
     * mail; each call carries the request code so the caller can match it to its request.
     */
    private OnFetchOldMailFinishListener mLoadFinishListener;

    private SPController mSPController;

    private ResultIntentHelper mResultIntentHelper;

    public LoadOldMailController(Context context, DataSource ds,
            SPController spController, OnFetchOldMailFinishListener loadFinishListener,
            ResultIntentHelper resultIntentHelper) {
        super(context, ds);
        mLoadFinishListener = loadFinishListener;
        mSPController = spController;
        mResultIntentHelper = resultIntentHelper;
    }

    public void loadOldMail(IMAPClient client, Account a, String folder, int max,
            int requestCode) {
        if (accountNotAvaliable(a)) {
            DebugLogger.d("loadOldMail|a:null");
            // The email argument is null because there is no account to read it from; the request
            // code still lets the caller match the failure.
            mLoadFinishListener.onError(null, folder, new Exception("account is null"),
                    requestCode);
        } else {
            performLoadOldMail(client, a, folder, max, requestCode);
        }
    }

    private void performLoadOldMail(IMAPClient client, Account a, String folder, int max,
            int requestCode) {

        DataSource ds = getDS();
        String accountFolderKey = a.getEmail() + folder + requestCode;

        DebugLogger.i("performLoadOldMail:" + a.getEmail());

        try {
            // Runs before any fetch; if the folder check throws, the catch blocks below report it
            // and no fetch is issued.
            ValidateUtil.validateFolder(ds, a, folder);
            // Stored per email, folder and request code; a value of zero or less selects the
            // first-load branch below.
            long earliest_uid = ds.getLoadOldMailLastMessageUID(a.getEmail(), folder, requestCode);

            DebugLogger.v("loadOldMail|id:" + accountFolderKey + "|earliest_uid:" + earliest_uid);
            // try to check whether we need to load gmail category list of uids before we load old
            // mail
            if (a.getProvider() == 0) {
                DebugLogger.v("loadGmailSocialPromotionCategoryUids|id:" + accountFolderKey);
                // Skips the category load when SPRecordMap already reports it ready for this email
                // and folder.
                if (!SPRecordMap.isGmailSocialPromotionCategoryReady(a.getEmail(), folder)) {
                    mSPController.loadGmailSocialPromotionCategoryUids(client, a, folder);
                }
            }
            if (earliest_uid <= 0) {
                // Gmail accounts fetch a larger initial batch
                int fetch_limit;
                if (a.getProvider() == 0) {
                    fetch_limit = 50;
                } else {
                    fetch_limit = 15;
                }
                DebugLogger.v("loadOldMail|id:" + accountFolderKey + "|no mail in db, fetch latest "
                        + fetch_limit);
                // With no stored UID there is nothing to page back from, so the newest fetch_limit
                // messages are requested and max is not used.
                client.fetchLatestMail(a, folder, fetch_limit, requestCode, mLoadFinishListener);

            } else {
                DebugLogger.v("loadOldMail|id:" + accountFolderKey + "|loadOldMail");
                // Pages back from the stored earliest UID, passing max through to the client.
                client.loadOldMail(a, folder, earliest_uid, max, requestCode, mLoadFinishListener);
            }

        } catch (MessagingException e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
            mLoadFinishListener.onError(a.getEmail(), folder, e, requestCode);
        } catch (CannotConnectToIMAPHostException e) {
            LogUtil.printStackTrace(e);
            mLoadFinishListener.onError(a.getEmail(), folder, e, requestCode);
        } catch (GetUIDValidityFailedException e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
            mLoadFinishListener.onError(a.getEmail(), folder, e, requestCode);
        } catch (Exception e) {
            CrashReport.logHandledException(e);
            // also catch all other ex for crash report
            LogUtil.printStackTrace(e);
            mLoadFinishListener.onError(a.getEmail(), folder, e, requestCode);
        } finally {
            // Runs after both success and failure and only writes a log line.
            LogUtil.e(TAG, "loadOldMail|id:" + accountFolderKey + "|setting flags to false");
        }
    }
}

/*
 * Checks one account folder for mail newer than what is stored locally. If the database already
 * holds messages, it asks the IMAP client for UIDs above the newest stored one and retries when
 * the folder closes. If the database holds none, it hands off to the old-mail loader for a first
 * batch instead. A set of in-progress keys makes a second call with the same account, folder and
 * size return at once while the first is still running. Every failure is logged, reported as a
 * handled crash and passed to the fetch-finish listener.
 */
package com.solnerio.service.controller;

import android.content.Context;

import javax.mail.FolderClosedException;
import javax.mail.MessagingException;
import com.solnerio.AccountLogReport;
import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.exception.CannotConnectToIMAPHostException;
import com.solnerio.exception.GetUIDValidityFailedException;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.service.listener.OnFetchMailFinishListener;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TimeEvent;
import com.solnerio.util.TimerUtil;

import java.util.HashSet;

public class CheckNewMailController extends MailServiceComponent {
    private static final String TAG = "CheckNewMailController";
    /**
     * Keys of checks now running, built as email + folder + size; an entry is added before the
     * work starts and removed in the finally block.
     */
    private HashSet<String> mCheckingMailFlags;
    private SPController mSPController;
    private LoadOldMailController mLoadOldMailController;
    private OnFetchMailFinishListener mFetchFinishListener;

    public CheckNewMailController(Context context, DataSource ds, SPController spController, LoadOldMailController loadOldMailController, OnFetchMailFinishListener listener) {
        super(context, ds);
        mCheckingMailFlags = new HashSet<>();
        this.mSPController = spController;
        this.mLoadOldMailController = loadOldMailController;
        mFetchFinishListener = listener;
    }

    /**
     * Either fetches new mail or loads old mail, depending on whether the local store has a latest
     * UID for the folder; l is used only to choose label or folder validation.
     */
    public void checkNewMail(IMAPClient client, Account a, String f, String l, int size) {
        final DataSource dataSource = getDS();
        if (accountNotAvaliable(a)){
            // A null account can't be reported: the listener's onError reads its email.
            LogReport.d(TAG, "checkNewMail|a:null");
            return;
        }
        final TimeEvent timeEvent = new TimeEvent("check_new_mail", a.getEmail(), a.getProvider(), f);

        // Timer
        TimerUtil.recordStartTime(timeEvent.toString());

        String checkingIdentifier = a.getEmail() + f + size;
        if (mCheckingMailFlags.contains(checkingIdentifier)) {
            LogReport.d(TAG, "id:" + checkingIdentifier + " already executing");
            // No work is done for the duplicate, so its timer entry is dropped rather than left
            // open.
            TimerUtil.removeTimeEvent(timeEvent.toString());

            return ;
        }

        final String email = a.getEmail();
        mCheckingMailFlags.add(checkingIdentifier);
        LogReport.d(TAG, "mCheckingMailFlags.add|id:" + checkingIdentifier + "|" + f);

        try {
            // A name the provider treats as a label is validated as a label; anything else is
            // validated as a folder.
            if (!MailFolderConst.isLabel(a.getProvider(), l)) {
                ValidateUtil.validateFolder(dataSource, a, f);
            } else {
                ValidateUtil.validateLabel(dataSource, a, l);
            }
            // A result of 0 or less means no message for this folder is stored yet, which selects
            // the old-mail branch below.
            long nu = dataSource.getLatestMessageUID(a.getEmail(), f, true);
            if (nu > 0) {
                // check subfolder of gmail (provider 0)
                if (a.getProvider() == 0) {
                    if (!SPRecordMap.isGmailSocialPromotionCategoryReady(a.getEmail(), f)) {
                        mSPController.loadGmailSocialPromotionCategoryUids(client, a, f);
                    } else {
                        mSPController.addGmailSocialPromotionCategoryUids(client, a, f, "1d");
                    }
                }

                // Should get new messages whose uid is greater than latest uid
                long minUid = nu + 1;
                AccountLogReport.d(TAG, email, "checkNewMail",
                        "id:" + checkingIdentifier + "|next u:" + minUid);

                int tryCount = 0;
                // Only FolderClosedException is retried, with three attempts in total. After the
                // third failure the exception is rethrown and reported to the listener.
                while (true) {
                    try {
                        client.checkNewMail(a, f, minUid, mFetchFinishListener);
                        break;
                    } catch (FolderClosedException e) {
                        AccountLogReport.d(TAG, email, "checkNewMail FolderClosedException", "id:" + checkingIdentifier + "|next u:" + minUid + "|try_count:" + tryCount);
                        // The counter goes 1, 2, 3 across failures; at 3 the exception leaves the
                        // loop and reaches the MessagingException handler below.
                        tryCount++;
                        if (tryCount >= 3) {
                            throw e;
                        }
                    }
                }
            } else {
                LogReport.d(TAG, "id:" + checkingIdentifier + "|no mail in db");

                // This branch does no new-mail check, so the timer started above is discarded.
                TimerUtil.removeTimeEvent(timeEvent.toString());

                // Provider 0 gets a first batch of 50 messages and other providers get 15; the
                // caller's size is passed along as a separate argument.
                int loadMailSize =
                        a.getProvider() == 0 ?
                                50 : 15;
                DebugLogger.wtf("checkNewMail:loadOldMail:account:" + a.getEmail());
                mLoadOldMailController.loadOldMail(client, a, f, loadMailSize, size);

            }
        } catch (MessagingException e) {
            onError(a, f, e);
        } catch (CannotConnectToIMAPHostException e) {
            onError(a, f, e);
        } catch (GetUIDValidityFailedException e) {
            onError(a, f, e);
        } catch (Exception e) {
            // Anything not caught above, including runtime errors, is also sent to the listener,
            // so the caller hears of every failure.
            onError(a, f, e);
        } finally {
            // Runs after success, duplicate-free failure or exception alike, so a later check with
            // the same key is never blocked by a finished one.
            mCheckingMailFlags.remove(checkingIdentifier);
            LogReport.d(TAG, "mCheckingMailFlags.remove|id:" + checkingIdentifier + "|" + f);
        }
    }

    /**
     * Reports the error to crash reporting and the log, then notifies the fetch-finish listener
     * with the account and folder.
     */
    private void onError(Account a, String f, Exception e) {
        CrashReport.logHandledException(e);
        LogReport.e(TAG, "checkNewMail exception: " + e.getMessage());
        mFetchFinishListener.onError(a, f, e);
        LogUtil.printStackTrace(e);
    }
}

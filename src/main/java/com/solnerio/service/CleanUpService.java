/*
 * Deletes, for every account, attachments whose download time is older than the configured keep
 * duration, after first recording when cleanup ran.
 */
package com.solnerio.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.Account;
import com.solnerio.util.CleanUpUtil;

public class CleanUpService extends IntentService {

    private static final String TAG = "CleanUpService";

    public CleanUpService() {
        super("CleanUpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long current = System.currentTimeMillis();

        Context context = getApplicationContext();

        // Stored before cleaning, so the run time is saved even if cleanup stops partway.
        AppConfigHelper.setLastCleanUpTime(context, current);
        Account[] accounts = AccountHelper.getAccounts(context);
        // The keep duration in days is turned into milliseconds; for example, 30 days gives
        // 2,592,000,000 ms subtracted from now.
        long sinceTime = current - AppConfigHelper.getSyncKeepDuration(context) * 24 * 3600 * 1000L;
        if (accounts != null) {
            for (Account account : accounts) {
                CleanUpUtil.cleanUpAttachmentsByDownloadedTime(account.getEmail(), sinceTime);
            }
        }
    }
}

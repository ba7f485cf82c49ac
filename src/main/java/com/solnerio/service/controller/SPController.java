/*
 * Asks a Gmail account, through an IMAP search, which messages are in the social or promotions
 * categories, and records the matching UIDs in SPRecordMap. Both public methods send an X-GM-RAW
 * search through the IMAP client with a listener that stores the results under a key built from
 * the account and folder. The load method replaces the recorded set, while the add method merges
 * into it.
 */
package com.solnerio.service.controller;

import android.content.Context;

import com.solnerio.database.DataSource;
import com.solnerio.exception.CannotConnectToIMAPHostException;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.service.MailService;
import com.solnerio.util.DebugLogger;

import java.util.ArrayList;

import javax.mail.MessagingException;

public class SPController extends MailServiceComponent {

    private static final String TAG = "SPController";

    public SPController (Context context, DataSource ds) {
        super(context, ds);
    }

    /**
     * ago is placed after newer_than: without checks, so the caller must pass a value the Gmail
     * search accepts; results are merged into the existing set, because firstTimeCount is false.
     */
    public void addGmailSocialPromotionCategoryUids(IMAPClient client, Account account, String folder, final String ago)
            throws MessagingException, CannotConnectToIMAPHostException {
        DebugLogger.d("addGmailSocialPromotionCategoryUids");
        if (accountNotAvaliable(account)) {
            DebugLogger.d("addGmailSocialPromotionCategoryUids: account = null");
            return;
        }
        String searchQuery = "category:promotions OR category:social newer_than:" + ago;
        // The whole Gmail search expression is wrapped in quotes as the single argument of the
        // X-GM-RAW search key.
        searchQuery = "X-GM-RAW \"" + searchQuery + "\"";
        DebugLogger.d("addGmailSocialPromotionCategoryUids|search term:" + searchQuery);

        client.searchMail(account, folder, searchQuery, 1000, newSearchMailListener(account + folder, false));
    }

    public void loadGmailSocialPromotionCategoryUids(IMAPClient client, Account account, String folder)
            throws MessagingException, CannotConnectToIMAPHostException {
        if (accountNotAvaliable(account)) {
            DebugLogger.d("loadGmailSocialPromotionCategoryUids: account = null");
            return;
        }
        // Uses a fixed 1m window; with firstTimeCount true, a non-empty result replaces whatever
        // set the key held.
        String searchQuery = "category:promotions OR category:social newer_than:1m";
        searchQuery = "X-GM-RAW \"" + searchQuery + "\"";

        DebugLogger.e("loadGmailSocialPromotionCategoryUids|search term:" + searchQuery);
        client.searchMail(account, folder, searchQuery, 1000,
                newSearchMailListener(account + folder, true));

    }

    /**
     * folderKey is the string concatenation account + folder, and SPRecordMap lookups match only a
     * key built the same way. An empty result stores nothing, so a key that has never had matches
     * stays absent, and isGmailSocialPromotionCategoryReady reports false for it.
     */
    private MailService.SearchMailListener newSearchMailListener(final String folderKey, final boolean firstTimeCount) {
        return new MailService.SearchMailListener() {
            @Override
            public void onSuccess(ArrayList<Long> messageUids) {
                if (messageUids.size() > 0) {
                    SPRecordMap.addUidList(folderKey, messageUids, firstTimeCount);
                }
            }

            @Override
            public void onFail(Exception e) {

            }
        };
    }
}

/*
 * Fetches an account's folder list from the IMAP server and saves it locally. For provider 5 it
 * creates a sent and a trash folder when the saved list lacks them, then fetches and saves the
 * list again. A folder-list intent is broadcast once a non-empty list has been saved.
 */
package com.solnerio.service.controller;

import android.content.Context;

import com.sun.mail.imap.IMAPFolder;
import javax.mail.MessagingException;
import com.solnerio.database.DataSource;
import com.solnerio.exception.CannotConnectToIMAPHostException;
import com.solnerio.helper.FolderListHelper;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.util.CustomImapUtil;
import com.solnerio.util.LogUtil;

import java.util.ArrayList;

public class ListFolderController extends MailServiceComponent {
    private static final String TAG = "ListFolderController";

    public ListFolderController(Context context, DataSource ds) {
        super(context, ds);
    }

    public void listFolder(Account a) {
        if (accountNotAvaliable(a)) {
            LogUtil.e(TAG, "a:null");
            return;
        }

        ArrayList<IMAPFolder> imapFolders = listFolderFromServer(a);

        // An empty server list saves nothing and sends no intent.
        if (imapFolders.size() > 0) {
            Context context = getContext();
            String email = a.getEmail();
            FolderListHelper.saveFolderList(context, getDS(), a, imapFolders);

            if (a.getProvider() == 5) {
                boolean needReload = false;
                // The checks read what was just saved, so a missing folder is created on the
                // server and a second listing is triggered.
                if (!CustomImapUtil.hasSent(context, email)) {
                    createFolder(a, "wemail/sent");
                    needReload = true;
                }
                if (!CustomImapUtil.hasTrash(context, email)) {
                    createFolder(a, "wemail/trash");
                    needReload = true;
                }

                LogUtil.d(TAG, "listFolder", "needReload:" + needReload);
                if (needReload) {
                    // The list is fetched again so that newly created folders are stored too.
                    ArrayList<IMAPFolder> refreshed = listFolderFromServer(a);
                    FolderListHelper.saveFolderList(getContext(), getDS(), a, refreshed);
                }
            }
            getResultIntentHelper().sendFolderListIntent(a);
        }
    }

    /**
     * Creation errors are only printed; the caller still marks the list for reload, so the second
     * listing runs even if creation failed.
     */
    private void createFolder(Account a, String name) {
        IMAPClient client = getIMAPClient(a.getEmail());
        try {
            LogUtil.d(TAG, "createFolder", "name:" + name);
            client.createFolder(a, name);
        } catch (MessagingException e) {
            e.printStackTrace();
        } catch (CannotConnectToIMAPHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the IMAP client registered for the account's email address.
     */
    private ArrayList<IMAPFolder> listFolderFromServer(Account a) {
        return getIMAPClient(a.getEmail()).getFolders(a);
    }
}

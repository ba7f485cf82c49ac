/*
 * Each method chooses its source by provider alone: PROVIDER_OTHER_IMAP reads the choices saved
 * for that account, while any other provider ignores context and accountEmail and looks up the
 * provider's fixed table.
 */
package com.solnerio.util;

import android.content.Context;

import com.solnerio.constant.MailFolderConst;
import com.solnerio.model.Account;

import java.util.ArrayList;

/**
 * Maps the app's local folders to server folders: custom IMAP accounts use the folders the user
 * picked (CustomImapUtil), the known providers their fixed tables (MailFolderConst).
 */
public class MailFolderHelper {

    public static String getProviderDefaultFolderMapping(Context context, int provider, String accountEmail, String localFolder) {
        if (provider == Account.PROVIDER_OTHER_IMAP) {
            return CustomImapUtil.getFolderMapping(context, accountEmail, localFolder);
        }
        return MailFolderConst.getProviderDefaultFolderMapping(provider, localFolder);
    }

    public static ArrayList<String> getProviderSyncFoldersMapping(Context context, int provider, String accountEmail, String localFolder) {
        if (provider == Account.PROVIDER_OTHER_IMAP) {
            return CustomImapUtil.getSyncFoldersMapping(context, accountEmail, localFolder);
        }
        return MailFolderConst.getProviderSyncFoldersMapping(provider, localFolder);
    }

    public static String getRemoteFolderForSyncing(Context context, int provider, String accountEmail, String localFolder) {
        // For custom IMAP accounts this gives the same folder as getProviderDefaultFolderMapping,
        // whereas the known providers have their own getRemoteFolderForSyncing table.
        if (provider == Account.PROVIDER_OTHER_IMAP) {
            return CustomImapUtil.getFolderMapping(context, accountEmail, localFolder);
        }
        return MailFolderConst.getRemoteFolderForSyncing(provider, localFolder);
    }
}

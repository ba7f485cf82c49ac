/*
 * Provides the folder and label validation hooks that SyncController.syncMails calls before
 * syncing; a GetUIDValidityFailedException from either one ends that sync without propagating.
 */
package com.solnerio.service.controller;

import com.solnerio.database.DataSource;
import com.solnerio.exception.GetUIDValidityFailedException;
import com.solnerio.model.Account;

public class ValidateUtil {

    public static void validateFolder(DataSource ds, Account account,
            String folder) throws GetUIDValidityFailedException {
    }
    
    public static void validateLabel(DataSource ds, Account account,
            String label) throws GetUIDValidityFailedException {
    }

}

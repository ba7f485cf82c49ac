package com.solnerio.fragment.groupcard.base;

import com.solnerio.model.Account;

/**
 * Access to the account and local folder that a group card screen is bound to.
 */
public interface AccountFolderInterface {

    /**
     * Get the account email
     */
    String getEmail();

    /**
     * Get the Account object
     */
    Account getAccount();

    /**
     * Get the provider value of account
     */
    int getProvider();

    /**
     * Get local folder
     */
    String getLocalFolder();
}

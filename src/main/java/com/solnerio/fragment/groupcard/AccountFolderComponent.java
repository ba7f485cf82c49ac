/*
 * Adds accessors to the shared group-card component that read the account, email, provider and
 * local folder from an AccountFolderState. It keeps a typed reference to the same state object
 * given to the base class, so getState and getAccountFolderState return one instance. Each
 * accessor reads the state when called, so changes made through the state are seen at once.
 */
package com.solnerio.fragment.groupcard;

import android.content.Context;

import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.model.Account;

public class AccountFolderComponent extends GroupCardComponent {

    private AccountFolderState mState;

    public AccountFolderComponent(Context context, AccountFolderState state) {
        super(context, state);
        mState = state;
    }

    protected Account getAccount() {
        return mState.getAccount();
    }

    protected String getEmail() {
        return mState.getEmail();
    }

    protected int getProvider() {
        return mState.getProvider();
    }

    protected String getLocalFolder() {
        return mState.getLocalFolder();
    }

    protected AccountFolderState getAccountFolderState() {
        return mState;
    }
}

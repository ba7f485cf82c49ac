/*
 * Narrows the group card receiver logic to one account folder by deciding whether a broadcast's
 * account, folder and request code match the values held in AccountFolderState. The base class
 * uses these match methods and the state accessor, and this class adds one step to the handling of
 * load-old-mail status broadcasts.
 */
package com.solnerio.fragment.groupcard.eventcontroller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.base.AccountFolderInterface;
import com.solnerio.fragment.groupcard.loader.GroupCardLoaderModule;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.fragment.groupcard.ui.LoadingSpinnerHelper;
import com.solnerio.fragment.groupcard.ui.LoadingStatusHelper;
import com.solnerio.fragment.groupcard.util.RefreshTimerController;
import com.solnerio.model.Account;
import com.solnerio.util.MailFolderHelper;

public class AccountFolderReceiverController extends GroupCardReceiverController implements AccountFolderInterface {
    /**
     * Kept with its concrete type so the request code and account data can be read from it;
     * getState returns the same object as a GroupCardState.
     */
    private AccountFolderState mState;
    private LoadingSpinnerHelper mLoadingSpinnerHelper;

    public AccountFolderReceiverController(Context context, AccountFolderState state,
            GroupCardDataModule dataModule,
            GroupCardListModule listModule,
            GroupCardLoaderModule loaderModule,
            LoadingStatusHelper loadingStatusHelper,
            LoadingSpinnerHelper loadingSpinnerHelper,
            RefreshTimerController refreshTimerController) {
        super(context, state, dataModule, listModule, loaderModule, loadingStatusHelper, refreshTimerController);
        mLoadingSpinnerHelper = loadingSpinnerHelper;
        mState = state;
    }

    @Override
    protected boolean isAccountMatch(String email) {
        // TextUtils.equals counts two nulls as equal, so a missing email matches a state with no
        // email.
        return TextUtils.equals(getEmail(), email);
    }

    @Override
    protected boolean isFolderMatch(String localFolder) {
        // The folder is compared to the first entry of the provider's sync-folder mapping for the
        // current folder, so the mapping must contain at least one entry for this call to succeed.
        String matchedLocalFolder = MailFolderHelper.
                getProviderSyncFoldersMapping(getContext(), getProvider(), getEmail(), getLocalFolder()).get(0);
        return matchedLocalFolder.equals(localFolder);
    }

    @Override
    protected boolean isRequestMatch(int loadMailRequestCode) {
        // Only broadcasts carrying the state's current load request code count as a match.
        return loadMailRequestCode == mState.getLoadMailRequestCode();
    }

    @Override
    protected GroupCardState getState() {
        return mState;
    }

    @Override
    public Account getAccount() {
        return mState.getAccount();
    }

    @Override
    public String getEmail() {
        return mState.getEmail();
    }

    @Override
    public int getProvider() {
        return mState.getProvider();
    }

    @Override
    public String getLocalFolder() {
        return mState.getLocalFolder();
    }

    @Override
    protected void onLoadOldMailStatusReceived(Intent intent) {
        // The base handling runs first, then the status extra is read with -1 as its default, so a
        // missing extra matches no case here.
        super.onLoadOldMailStatusReceived(intent);
        int loadOldMailStatus = intent.getIntExtra("status", -1);
        switch (loadOldMailStatus) {
            // Status 2 also hides the loading spinner; every other status gets only the base class
            // handling.
            case 2:
                // hide the loading spinner
                mLoadingSpinnerHelper.hideLoading(true);
                break;
        }
    }
}

/*
 * Shows the attachments of one account. The account email arrives in the fragment arguments and is
 * resolved to an Account in onCreate. That account, together with the base class's shared state,
 * builds the query helper behind the loader. The grid or list module comes from the
 * account-specific factories.
 */
package com.solnerio.fragment.media;

import android.os.Bundle;

import com.solnerio.fragment.media.ui.MediaGridModule;
import com.solnerio.fragment.media.ui.MediaListModule;
import com.solnerio.fragment.media.ui.MediaModule;
import com.solnerio.fragment.media.util.AccountMediaQuery;
import com.solnerio.fragment.media.util.MediaQuery;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;

public class MediaFragment extends BaseMediaFragment {
    public static final String EXTRA_ACCOUNT_EMAIL = "account_email";

    private Account mAccount;
    private String mAccountEmail;

    private MediaQuery mQueryHelper;

    /**
     * Use this instead of the constructor: onCreate reads the email from getArguments, which is
     * null if setArguments was never called.
     */
    public static MediaFragment newInstance(String accountEmail) {
        MediaFragment mediaFragment = new MediaFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_ACCOUNT_EMAIL, accountEmail);
        mediaFragment.setArguments(args);

        return mediaFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountEmail = getArguments().getString(EXTRA_ACCOUNT_EMAIL);
        mAccount = AccountHelper.getAccount(getActivity(), mAccountEmail);
        // Built after super.onCreate so that getState returns the state the base class created.
        // The query helper is read only when the loader is created.
        mQueryHelper = new AccountMediaQuery(getState(), mAccount, true);
    }

    @Override
    protected MediaQuery getQueryHelper() {
        return mQueryHelper;
    }

    @Override
    protected MediaModule createMediaModule() {
        MediaModule mediaModule = null;
        // The same persisted mode that the base class's toggle writes picks the module, so a reset
        // after a toggle yields the other layout.
        switch(MediaModule.getCurrentMode(getActivity())) {
            case GRID:
                mediaModule = MediaGridModule.newAccountMediaGridModule(getBaseActivity(), getState());
                break;
            case LIST:
                mediaModule = MediaListModule.newAccountMediaListModule(getBaseActivity(), getState());
                break;
            default:
                break;
        }
        return mediaModule;
    }
}

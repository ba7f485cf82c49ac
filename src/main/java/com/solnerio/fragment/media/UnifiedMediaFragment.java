/*
 * Shows attachments across all accounts. It is built on the same base behaviour as the account
 * version, but the query helper takes only the shared state and no account, and the grid or list
 * module comes from the unified factories. It needs no arguments, so newInstance simply constructs
 * it.
 */
package com.solnerio.fragment.media;

import android.os.Bundle;

import com.solnerio.fragment.media.ui.MediaGridModule;
import com.solnerio.fragment.media.ui.MediaListModule;
import com.solnerio.fragment.media.ui.MediaModule;
import com.solnerio.fragment.media.util.MediaQuery;
import com.solnerio.fragment.media.util.UnifiedMediaQuery;

public class UnifiedMediaFragment extends BaseMediaFragment {
    UnifiedMediaQuery mQueryHelper;

    public static UnifiedMediaFragment newInstance() {
        UnifiedMediaFragment unifiedMediaFragment = new UnifiedMediaFragment();

        return unifiedMediaFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate so that getState is non-null. The helper is first needed
        // when the base class creates the loader.
        mQueryHelper = new UnifiedMediaQuery(getState(), true);
    }

    @Override
    protected MediaQuery getQueryHelper() {
        return mQueryHelper;
    }

    @Override
    protected MediaModule createMediaModule() {
        MediaModule mediaModule = null;
        // The mode persisted by the base class's toggle chooses between the unified grid and list
        // modules.
        switch(MediaModule.getCurrentMode(getActivity())) {
            case GRID:
                mediaModule = MediaGridModule.newUnifiedMediaGridModule(getBaseActivity(), getState());
                break;
            case LIST:
                mediaModule = MediaListModule.newUnifiedMediaListModule(getBaseActivity(), getState());
                break;
            default:
                break;
        }
        return mediaModule;
    }
}

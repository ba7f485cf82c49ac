/*
 * Builds the action bar helper that matches a fragment class name. The account inbox gets a helper
 * backed by an AccountFolderState for the active account's inbox. The unified inbox gets one
 * backed by a UnifiedInboxState for the inbox. Both states use the "groupcard" scope and are
 * initialised before the helper is built. Any other name yields null, and a null name throws on
 * equals.
 */
package com.solnerio.fragment.factory;

import android.content.Context;

import com.solnerio.SolnerioApplication;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.fragment.BaseFragment;
import com.solnerio.fragment.InboxFragment;
import com.solnerio.fragment.UnifiedInboxFragment;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.fragment.groupcard.state.UnifiedInboxState;
import com.solnerio.fragment.groupcard.ui.AccountFolderActionBarHelper;
import com.solnerio.fragment.groupcard.ui.GroupCardActionBarHelper;
import com.solnerio.fragment.groupcard.ui.UnifiedInboxActionBarHelper;

public class ActionBarHelperFactory {

    public static BaseFragment.ActionBarHelper createDefaultInstance(Context context, String name) {

        GroupCardActionBarHelper actionBarHelper = null;

        if (name.equals(InboxFragment.class.getName())) {

            AccountFolderState state = new AccountFolderState(context, "groupcard");
            state.init(
                    SolnerioApplication.getInstance().getActiveAccount(),
                    MailFolderConst.WEMAIL_INBOX,
                    false);
            actionBarHelper = new AccountFolderActionBarHelper(context, state);

        } else if (name.equals(UnifiedInboxFragment.class.getName())) {
            UnifiedInboxState state = new UnifiedInboxState(context, "groupcard");
            state.init(MailFolderConst.WEMAIL_INBOX, false);
            actionBarHelper = new UnifiedInboxActionBarHelper(context, state);
        }

        return actionBarHelper;
    }
}

/*
 * Maps a fragment class name plus an argument Bundle to a new inbox, unified inbox or contact
 * fragment, returning null for any other name. Each private creator reads its own keys from the
 * Bundle. Missing booleans read as false, missing strings as null, and a missing tab_position as
 * -1. A null Bundle throws in whichever creator is chosen, and a null name throws on equals.
 */
package com.solnerio.fragment.factory;

import android.os.Bundle;

import com.solnerio.fragment.BaseFragment;
import com.solnerio.fragment.ContactFragment;
import com.solnerio.fragment.InboxFragment;
import com.solnerio.fragment.UnifiedInboxFragment;

public class FragmentFactory {

    public static BaseFragment newInstance(String name, Bundle args) {

        BaseFragment fragment = null;

        if (name.equals(InboxFragment.class.getName())) {
            fragment = createInboxFragment(args);

        } else if (name.equals(UnifiedInboxFragment.class.getName())) {
            fragment = createUnifiedInboxFragment(args);

        } else if (name.equals(ContactFragment.class.getName())) {
            fragment = createContactFragment(args);
        }
        return fragment;
    }

    private static ContactFragment createContactFragment(Bundle args) {
        // An absent unified_contact key reads as false and picks ContactFragment.newInstance.
        boolean unified = args.getBoolean("unified_contact");
        int tabPosition = args.getInt("tab_position", -1);

        return unified
                ? ContactFragment.newUnifiedInstance(tabPosition)
                : ContactFragment.newInstance(tabPosition);
    }

    private static InboxFragment createInboxFragment(Bundle args) {
        return InboxFragment.newInstance(
                args.getString("com.solnerio.extra.string.account"),
                args.getString("com.solnerio.extra.string.folder"),
                args.getBoolean("com.solnerio.extra.boolean.is_unread_only"),
                args.getInt("tab_position", -1));
    }

    private static UnifiedInboxFragment createUnifiedInboxFragment(Bundle args) {
        // Unlike the account inbox, no account key is read, and is_after_add_account fills the
        // second argument.
        return UnifiedInboxFragment.newUnifiedInboxInstance(
                args.getString("com.solnerio.extra.string.folder"),
                args.getBoolean("com.solnerio.extra.boolean.is_after_add_account"),
                args.getBoolean("com.solnerio.extra.boolean.is_unread_only"),
                args.getInt("tab_position", -1));
    }

}

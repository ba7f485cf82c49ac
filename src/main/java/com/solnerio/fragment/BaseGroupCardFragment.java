/*
 * Gives group-card fragments typed access to their host activity and links a card list to its
 * parent pager fragment for scroll handling. Subclasses must supply the unread filter, folder
 * refresh and expansion-state hooks.
 */
package com.solnerio.fragment;

import android.view.ViewGroup;

import com.solnerio.activity.BaseComposeActivity;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.widget.observablescrollview.ObservableScrollViewCallbacks;
import com.wemail.R;

import java.util.HashMap;

public abstract class BaseGroupCardFragment extends BaseFragment {

    public static final String EXTRA_STRING_FOLDER = "com.solnerio.extra.string.folder";
    public static final String EXTRA_BOOLEAN_IS_UNREAD_ONLY = "com.solnerio.extra.boolean.is_unread_only";
    public static final String EXTRA_BOOLEAN_IS_AFTER_ADD_ACCOUNT = "com.solnerio.extra.boolean.is_after_add_account";
    public static final String EXTRA_STRING_ACCOUNT = "com.solnerio.extra.string.account";

    /**
     * The cast throws ClassCastException when the host is another activity type. For the drawer
     * variant, isInDrawerFragmentActivity lets callers test first.
     */
    protected BaseComposeActivity getBaseComposeActivity() {
        return (BaseComposeActivity) getActivity();
    }

    protected DrawerFragmentActivity getDrawerFragmentActivity() {
        return (DrawerFragmentActivity) getActivity();
    }

    protected boolean isInDrawerFragmentActivity() {
        return getActivity() instanceof DrawerFragmentActivity;
    }

    /**
     * Acts only when the parent fragment has a view. The list gives touch interception to the
     * parent's view_pager. If the parent implements ObservableScrollViewCallbacks, it also gets
     * the list's scroll events starting from initialHeight.
     */
    protected void initObservableScrollable(GroupCardListModule module, int initialHeight) {
        final BaseFragment viewPager = (BaseFragment) getParentFragment();
        if (getParentFragment() != null) {
            ViewGroup view = (ViewGroup) viewPager.getView();
            if (view != null) {
                ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.view_pager);
                module.getListView().setTouchInterceptionViewGroup(viewGroup);
                if (viewPager instanceof ObservableScrollViewCallbacks) {
                    module.getListView().setScrollViewCallbacks((ObservableScrollViewCallbacks) viewPager, initialHeight);
                }
            }
        }
    }

    public abstract void toggleUnreadOnlyFilter(boolean isUnreadOnly);

    public abstract void updateFolderList();

    public abstract HashMap<String, Boolean> getExpanded();
}

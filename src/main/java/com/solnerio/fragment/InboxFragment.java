/*
 * Inbox tab variant of GroupCardFragment, hosted inside a MainFragment. Its factory also stores
 * the unread-only flag and tab position, and it implements the parent's tab and pit-bar callbacks.
 * In unread-only mode it turns off loading more into an empty list and the sync-more button.
 * onGroupListShortened asks the parent to show its pit bar when the list can no longer scroll and
 * the tab bar is hidden.
 */
package com.solnerio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.squareup.otto.Subscribe;
import com.solnerio.logging.ChannelLogger;
import com.solnerio.logging.events.RefreshCardsEvent;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.listener.PitBarListener;

public class InboxFragment extends GroupCardFragment implements MainFragment.InboxTab, MainFragment.PitBarCallbacks {

    private static final String TAG = "InboxFragment";

    /**
     * Read from AppConfigHelper on every onStart.
     */
    private boolean mIsSwipeEnable;

    /**
     * Becomes true only when setPaddingTop reaches an existing list module, so the parent can tell
     * whether it has to apply padding again.
     */
    private boolean mIsPaddingSet;

    public static InboxFragment newInstance(String account_member_me, String localFolder, boolean isUnread, int position) {


        InboxFragment fragment = new InboxFragment();

        Bundle args = new Bundle();
        args.putString("com.solnerio.extra.string.account", account_member_me);
        args.putString("com.solnerio.extra.string.folder", localFolder);
        args.putBoolean("com.solnerio.extra.boolean.is_unread_only", isUnread);
        args.putInt("tab_position", position);
        fragment.setArguments(args);

        return fragment;
    }

    private PitBarListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsPaddingSet = false;

        // Runs after super.onCreate because the state's unread flag is set there from the
        // arguments.
        if (getState().isUnreadOnly()) {
            getState().setLoadMoreInEmptyList(false);
            getState().setShowSyncMoreButton(false);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // The channel logger is called for the fragment itself and for the state's scope; onStop
        // makes the matching debug calls.
        ChannelLogger.register(this);
        ChannelLogger.register(getState().getScope(), this);

        mIsSwipeEnable = AppConfigHelper.getSwipeEnable(getActivity());

    }

    @Override
    public void onStop() {
        super.onStop();

        ChannelLogger.unregister(this);
        ChannelLogger.unregister(getState().getScope(), this);
    }

    @Override
    public void setPaddingTop(int paddingTop) {
        // Before the list module exists the padding is dropped and isPaddingSet stays false.
        if (getListModule() != null) {
            getListModule().setPaddingTop(paddingTop);
            mIsPaddingSet = true;
        }
    }

    @Override
    public boolean isPaddingSet() {
        return mIsPaddingSet;
    }

    @Override
    public void setPitBarListener(PitBarListener listener) {
        this.listener = listener;
    }

    @Override
    public ActionBarHelper getActionBarHelper() {
        return mActionBarHelper;
    }

    /**
     * Same as the parent version, except it does not call showActivityTitle.
     */
    @Override
    protected void initActionBar() {
        if (isAdded()) {
            // standard navigation mode
            getBaseActivity().getSupportActionBar().setNavigationMode(0);
        }
        mFloatingButtonsController.showFloatingCompose();
        mActionBarHelper.showAllMenuItem();
    }

    @Subscribe
    public void onGroupListShortened(RefreshCardsEvent event) {

        // The list view may not be bound yet when the event arrives.
        if (getListModule().getListView() == null) {
            return;
        }

        // Acts only when all cards fit without scrolling, since then no scroll gesture can bring
        // the hidden tab bar back.
        if (!getListModule().getListView().isScrollViewScrollable() && parentIsMainFragment()) {

            MainFragment mainFragment = getMainFragment();
            if (mainFragment.tabBarIsHidden()) {
                mainFragment.showPitBar();
            }
        }

    }

    private boolean parentIsMainFragment() {
        Fragment parent = getParentFragment();
        // True only when nested directly in a MainFragment; getMainFragment's cast depends on this
        // check.
        return parent != null && parent instanceof MainFragment;
    }

    private MainFragment getMainFragment() {
        return (MainFragment) getParentFragment();
    }

}

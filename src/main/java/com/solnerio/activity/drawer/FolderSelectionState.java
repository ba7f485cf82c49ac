package com.solnerio.activity.drawer;

/**
 * FolderSelectionState is the state when user is browsing folders.
 * The user can select folder and account in this state.
 * When user wants to select account, it is transit to {@link AccountSelectionState}
 */
public class FolderSelectionState implements SideMenuState {

    private SideMenu mSideMenu;

    public FolderSelectionState(SideMenu sideMenu) {
        mSideMenu = sideMenu;
    }

    @Override
    public void toggleSelector() {
        // Mark the indicator expanded before switching, so it already matches the account list
        // that is about to be shown.
        AccountIndicator indicator = mSideMenu.getAccountIndicator();
        indicator.setExpand(true);

        AccountSelector accountSelector = mSideMenu.getAccountSelector();
        // Refresh the account list before the animation so the transition never reveals a stale
        // list.
        accountSelector.updateAccountList();

        mSideMenu.playFolderToAccountViewAnimation();
        // Switch state last, after the views and animation are set up for account selection.
        mSideMenu.setStateToAccountSelection();
    }

    @Override
    public void onDrawerOpen() {
        AccountIndicator indicator = mSideMenu.getAccountIndicator();
        indicator.showCurrentAccount();
        indicator.setExpand(false);

        FolderSelector folderSelector = mSideMenu.getFolderSelector();
        folderSelector.show();

        AccountSelector accountSelector = mSideMenu.getAccountSelector();
        accountSelector.hide();

        mSideMenu.updateFolderMenu();
    }
}

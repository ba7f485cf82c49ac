/*
 * Side menu state while the account list is open. Opening the drawer shows accounts instead of
 * folders, and toggling returns to folder selection.
 */
package com.solnerio.activity.drawer;

public class AccountSelectionState implements SideMenuState {

    private SideMenu mSideMenu;

    public AccountSelectionState(SideMenu sideMenu) {
        mSideMenu = sideMenu;
    }

    @Override
    public void toggleSelector() {
        AccountIndicator accountIndicator = mSideMenu.getAccountIndicator();
        accountIndicator.setExpand(false);
        accountIndicator.showCurrentAccount();

        // The animation starts before the state switches, and the folder menu is refreshed last,
        // once the state is folder selection.
        mSideMenu.playAccountToFolderViewAnimation();
        mSideMenu.setStateToFolderSelection();
        mSideMenu.updateFolderMenu();
    }

    @Override
    public void onDrawerOpen() {
        mSideMenu.getFolderSelector().hide();

        AccountSelector accountSelector = mSideMenu.getAccountSelector();
        accountSelector.show();

        AccountIndicator accountIndicator = mSideMenu.getAccountIndicator();
        accountIndicator.showCurrentAccount();
        accountIndicator.setExpand(true);

        accountSelector.updateAccountList();
    }
}

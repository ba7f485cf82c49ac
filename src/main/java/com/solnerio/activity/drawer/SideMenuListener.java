/*
 * Callbacks the drawer sends its host when a folder, label, account, all-accounts or add-account
 * entry is chosen.
 */
package com.solnerio.activity.drawer;

public interface SideMenuListener {
	public void onSystemItemSelected(SideMenu.ItemType type);
	public void onLabelSelected(String labelName);
	public void onAccountSelected(String email);
    public void onAllAccountsSelected();
	public void onAddAccountSelected();
}

/*
 * Per-mode behaviour the drawer delegates selector toggling and drawer opening to.
 */
package com.solnerio.activity.drawer;

public interface SideMenuState {
	public void toggleSelector();
    public void onDrawerOpen();
}

/*
 * Base for the drawer's parts: it copies the owning SideMenu's context, activity, data source and
 * resources once at construction and gives subclasses protected access to them and to the shared
 * listener. Because the copy happens in the constructor, the SideMenu's getters must already
 * return usable values when a component is built.
 */
package com.solnerio.activity.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.solnerio.database.DataSource;

public abstract class SideMenuComponent {

    private Resources mResources;
    private Context mContext;
    private Activity mActivity;
    private SideMenuListener mListener;
    private SideMenu mSideMenu;
    private DataSource mDataSource;

    public SideMenuComponent(SideMenu sideMenu, SideMenuListener sml) {
        mSideMenu = sideMenu;
        mContext = sideMenu.getContext();
        mResources = mContext.getResources();
        mListener = sml;
        mActivity = sideMenu.getActivity();
        mDataSource = sideMenu.getDS();
    }

    protected SideMenu getSideMenu() {
        return mSideMenu;
    }

    protected DataSource getDS() {
        return mDataSource;
    }

    protected SideMenuListener getSideMenuListener() {
        return mListener;
    }

    protected Context getContext() {
        return mContext;
    }

    protected Activity getActivity() {
        return mActivity;
    }

    protected Resources getResources() {
        return mResources;
    }

    protected String getString(int resourceId) {
        return getResources().getString(resourceId);
    }

    /**
     * Asks the SideMenu on each call, so it follows the current stored setting.
     */
    protected boolean isShowingAllAccounts() {
        return mSideMenu.isShowingAllAccounts();
    }
}

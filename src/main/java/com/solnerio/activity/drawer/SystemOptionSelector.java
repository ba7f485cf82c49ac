/*
 * Keeps a list of system option drawer items, appends it to the end of a folder item list and asks
 * the adapter to redraw.
 */
package com.solnerio.activity.drawer;

import android.widget.BaseExpandableListAdapter;

import com.solnerio.model.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class SystemOptionSelector extends SideMenuComponent {
    private List<DrawerItem> mSystemOptions = new ArrayList<>();

    public SystemOptionSelector(SideMenu sideMenu, SideMenuListener sml) {
        super(sideMenu, sml);
    }

    /**
     * Each call appends every held option again, so two calls on one list add them twice.
     */
    public void appendSystemOptions(BaseExpandableListAdapter adapter, List<DrawerItem> folderItems) {
        folderItems.addAll(mSystemOptions);
        adapter.notifyDataSetChanged();
    }
}

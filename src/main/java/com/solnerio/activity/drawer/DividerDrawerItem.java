/*
 * Drawer separator item with no title or click listener, since its Builder passes null for both.
 * newInstance builds one in a single call.
 */
package com.solnerio.activity.drawer;

import com.solnerio.model.DrawerItem;

public class DividerDrawerItem extends DrawerItem {

    public static DividerDrawerItem newInstance() {
        return new DividerDrawerItem.Builder().build();
    }

    public DividerDrawerItem(Builder builder) {
        super(builder);
    }

    public static class Builder extends DrawerItem.Builder<DividerDrawerItem.Builder> {

        public Builder() {
            super(null, null);
        }

        @Override
        public DividerDrawerItem build() {
            return new DividerDrawerItem(this);
        }
    }

}

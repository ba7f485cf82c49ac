/*
 * Drawer entry for a folder, tagged with a SideMenu.ItemType that answers the FolderItem
 * questions. It also has a show-as-main-view flag, set through its Builder.
 */
package com.solnerio.activity.drawer;

import com.solnerio.model.DrawerItem;

public class FolderDrawerItem extends DrawerItem implements FolderItem {

    private SideMenu.ItemType mItemType;
    /**
     * False unless the builder's setShowAsMainView was called with true.
     */
    private boolean mIsShowAsMainView;

    public FolderDrawerItem(Builder builder) {
        super(builder);

        // Each type predicate compares against exactly one ItemType, so an item with any other
        // type, or a null type, answers false to all of them.
        mItemType = builder.mItemType;
        mIsShowAsMainView = builder.mIsShowAsMainView;
    }

    @Override
    public boolean isLabelsParentFolder() {
        return mItemType == SideMenu.ItemType.LABELS_PARENT_FOLDER;
    }

    @Override
    public boolean isShowAsMainView() {
        return mIsShowAsMainView;
    }

    @Override
    public boolean isInbox() {
        return mItemType == SideMenu.ItemType.INBOX;
    }

    @Override
    public boolean isSocialPromotion() {
        return mItemType == SideMenu.ItemType.SOCIAL_PROMOTION;
    }

    @Override
    public boolean isLabel() {
        // A label here means an item of type CUSTOM_FOLDER.
        return mItemType == SideMenu.ItemType.CUSTOM_FOLDER;
    }

    public SideMenu.ItemType getItemType() {
        return mItemType;
    }

    public static class Builder extends DrawerItem.Builder<FolderDrawerItem.Builder> {

        private SideMenu.ItemType mItemType;
        private boolean mIsShowAsMainView;

        public Builder(String title,
                       SideMenu.ItemType type,
                       OnDrawerItemClickListener listener) {
            super(title, listener);
            // The type is fixed when the builder is created; only the main-view flag has a setter.
            mItemType = type;
        }

        public FolderDrawerItem.Builder setShowAsMainView(boolean showAsMainView) {
            mIsShowAsMainView = showAsMainView;
            return this;
        }

        @Override
        public FolderDrawerItem build() {
            return new FolderDrawerItem(this);
        }
    }

}

/*
 * Drawer entry for an account, carrying an avatar drawable and a flag for showing a color label.
 * It is built through a fluent Builder that extends DrawerItem.Builder.
 */
package com.solnerio.activity.drawer;

import android.graphics.drawable.Drawable;

import com.solnerio.model.DrawerItem;

public class AccountDrawerItem extends DrawerItem {

    private boolean mShowColorLabel;
    private Drawable mProfileImage;

    public boolean isShowColorLable() {
        return mShowColorLabel;
    }

    public void setShowColorLable(boolean mShowColorLabel) {
        this.mShowColorLabel = mShowColorLabel;
    }

    public Drawable getAvatar() {
        return mProfileImage;
    }

    /**
     * Copies the builder's fields, so later changes to the builder don't affect an item already
     * built.
     */
    public AccountDrawerItem(Builder builder) {
        super(builder);

        mShowColorLabel = builder.mShowColorLabel;
        mProfileImage = builder.mProfileImage;
    }

    public static class Builder extends DrawerItem.Builder<AccountDrawerItem.Builder> {

        private Drawable mProfileImage;
        private boolean mShowColorLabel;

        public Builder(
                Drawable mProfileImage,
                String title,
                OnDrawerItemClickListener listener) {
            super(title, listener);
            // Account entries start out non-checkable.
            setCheckable(false);

            this.mProfileImage = mProfileImage;
        }

        /**
         * Returns this so calls can be chained before build().
         */
        public AccountDrawerItem.Builder setShowColorLable(boolean showColorLabel) {
            mShowColorLabel = showColorLabel;
            return this;
        }

        @Override
        public AccountDrawerItem build() {
            return new AccountDrawerItem(this);
        }
    }

}

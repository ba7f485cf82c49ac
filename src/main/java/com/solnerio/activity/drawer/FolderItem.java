/*
 * Questions the drawer asks of a folder entry to tell its kind and role.
 */
package com.solnerio.activity.drawer;

public interface FolderItem {
    public boolean isLabelsParentFolder();

    public boolean isShowAsMainView();

    public boolean isInbox();

    public boolean isSocialPromotion();

    public boolean isLabel();
}

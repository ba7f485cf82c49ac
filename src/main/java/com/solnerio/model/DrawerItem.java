/*
 * Describes one navigation drawer entry: title, icon resources, selection and icon flags, optional
 * child items and a click listener. Items are built through Builder, whose self-referential type
 * parameter T lets Builder subclasses chain their own setters and keep their own type. An item's
 * onClick passes its title to the listener.
 */
package com.solnerio.model;

import java.util.ArrayList;
import java.util.List;

public class DrawerItem {
	/**
	 * Marks an unset selected icon; getIconSelected treats any negative value as unset.
	 */
	public static final int INVALID_RES_ID = -1;
	
	private String title;
	private int icon_res;
    private int icon_res_selected;
	private OnDrawerItemClickListener onClickListener;
	private List<DrawerItem> children;
	private boolean isSelected, hasIcon;
    private boolean checkable;
	
	/**
	 * Copies every builder setting; isSelected is not taken from the builder and always starts
	 * false.
	 */
	public DrawerItem(Builder builder){
		title = builder.title;
		icon_res = builder.icon_res;
        icon_res_selected = builder.icon_res_selected;
        hasIcon = builder.hasIcon;
        onClickListener = builder.onClickListener;
        children = builder.children;
        checkable = builder.checkable;
	}

    public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public boolean isSelected() {
		return isSelected;
	}
	
	public void setSelected(boolean selected) {
		isSelected = selected;
	}
	
	public int getIconSelected() {
        // Example: setIcon(5) leaves the selected icon at -1, so 5 is returned; setIcons(5, 7)
        // returns 7.
        return icon_res_selected < 0 ? icon_res : icon_res_selected;
	}
	
	public int getIcon() {
		return icon_res;
	}
	
	public void setIcon(int icon_res) {
		// Setting an icon also turns hasIcon on, matching the builder's setters.
		hasIcon = true;
		this.icon_res = icon_res;
	}
	
	public boolean hasIcon() {
		return hasIcon;
	}
	
	public void setHasIcon(boolean hasIcon) {
		this.hasIcon = hasIcon;
	}

    public boolean isCheckable() {
        return checkable;
    }

    /**
     * A null list and an empty list both count as having no children.
     */
    public boolean hasChild() {
		return children != null && children.size() > 0;
	}
	
	public int getChildrenCount(){
		return children == null ? 0 : children.size();
	}
	
	public List<DrawerItem> getChildren(){
		return children;
	}
	
	public OnDrawerItemClickListener getOnClickListener() {
		return onClickListener;
	}
	
	public void setOnClickListener(OnDrawerItemClickListener l) {
		this.onClickListener = l;
	}
	
	public void onClick() {
		// Passes the title so one listener can tell items apart; a listener must have been set.
		onClickListener.onClick(title);
	}
	
	public interface OnDrawerItemClickListener {
		void onClick(String title);
	}

    public static class Builder<T extends Builder> {
        private String title;
        private int icon_res;
        private int icon_res_selected = INVALID_RES_ID;
        private boolean hasIcon = false;
        private OnDrawerItemClickListener onClickListener;
        private List<DrawerItem> children;
        /**
         * Items are checkable unless setCheckable(false) is called.
         */
        private boolean checkable = true;

        public Builder(String title, OnDrawerItemClickListener l) {
            this.title = title;
            this.onClickListener = l;
        }

        public T setIcon(int icon_res) {
            this.icon_res = icon_res;
            hasIcon = true;
            // Unchecked cast to T; it returns the builder itself so chained calls keep the
            // subclass type.
            return (T) this;
        }

        public T setIcons(int icon_res, int icon_res_selected) {
            this.icon_res = icon_res;
            this.icon_res_selected = icon_res_selected;
            hasIcon = true;
            return (T) this;
        }

        /**
         * Copies into a new list, so later changes to the caller's list do not reach the item; a
         * second call replaces the children rather than adding to them.
         */
        public T addChildren(List<? extends DrawerItem> children) {
            this.children = new ArrayList<>();
            this.children.addAll(children);
            return (T) this;
        }

        public T setCheckable(boolean checkable) {
            this.checkable = checkable;
            return (T) this;
        }

        public DrawerItem build() {
            return new DrawerItem(this);
        }
    }
}

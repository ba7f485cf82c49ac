package com.solnerio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerio.activity.drawer.AccountDrawerItem;
import com.solnerio.activity.drawer.DividerDrawerItem;
import com.solnerio.activity.drawer.FolderDrawerItem;
import com.solnerio.model.DrawerItem;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.util.HashMap;
import java.util.List;

/**
 * Expandable adapter of the drawer's folder list: groups are the items of the given list, children
 * are each item's getChildren(). The list is kept by reference, so its owner refills it and then
 * calls notifyDataSetChanged. Dividers are thin lines; every other row is a drawer_list_item_sub
 * row in the current theme's colors, with the selected icon while the row is checked.
 */
public class DrawerItemListAdapter<T extends DrawerItem> extends BaseExpandableListAdapter {

    private Context mContext;
    private List<T> mItems;
    private Theme mTheme;

    /**
     * Unread counts keyed by item category (the ordinal of the folder item's type); a count above
     * zero is shown after the title.
     */
    private HashMap<Integer, Integer> mUnreadCounts = new HashMap<Integer, Integer>();

    public DrawerItemListAdapter(Context context, List<T> items) {
        mContext = context;
        mItems = items;
        mTheme = ThemeManager.getCurrentTheme(context);
    }

    /**
     * Re-reads the current theme and redraws the rows with it.
     */
    public void applyTheme() {
        mTheme = ThemeManager.getCurrentTheme(mContext);
        notifyDataSetChanged();
    }

    public void updateUnreadCount(int itemCategory, int newCount) {
        mUnreadCounts.put(itemCategory, newCount);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mItems.get(groupPosition).getChildrenCount();
    }

    @Override
    public T getGroup(int groupPosition) {
        return mItems.get(groupPosition);
    }

    @Override
    public DrawerItem getChild(int groupPosition, int childPosition) {
        return mItems.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Two row kinds: 0 for item rows, 1 for dividers, so a divider is never recycled as a row.
     */
    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return getGroup(groupPosition) instanceof DividerDrawerItem ? 1 : 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        DrawerItem item = getGroup(groupPosition);
        if (item instanceof DividerDrawerItem) {
            if (convertView == null) {
                convertView = new View(mContext);
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        mContext.getResources().getDimensionPixelSize(R.dimen.divider_height)));
            }
            convertView.setBackgroundColor(mTheme.getDividerColor());
            return convertView;
        }

        // The checked state lives in the list view by flat position, so it is looked up there.
        boolean checked = false;
        if (parent instanceof ExpandableListView) {
            ExpandableListView listView = (ExpandableListView) parent;
            int flatPos = listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
            checked = listView.isItemChecked(flatPos);
        }
        return bindRow(item, checked, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        boolean checked = false;
        if (parent instanceof ExpandableListView) {
            ExpandableListView listView = (ExpandableListView) parent;
            int flatPos = listView.getFlatListPosition(
                    ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
            checked = listView.isItemChecked(flatPos);
        }
        return bindRow(getChild(groupPosition, childPosition), checked, convertView, parent);
    }

    private View bindRow(DrawerItem item, boolean checked, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.drawer_list_item_sub, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            TextUtil.setRobotoRegular(holder.title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        convertView.setBackgroundResource(mTheme.getLeftDrawerSelector());
        holder.title.setTextColor(mTheme.getDrawerTextColors());

        String title = item.getTitle();
        if (item instanceof FolderDrawerItem) {
            Integer unread = mUnreadCounts.get(((FolderDrawerItem) item).getItemType().ordinal());
            if (unread != null && unread > 0) {
                title = title + "  " + unread;
            }
        }
        holder.title.setText(title);

        if (item instanceof AccountDrawerItem) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageDrawable(((AccountDrawerItem) item).getAvatar());
        } else if (item.hasIcon()) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(checked ? item.getIconSelected() : item.getIcon());
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView title;
    }
}

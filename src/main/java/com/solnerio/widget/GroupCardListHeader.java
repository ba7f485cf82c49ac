/*
 * Header view that tells how many group cards are hidden. The counts live in the shared
 * GroupCardLoadingStatusMap singleton, so every instance reads the same totals. addCount and
 * clearCount change the map and then call updateView. updateView rewrites the text and tells the
 * listener when the header should appear or disappear. Every constructor runs bindViews, so
 * content is set before any count call.
 */
package com.solnerio.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnerio.R;
import com.solnerio.card.GroupCardLoadingStatusMap;
import com.solnerio.util.TextUtil;

public class GroupCardListHeader extends RelativeLayout {
    private TextView content;
    private GroupCardListHeaderListener listener;

    public GroupCardListHeader(Context context) {
        super(context);
        bindViews(context);
    }

    public GroupCardListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews(context);
    }

    public GroupCardListHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bindViews(context);
    }

    private void bindViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.group_card_list_header, this);
        content = (TextView) findViewById(R.id.content);
        TextUtil.setRobotoRegular(content);
    }

    public void setGroupCardListHeaderListener(GroupCardListHeaderListener listener) {
        this.listener = listener;
    }

    private void updateView() {
        String message = content.getText().toString();
        // The header counts as hidden when its current text is empty or the "filtered from home"
        // string. So the text itself carries the visible state between calls.
        boolean isHidden = TextUtils.isEmpty(message) || message.equals(getContext().getString(R.string.filtered_from_home));
        int count = GroupCardLoadingStatusMap.getInstance().getTotalCount();
        message = count > 0 ? String.format(getContext().getString(R.string.n_items_hidden), String.valueOf(count))
                : getContext().getString(R.string.filtered_from_home);

        content.setText(message);
        if (listener != null) {
            // The listener fires only on a change of state. For example, a first addCount on empty
            // text gives count 1 and onShowHeader. A second gives count 2 on visible text, so no
            // call. A later clearCount gives count 0 on visible text, so onHideHeader.
            if (isHidden && count > 0) {
                listener.onShowHeader();
            } else if (!isHidden && count == 0) {
                listener.onHideHeader();
            }
        }
    }

    public void addCount(long groupId) {
        GroupCardLoadingStatusMap.getInstance().addCount(groupId);
        updateView();
    }

    /**
     * Reads the shared map only; it neither updates the text nor notifies the listener.
     */
    public int getCount(long groupId) {
        return GroupCardLoadingStatusMap.getInstance().getItemCount(groupId);
    }

    public void clearCount() {
        GroupCardLoadingStatusMap.getInstance().clear();
        updateView();
    }

    public interface GroupCardListHeaderListener {
        void onShowHeader();

        void onHideHeader();
    }
}

/*
 * Wraps the LinearLayout that holds message rows and reaches each row by child index. hasRow
 * accepts positions from 0 to child count minus one, so hideRow and showRow ignore any other
 * position, while getRow returns null for it, as LinearLayout.getChildAt does.
 */
package com.solnerio.activity.messagelist;

import android.view.View;
import android.widget.LinearLayout;

public class MessageListUI {
    private LinearLayout mMessageContainer = null;

    public MessageListUI(LinearLayout messageContainer) {
        mMessageContainer = messageContainer;
    }

    public LinearLayout getContainer() {
        return mMessageContainer;
    }

    public View getRow(int position) {
        return mMessageContainer.getChildAt(position);
    }

    public boolean hasRow(int position) {
        return position >= 0 && mMessageContainer.getChildCount() > position;
    }

    public int getChildCount() {
        return mMessageContainer.getChildCount();
    }

    public void hideRow(int position) {
        if(hasRow(position)) {
            getRow(position).setVisibility(View.GONE);
        }
    }

    public void showRow(int position) {
        if(hasRow(position)) {
            getRow(position).setVisibility(View.VISIBLE);
        }
    }
}

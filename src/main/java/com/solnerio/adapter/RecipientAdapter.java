package com.solnerio.adapter;

import android.content.Context;

import com.android.ex.chips.BaseRecipientAdapter;
import com.wemail.R;

/**
 * Implements the basic BaseRecipientAdapter behavior with the chips dropdown item layout.
 */
public class RecipientAdapter extends BaseRecipientAdapter {

    public RecipientAdapter(Context context) {
        super(context);
    }

    /**
     * Dropdown rows use the app's chips layout instead of the base layout.
     */
    @Override
    protected int getItemLayout() {
        return R.layout.chips_recipient_dropdown_item;
    }

}

/*
 * Contact-group row that reports view type 0 and returns null from getView.
 */
package com.solnerio.model;

import android.view.View;

public class ContactGroupRow implements Row {

    public ContactGroupRow() {
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public View getView(View convertView) {
        return null;
    }
}

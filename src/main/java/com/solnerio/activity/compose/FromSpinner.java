/*
 * Wraps a Spinner that picks the sender address from a list of aliases. The adapter is built on
 * the same list, so spinner positions and list positions stay aligned. Callers read the choice by
 * position, or preselect an alias by its email.
 */
package com.solnerio.activity.compose;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.solnerio.adapter.SelectFromSpinnerAdapter;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.model.AliasAddress;

import java.util.List;

public class FromSpinner {

    private Context mContext;
    private List<AliasAddress> mAddresses;
    private Spinner mSpinner;
    private SelectFromSpinnerAdapter mFromAdapter;

    public FromSpinner(Context context, List<AliasAddress> addresses, Spinner spinner, boolean isDarkBackground) {
        mContext = context;
        mSpinner = spinner;
        mAddresses = addresses;

        // A dark background takes the user's current theme, otherwise the default theme. The
        // chosen theme also decides the item layout.
        Theme theme = isDarkBackground ? ThemeManager.getCurrentTheme(context) : ThemeManager.getDefaultTheme();

        mFromAdapter = new SelectFromSpinnerAdapter(context, theme.getSpinnerItemComposeBubbleLayout(), mAddresses, theme);
        mSpinner.setAdapter(mFromAdapter);
    }

    public Spinner getView() {
        return mSpinner;
    }

    public AliasAddress getAddressAt(int pos) {
        return mAddresses.get(pos);
    }

    public int getAddressCount() {
        return mAddresses.size();
    }

    public AliasAddress getSelectedAddress() {
        return mAddresses.get(mSpinner.getSelectedItemPosition());
    }

    public void setSelectedFromAddress(String emailAddr) {
        // Selects the first alias equal to emailAddr; with no match the current selection is left
        // as it is.
        for (int i = 0; i < mAddresses.size(); i++) {
            if (mAddresses.get(i).alias.equals(emailAddr)) {
                mSpinner.setSelection(i);
                break;
            }
        }
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mSpinner.setOnItemSelectedListener(listener);
    }

}

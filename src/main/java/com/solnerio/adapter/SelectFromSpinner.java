/*
 * Backs an Account spinner whose drop-down rows are inflated from the search_spinner layout and
 * styled with the given ColorTheme. Each row shows an avatar built from the account's name and
 * email, and a label from the account's toString. The closed spinner keeps ArrayAdapter's default
 * view for the constructor's resource. The default-account email is only stored and returned here.
 */
package com.solnerio.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerio.R;
import com.solnerio.g.ColorTheme;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.util.SolnerioUtil;

public class SelectFromSpinner extends ArrayAdapter<Account> {
    private String mDefaultAccount;
    private ColorTheme mTheme;

    public SelectFromSpinner(Context context, int resource, Account[] values, ColorTheme theme) {
        super(context, resource, values);
        this.mTheme = theme;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        // The container background is set only when a row is first inflated, so recycled rows keep
        // it.
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            convertView = vi.inflate(R.layout.search_spinner, parent, false);
            convertView.findViewById(R.id.search_container).setBackgroundResource(mTheme.getBackgroundResId());
        }

        // Text colour and background are set on every bind, so recycled rows stay in the theme.
        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        tv.setTextColor(mTheme.getTextColor());
        tv.setBackgroundResource(mTheme.getBackgroundResId());

        ImageView userAvatar = (ImageView) convertView.findViewById(R.id.spinner_image);

        Account account = getItem(position);
        // A new Member is built from the account on each bind, just to produce the avatar
        // drawable.
        userAvatar.setImageDrawable(SolnerioUtil.getActionBarAvatarDrawable(getContext(), new Member(account.getName(), account.getEmail())));

        tv.setText(getItem(position).toString());

        return convertView;
    }

    public void setDefaultAccount(String email) {
        mDefaultAccount = email;
    }

    @Nullable
    public String getDefaultAccount() {
        return mDefaultAccount;
    }
}

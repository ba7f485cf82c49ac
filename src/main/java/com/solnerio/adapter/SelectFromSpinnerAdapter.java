/*
 * Supplies the rows of a spinner for picking a sender alias. The closed spinner shows the stock
 * text view set in Roboto Regular. Each dropdown row is inflated from its own layout, colored by
 * the theme, and shows an avatar built from the alias's account together with the alias address.
 * The default account is only stored and returned; no rendering path here reads it.
 */
package com.solnerio.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerio.model.AliasAddress;
import com.solnerio.model.Member;
import com.solnerio.theme.Theme;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.wemail.R;

import java.util.List;

public class SelectFromSpinnerAdapter extends ArrayAdapter<AliasAddress> {

    private Theme mTheme;
    private String mDefaultAccount;
    public SelectFromSpinnerAdapter(Context context, int resource, List<AliasAddress> objects, Theme theme) {
        super(context, resource, objects);
        mTheme = theme ;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because ArrayAdapter built with only a layout resource requires that
        // layout's root to be a TextView.
        TextView text = (TextView) super.getView(position, convertView, parent);
        TextUtil.setRobotoRegular(text);
        return text;
    }
    @Override
    public View getDropDownView(int position, final View convertView, final ViewGroup parent) {
        AliasAddress item = getItem(position);
        return bindViews(convertView, parent, item);
    }
    /**
     * Reuses the given view when there is one; the row background is set only on inflation, while
     * the text style and content are set on every call.
     */
    private View bindViews(View view, ViewGroup parent, AliasAddress item)
    {
        if(view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.spinner_dropdown_item_compose_bubble, parent, false);
            view.findViewById(R.id.account_row).setBackgroundResource(mTheme.getFromSpinnerRowBackground());
        }
        TextView textView = (TextView) view.findViewById(android.R.id.text1);

        TextUtil.setRobotoRegular(textView);
        textView.setTextColor(mTheme.getHeaderTextColor());
        textView.setBackgroundResource(mTheme.getFromSpinnerRowBackground());

        ImageView avatarImg = (ImageView)view.findViewById(R.id.avatar);

        String name = item.account.getDisplayName();
        String email = item.account.getEmail();
        String aliasEmail = item.alias;


        // The avatar comes from the account's display name and email, while the label shows the
        // alias address, so all aliases of one account share an avatar.
        Drawable avatar = SolnerioUtil.getActionBarAvatarDrawable(getContext(),
                new Member(name,email));

        avatarImg.setImageDrawable(avatar);
        textView.setText(aliasEmail);
        return view;
    }

    public void setDefaultAccount(String defaultAccount) {
        this.mDefaultAccount = defaultAccount;
    }
    @Nullable
    public String getDefaultAccount()
    {
        return mDefaultAccount;
    }
}

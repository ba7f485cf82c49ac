/*
 * Sets up the support action bar with a custom title layout holding a bold title and a light
 * subtitle, each on a single line, with Up enabled and the theme's background applied. The
 * activity given to the constructor is kept and read on every updateActionBar call.
 */
package com.solnerio.fragment.search.ui;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.solnerio.activity.BaseActivity;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.TextUtil;
import com.wemail.R;

public class SearchActionBarHelper {
    private BaseActivity context;

    public SearchActionBarHelper(BaseActivity activity) {
        this.context = activity;
    }

    public void updateActionBar(String title, String subtitle) {
        ActionBar actionBar = context.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        // The custom view must be set before the lookups below, since both TextViews are found
        // inside it; the default title is switched off so only this one shows.
        actionBar.setCustomView(R.layout.actionbar_title);
        actionBar.getCustomView().setClickable(false);
        actionBar.setDisplayShowTitleEnabled(false);
        ThemeManager.applyActionBarBackground(context, actionBar);
        TextView customTitle = (TextView) actionBar.getCustomView().findViewById(R.id.acb_title);
        customTitle.setSingleLine(true);
        TextUtil.setRobotoBold(customTitle);
        customTitle.setText(title);
        TextView customSubtitle = (TextView) actionBar.getCustomView()
                .findViewById(R.id.subtitle);
        customSubtitle.setSingleLine(true);
        TextUtil.setRobotoLight(customSubtitle);
        customSubtitle.setText(subtitle);
        customSubtitle.setVisibility(View.VISIBLE);
    }
}

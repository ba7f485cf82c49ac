/*
 * Lists the drafts of one account. The account is taken from the activity before the base class
 * builds the list. initDraftList creates the list and adapter, and reloadDrafts refills that same
 * list. Between onResume and onPause the instance is registered through ChannelLogger under the
 * compose scope, and each ConsoleSink event delivered then reloads the drafts.
 */
package com.solnerio.fragment.draft;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.solnerio.activity.BaseComposeActivity;
import com.solnerio.adapter.DraftAdapter;
import com.solnerio.logging.ChannelLogger;
import com.solnerio.logging.sink.ConsoleSink;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.util.ArrayList;

public class AccountDraftFragment extends DraftFragment {

    private static final String EXTRA_ACCOUNT = "com.solnerio.extra.string.account";

    /**
     * The email is stored in the fragment arguments under EXTRA_ACCOUNT.
     */
    public static AccountDraftFragment newInstance(String emailAccount) {
        Bundle args = new Bundle();
        args.putString(EXTRA_ACCOUNT, emailAccount);
        AccountDraftFragment fragment = new AccountDraftFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Must come before super.onActivityCreated, which calls initDraftList, and initDraftList
        // reads mAccount.
        mAccount = getBaseActivity().getMyAccountOrShowLogin();
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
        ChannelLogger.register("otto.scope.compose", this);

    }

    @Override
    public void onPause() {
        super.onPause();
        ChannelLogger.unregister("otto.scope.compose", this);
    }

    @Override
    protected void initDraftList() {
        // A new list on each init. The adapter wraps this same list, so reloadDrafts fills it in
        // place and only needs to notify the adapter.
        mDrafts = new ArrayList<SolnerioMessage>();
        // A null account is passed through as a null email. reloadDrafts and showActivityTitle
        // do the same.
        String email = mAccount != null ? mAccount.getEmail() : null;

        mDataSource.getDraftMessages(email,mDrafts);
        mAdapter = new DraftAdapter((BaseComposeActivity)getBaseActivity(),this,mDrafts,false);
        checkIsListEmpty();
    }

    @Override
    protected void reloadDrafts() {
        mDataSource.getDraftMessages(mAccount != null ? mAccount.getEmail() : null,mDrafts);
        mAdapter.notifyDataSetChanged();
        checkIsListEmpty();
    }


    /**
     * Replaces the action bar with the custom title layout: the draft label as title and the
     * account email as subtitle. updateActionBar then applies the theme colours.
     */
    @Override
    public void showActivityTitle(){
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_title);
        actionBar.getCustomView().setClickable(false);
        TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.acb_title);
        title.setSingleLine(true);
        TextUtil.setRobotoBold(title);
        TextView subTitle = (TextView) actionBar.getCustomView().findViewById(R.id.subtitle);
        subTitle.setSingleLine(true);
        TextUtil.setRobotoLight(subTitle);
        actionBar.setDisplayHomeAsUpEnabled(true);

        title.setText(getString(R.string.draft));
        subTitle.setText(mAccount != null ? mAccount.getEmail() : null);
        updateActionBar();
    }

    /**
     * An Otto subscriber method. It only receives events while the instance is registered, which
     * is between onResume and onPause.
     */
    @Subscribe
    public void onComposeFinish(ConsoleSink event) {
        reloadDrafts();
    }

}

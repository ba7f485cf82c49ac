/*
 * Shows search results for one contact. newInstance stores PEOPLE search mode and the contact's
 * email in the fragment arguments. onCreate reads the email back and passes it to restartLoader,
 * and onStart puts a fixed title with the email as subtitle into the action bar. Loading and list
 * display come from UnifiedSearchResultsFragment; this class adds the empty-view toggle after each
 * load and an Up button that closes the activity.
 */
package com.solnerio.fragment.search;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solnerio.activity.BaseSearchActivity;
import com.solnerio.fragment.search.ui.SearchActionBarHelper;
import com.wemail.R;

public class UnifiedSearchContactFragment extends UnifiedSearchResultsFragment {

    /**
     * Argument key for the contact email; newInstance writes it and onCreate reads it, so both
     * must use this same key.
     */
    public final static String           EXTRA_STRING_CONTACT_EMAIL = "com.solnerio.extra.string.contact_email";
    public final static String           ACTION_SEARCH_CONTACT      = "search_contact";

    private SearchActionBarHelper mActionBarHelper;

    private String                       mEmail;

    public static UnifiedSearchContactFragment newInstance(String email) {
        UnifiedSearchContactFragment fragment = new UnifiedSearchContactFragment();
        Bundle args = new Bundle();
        args.putSerializable("search_mode", BaseSearchActivity.SearchMode.PEOPLE);
        args.putString(EXTRA_STRING_CONTACT_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onStart uses it, and onStart always runs after onCreate.
        mActionBarHelper = new SearchActionBarHelper(getBaseActivity());
        if (getArguments() != null) {
            mEmail = getArguments().getString(EXTRA_STRING_CONTACT_EMAIL);
            restartLoader(mEmail);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the title and subtitle are applied again whenever the fragment
        // becomes visible; mEmail stays null when no arguments were given.
        mActionBarHelper.updateActionBar(getString(R.string.search_contact_fragment_title), mEmail);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the whole activity; super.onOptionsItemSelected is still called
                // afterwards for every item.
                getActivity().finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // Empty view handling
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        /* Only show empty view when the data is really empty */
        if (getAdapter().getCount() == 0) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }

    @Override
    protected boolean isShowAccountIndicator() {
        return true;
    }

}

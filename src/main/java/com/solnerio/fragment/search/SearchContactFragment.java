/*
 * Shows PEOPLE-mode results for one contact by using the contact's email as the search keyword. It
 * sets the action bar title and subtitle, and finishes the activity on up navigation.
 */
package com.solnerio.fragment.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solnerio.activity.BaseSearchActivity;
import com.solnerio.fragment.search.ui.SearchActionBarHelper;
import com.wemail.R;

public class SearchContactFragment extends AccountSearchResultsFragment {

  private String email;
  public static final String ACTION_SEARCH_CONTACT = "search_contact";

  public static final String EXTRA_STRING_CONTACT_EMAIL
      = "com.solnerio.extra.string.contact_email";

  public static SearchContactFragment newInstance(String email) {
    SearchContactFragment f = new SearchContactFragment();
    Bundle b = new Bundle();
    b.putString(EXTRA_STRING_CONTACT_EMAIL, email);
    b.putSerializable(EXTRA_SEARCH_MODE, BaseSearchActivity.SearchMode.PEOPLE);
    f.setArguments(b);
    return f;
  }

  private SearchActionBarHelper mActionBarHelper;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mActionBarHelper = new SearchActionBarHelper(getBaseActivity());
    if (getArguments() != null) {
      email = getArguments().getString(EXTRA_STRING_CONTACT_EMAIL);
      // Runs before any view exists, so restartLoader skips the empty-view and footer updates; the
      // later initLoader with id 0 reuses this loader.
      restartLoader(email);
    }
    // Needed for onOptionsItemSelected to receive the home button.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
    String title = getString(R.string.search_contact_fragment_title);
    // Runs on every start, so the title is restored whenever the fragment comes back.
    mActionBarHelper.updateActionBar(title, email);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Home closes the whole activity instead of popping back a fragment.
        getActivity().finish();
        break;
    }
    return super.onOptionsItemSelected(item);
  }
}

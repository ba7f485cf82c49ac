/*
 * Search results fragment over all accounts: the query helper is a UnifiedSearchQuery built in
 * onCreate from the SearchState created by the base class, so it must follow super.onCreate.
 * Result rows carry an account indicator, since they can come from any account.
 */
package com.solnerio.fragment.search;

import android.os.Bundle;

import com.solnerio.activity.BaseSearchActivity;
import com.solnerio.fragment.search.util.SearchQuery;
import com.solnerio.fragment.search.util.UnifiedSearchQuery;

public class UnifiedSearchResultsFragment extends BaseSearchResultsFragment {
  private UnifiedSearchQuery mQueryHelper;

  public static UnifiedSearchResultsFragment newInstance(BaseSearchActivity.SearchMode searchMode) {
    UnifiedSearchResultsFragment f = new UnifiedSearchResultsFragment();
    Bundle b = new Bundle();
    b.putSerializable(EXTRA_SEARCH_MODE, searchMode);
    f.setArguments(b);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mQueryHelper = new UnifiedSearchQuery(getState());
  }

  @Override
  protected boolean isShowAccountIndicator() {
    return true;
  }

  @Override
  public SearchQuery getQueryHelper() {
    return mQueryHelper;
  }
}

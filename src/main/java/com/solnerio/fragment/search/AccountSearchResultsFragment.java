/*
 * Search results fragment whose query helper is built in onCreate from the SearchState created by
 * the base class. The helper must be built after super.onCreate, or getState() would still be
 * null. Result rows are shown without an account indicator.
 */
package com.solnerio.fragment.search;

import android.os.Bundle;

import com.solnerio.activity.BaseSearchActivity;
import com.solnerio.fragment.search.util.AccountSearchQuery;
import com.solnerio.fragment.search.util.SearchQuery;

public class AccountSearchResultsFragment extends BaseSearchResultsFragment {
  private AccountSearchQuery mQueryHelper;

  /**
   * The base onCreate reads the mode from these arguments; it falls back to ALL when no mode was
   * stored.
   */
  public static AccountSearchResultsFragment newInstance(BaseSearchActivity.SearchMode searchMode) {
    AccountSearchResultsFragment f = new AccountSearchResultsFragment();
    Bundle b = new Bundle();
    b.putSerializable(EXTRA_SEARCH_MODE, searchMode);
    f.setArguments(b);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mQueryHelper = new AccountSearchQuery(getState());
  }

  @Override
  protected boolean isShowAccountIndicator() {
    return false;
  }

  @Override
  public SearchQuery getQueryHelper() {
    return mQueryHelper;
  }
}

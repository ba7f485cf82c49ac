/*
 * Mutable holder for one search's mode, keyword and paging flags, shared by the results fragment,
 * its adapter and query helpers so they all read the same values. It starts in ALL mode with an
 * empty keyword and both flags false.
 */
package com.solnerio.fragment.search;

import com.solnerio.activity.BaseSearchActivity;

public class SearchState {

  /**
   * Set when the server returns zero results; it blocks remote searches until restartLoader clears
   * it.
   */
  private boolean noMoreResult = false;

  /**
   * True while a server request is pending; a matching completion broadcast, a new keyword or a
   * pause clears it.
   */
  private boolean isLoading = false;

  private BaseSearchActivity.SearchMode mSearchMode = BaseSearchActivity.SearchMode.ALL;

  private String mKeyword = "";

  public BaseSearchActivity.SearchMode getSearchMode() {
    return mSearchMode;
  }

  public void setSearchMode(BaseSearchActivity.SearchMode searchMode) {
    mSearchMode = searchMode;
  }

  public String getKeyword() {
    return mKeyword;
  }

  public void setKeyword(String keyword) {
    mKeyword = keyword;
  }

  public boolean hasNoMoreResult() {
    return noMoreResult;
  }

  public void setNoMoreResult(boolean noMoreResult) {
    this.noMoreResult = noMoreResult;
  }

  public boolean isLoading() {
    return isLoading;
  }

  public void setIsLoading(boolean loading) {
    isLoading = loading;
  }
}

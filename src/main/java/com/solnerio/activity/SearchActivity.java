/*
 * Plugs an AccountSearchResultsFragment, built for the given search mode, into
 * BaseSearchActivity's search screen.
 */
package com.solnerio.activity;

import com.solnerio.fragment.search.AccountSearchResultsFragment;
import com.solnerio.fragment.search.BaseSearchResultsFragment;

public class SearchActivity extends BaseSearchActivity {


    @Override
    protected BaseSearchResultsFragment createSearchResultFragment(SearchMode mode) {
        return AccountSearchResultsFragment.newInstance(mode);
    }
}

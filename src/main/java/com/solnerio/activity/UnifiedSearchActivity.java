/*
 * Plugs the unified results fragment into the shared search screen, built for whichever search
 * mode the base activity requests.
 */
package com.solnerio.activity;

import com.solnerio.fragment.search.BaseSearchResultsFragment;
import com.solnerio.fragment.search.UnifiedSearchResultsFragment;

public class UnifiedSearchActivity extends BaseSearchActivity {
    @Override
    protected BaseSearchResultsFragment createSearchResultFragment(SearchMode mode) {
        return UnifiedSearchResultsFragment.newInstance(mode);
    }

}

/*
 * Shows search results for one contact's email. The two intent factories differ only in the
 * unified flag, and onCreate uses that flag to choose UnifiedSearchContactFragment or
 * SearchContactFragment, which it places in content_layout.
 */
package com.solnerio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.solnerio.fragment.search.BaseSearchResultsFragment;
import com.solnerio.fragment.search.SearchContactFragment;
import com.solnerio.fragment.search.UnifiedSearchContactFragment;
import com.wemail.R;

public class SearchContactActivity extends BaseActivity {

    /**
     * Intent extra key for the boolean that selects the unified fragment. Both factories always
     * set it, and onCreate reads it with false as the default.
     */
    private static final String EXTRA_UNIFIED = "unified";

    public static Intent newIntent(Context context, String contact) {
        Intent intent = new Intent(context, SearchContactActivity.class);
        intent.putExtra("com.solnerio.extra.string.contact_email", contact);
        intent.putExtra(EXTRA_UNIFIED, false);
        return intent;
    }

    public static Intent newIntentUnified(Context context, String contact) {
        Intent intent = new Intent(context, SearchContactActivity.class);
        intent.putExtra("com.solnerio.extra.string.contact_email", contact);
        intent.putExtra(EXTRA_UNIFIED, true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_contact_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initFragment(savedInstanceState);
    }

    private void initFragment(Bundle savedInstanceState) {
        // Builds the fragment only on first creation, because a recreated activity gets its
        // fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // With no intent there is no contact to search for, so the activity closes.
            if (intent == null) {
                finish();
                return;
            }
            // Null when the activity was started without one of the factory intents; it is passed
            // to the fragment as is.
            String contact = intent.getStringExtra("com.solnerio.extra.string.contact_email");
            BaseSearchResultsFragment fragment;
            if (getIntent().getBooleanExtra(EXTRA_UNIFIED, false)) {
                fragment = UnifiedSearchContactFragment.newInstance(contact);
            } else {
                fragment = SearchContactFragment.newInstance(contact);
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_layout, fragment)
                    .setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment)
                    .commit();
        }
    }
}

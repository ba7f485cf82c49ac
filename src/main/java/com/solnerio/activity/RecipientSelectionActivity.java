/*
 * Hosts the recipient selection screen: it sets the toolbar as the action bar and places a
 * RecipientSelectionFragment in content_layout.
 */
package com.solnerio.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.solnerio.fragment.RecipientSelectionFragment;
import com.wemail.R;

public class RecipientSelectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recipient_selection_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initFragment(savedInstanceState);
    }

    private void initFragment(Bundle savedInstanceState) {
        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the existing one, so a second copy is not stacked on top.
        if (savedInstanceState == null) {
            RecipientSelectionFragment fragment = RecipientSelectionFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_layout, fragment)
                    .setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment)
                    .commit();
        }
    }
}

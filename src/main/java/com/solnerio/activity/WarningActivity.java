/*
 * Shows a warning about custom IMAP setup, with a styled toolbar that goes back and a button that
 * opens ContactSupportActivity. onCreate builds the two-font description, and onClick forwards the
 * account extra and then finishes, so the support screen replaces this one on the back stack.
 */
package com.solnerio.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnerio.util.ImageUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.UIUtil;
import com.wemail.R;

public class WarningActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Intent key for the account email, reused unchanged when forwarding to
     * ContactSupportActivity.
     */
    public static final String EXTRA_STRING_ACCOUNT = "com.solnerio.extra.string.account";
    Button button;
    TextView warningDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.warning_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue)));
        // The status bar color is set only when UIUtil.isLL() holds, and ImageUtil derives it from
        // action_bar_bg_color.
        if (UIUtil.isLL()) {

            int statusBarColor = ImageUtil.getStatusBarColor(
                    getResources().getColor(R.color.action_bar_bg_color));
            getWindow().setStatusBarColor(statusBarColor);
        }
        TextUtil.setRobotoLight((TextView) findViewById(R.id.toolbar_title));
        ((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.help));
        // The toolbar_title view carries the title, so the built-in title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        button = (Button) findViewById(R.id.button_next);
        TextUtil.setRobotoLight(button);
        button.setOnClickListener(this);
        warningDescription = (TextView) findViewById(R.id.warning_desc);

        String highlight = getString(R.string.warning_custom_imap_setup_highlight);
        String text = getString(R.string.warning_custom_imap_setup);

        // With a 7-character highlight, the regular font covers 0–7 and the thin font covers 7 to
        // the end, so the joining space is thin.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(highlight).append(" ").append(text);
        TextUtil.setCustomFontFamilyForSpannable(builder, "", TextUtil.getRobotoRegular(), 0, highlight.length());
        TextUtil.setCustomFontFamilyForSpannable(builder, "", TextUtil.getRobotoThin(), highlight.length(), builder.length());

        warningDescription.setText(builder);

        // Zero for both animations turns off the opening transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_next:
                Intent i = new Intent(this, ContactSupportActivity.class);
                // The email is copied only when present and non-empty, so the support screen gets
                // either a real address or no extra.
                if (getIntent() != null) {
                    String email = getIntent().getStringExtra(EXTRA_STRING_ACCOUNT);
                    if (!TextUtils.isEmpty(email)) {
                        i.putExtra(EXTRA_STRING_ACCOUNT, email);
                    }
                }
                startActivity(i);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

        }
        // Returns true for every item, including unhandled ones.
        return true;
    }
}

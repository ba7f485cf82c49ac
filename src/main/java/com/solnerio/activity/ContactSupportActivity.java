/*
 * A feedback form that takes a problem description and a reply email, and mails them through
 * FeedbackMailer. Each field change runs enableButtonsIfApplicable, which enables the button and,
 * through allValid, shows or hides the toolbar send action. Either control runs submitProblem,
 * which sends, shows a toast, hides the keyboard and finishes. Opening and finishing play matching
 * slide animations.
 */
package com.solnerio.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerio.util.FeedbackMailer;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.KeyboardUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.UIUtil;
import com.solnerio.widget.ValidationEditText;
import com.wemail.R;

public class ContactSupportActivity extends BaseActivity implements View.OnClickListener, ValidationEditText.FieldUpdateListener {

    public static final String EXTRA_STRING_ACCOUNT = "com.solnerio.extra.string.account";
    private Button button;
    private ValidationEditText problemDesc, emailAddr;
    private MenuItem submitItem;
    /**
     * Mirrors the last validity result so the menu is rebuilt only when it changes. It starts
     * false, so the send action stays hidden until the fields first validate.
     */
    private boolean allValid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_support_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue)));

        if (UIUtil.isLL()) {
            int color = getResources().getColor(R.color.action_bar_bg_color);
            getWindow().setStatusBarColor(ImageUtil.getStatusBarColor(color));
        }

        TextUtil.setRobotoLight((TextView) findViewById(R.id.toolbar_title));

        // set title manually
        ((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.contact_support));

        // hide default title
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        button = (Button) findViewById(R.id.button_next);
        TextUtil.setRobotoLight(button);
        button.setOnClickListener(this);

        TextUtil.setRobotoBold((TextView) findViewById(R.id.problem_description_label));
        problemDesc = (ValidationEditText) findViewById(R.id.problem_description);
        TextUtil.setRobotoRegular(problemDesc);

        TextUtil.setRobotoBold((TextView) findViewById(R.id.email_label));
        emailAddr = (ValidationEditText) findViewById(R.id.email);
        TextUtil.setRobotoRegular(emailAddr);

        // Pre-fills the reply address from the caller's account so it often needs no typing; an
        // empty extra leaves the field blank.
        if (getIntent() != null) {
            String accountEmail = getIntent().getStringExtra(EXTRA_STRING_ACCOUNT);
            if (!TextUtils.isEmpty(accountEmail)) {
                emailAddr.setText(accountEmail);
            }
        }

        problemDesc.setFieldUpdateListener(this);
        emailAddr.setFieldUpdateListener(this);
        // Runs once before any edit, so a pre-filled field is already reflected in the button and
        // menu state.
        enableButtonsIfApplicable();
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_support, menu);
        submitItem = menu.findItem(R.id.action_send);
        // Menu creation can come after onCreate's first validity check, so the item is set from
        // allValid here as well.
        submitItem.setVisible(allValid);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after invalidateOptionsMenu, which is how allValid changes reach the visible menu.
        menu.findItem(R.id.action_send).setVisible(allValid);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_send:
                submitProblem();
                break;
        }
        // Returns true for every item, so unhandled items are also treated as consumed.
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs for every finish, including after a submit, so leaving always plays the reverse of
        // the slide used on entry.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_next:
                submitProblem();
                break;
            default:
                break;
        }
    }

    private boolean areAllInputsValid() {
        return problemDesc.isInputValid() && emailAddr.isInputValid();
    }

    /**
     * Sending is not checked for success here; the submitted toast and the close happen right
     * after send returns.
     */
    private void submitProblem() {
        FeedbackMailer fm = new FeedbackMailer();
        fm.send(problemDesc.getText().toString(), emailAddr.getText().toString());
        Toast.makeText(this, R.string.contact_support_problem_submitted, Toast.LENGTH_SHORT).show();
        // The keyboard is hidden before finish so it does not stay on screen over the previous
        // activity.
        KeyboardUtil.hideKeyboard(this, emailAddr);
        finish();
    }

    private void enableButtonsIfApplicable() {
        boolean currentState = areAllInputsValid();
        // The button follows every check, but the menu is invalidated only when validity flips,
        // which avoids a rebuild on each keystroke.
        button.setEnabled(currentState);

        if (allValid != currentState) {
            allValid = currentState;
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onFieldUpdated(CharSequence charSequence) {
        enableButtonsIfApplicable();
    }
}

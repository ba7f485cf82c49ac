/*
 * Lists the Google accounts on the device that are not yet signed in and starts a login for the
 * one the user picks, or a login without a prefilled email from the add-account button; both go
 * through gotoLogin with provider 0. A successful result announces the added account and routes
 * either to the tutorial (first account) or to the unified or single inbox, depending on the
 * account count. Back navigation returns to SelectProviderActivity, carrying the initial-account
 * and new-user flags, so those flags survive the round trip.
 */
package com.solnerio.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerio.SolnerioApplication;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectGoogleAccountActivity extends BaseActivity {


    public static final String EXTRA_BOOLEAN_INITIAL_ACCOUNT = "com.solnerio.extra.bool.initialAccount";
    public static final String EXTRA_BOOLEAN_IS_NEW_USER = "com.solnerio.extra.bool.isNewUser";

    // whether is the first account created.
    private boolean isInitialAccount = true;
    /**
     * When true, each login start also sends the "4_gmail_account_selected" sign-up funnel event.
     */
    private boolean isNewUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_google_account_activity);
        isInitialAccount = getIntent().getBooleanExtra(EXTRA_BOOLEAN_INITIAL_ACCOUNT, true);
        isNewUser = getIntent().getBooleanExtra(EXTRA_BOOLEAN_IS_NEW_USER, false);
        bindViews();
    }

    private void bindViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // setDisplayOptions replaces every display option, so the title is hidden and only the
        // home and up affordances stay.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusColor = getResources().getColor(R.color.blue);
            Window window = this.getWindow();
            // On Lollipop and later, the status bar takes a color that ImageUtil derives from the
            // blue theme color.
            int statusBarColor = ImageUtil.getStatusBarColor(statusColor);
            window.setStatusBarColor(statusBarColor);
        }

        TextView header = (TextView) findViewById(R.id.select_account_header);
        TextUtil.setRobotoLight(header);

        loadGoogleAccounts();

        Button privacyBtn = (Button) findViewById(R.id.add_account_btn);
        TextUtil.setRobotoRegular(privacyBtn);
        privacyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNewUser) {
                    GATrackerManager.sendSignUpFunnel(SelectGoogleAccountActivity.this, "4_gmail_account_selected");
                }
                // Provider 0 with a null email starts a login with no prefilled address, for an
                // account that is not on the device.
                gotoLogin(0, null);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();

        if (id == android.R.id.home) {

            GATrackerManager.sendButtonClickEvent(this,
                    "ConversationView",
                    "home_back");
            // If the navigation button was clicked:
            onBackPressed();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code is only logged, and the activity stays open so the user can pick
        // again.
        if (resultCode == RESULT_OK) {
            String email = data.getStringExtra("com.wemail.extra.string.EMAIL");
            SolnerioApplication.getInstance().sendAccountAddedIntent(email);
            if (isInitialAccount) {
                // For the first account, records now as the start time for rating and resets the
                // rate-prompted flag before showing the tutorial.
                AppConfigHelper.setInitiaRateTime(this, System.currentTimeMillis());
                AppConfigHelper.setRateWeMailPrompted(getApplicationContext(), false);
                goToTutorial(false);
            } else {
                // With more than one signed-in account the unified inbox opens; with one, the
                // plain inbox opens.
                if (AccountHelper.getAccountCount(this) > 1) {
                    goToUnifiedInbox(true);
                } else {
                    goToInbox(true);
                }
            }
            // Reached on every successful branch, so this screen never stays in the back stack
            // after a login.
            finish();
            DebugLogger.d("authenticate successful");
        } else {
            DebugLogger.e("authenticate unsuccessful");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the menu key so no options menu opens on this screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onBackPressed() {
        backToSelectEmailProvider();
    }

    private void backToSelectEmailProvider() {
        Intent intent = new Intent(this, SelectProviderActivity.class);
        // Passes both flags back so the provider screen and any later return here keep the same
        // first-account and new-user state.
        intent.putExtra(EXTRA_BOOLEAN_INITIAL_ACCOUNT, isInitialAccount);
        intent.putExtra(EXTRA_BOOLEAN_IS_NEW_USER, isNewUser);
        startActivity(intent);
        finish();
    }

    private Account[] getGoogleAccounts() {
        AccountManager accountManager = AccountManager.get(this);
        return accountManager.getAccountsByType("com.google");
    }

    private void loadGoogleAccounts() {
        ListView accountList = (ListView) findViewById(R.id.account_list);
        final ArrayList<Account> accounts = new ArrayList<Account>();


        // Keeps only accounts of type com.google that AccountHelper does not report as already
        // logged in; with no such accounts the list is simply empty.
        if(getGoogleAccounts() != null){
            accounts.addAll(Arrays.asList(getGoogleAccounts()));
            AccountHelper.removeLoggedInAccounts(accounts, this);
        }

        AccountAdapter adapter = new AccountAdapter(this, accounts);
        accountList.setAdapter(adapter);

        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Leaves fullscreen mode on this window before the login starts.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

                // position indexes the same list that was handed to the adapter, so the tapped row
                // and the account always match.
                Account a = accounts.get(position);
                String email = a.name;
                gotoLogin(0, email);
                if (isNewUser) {
                    GATrackerManager.sendSignUpFunnel(SelectGoogleAccountActivity.this, "4_gmail_account_selected");
                }
            }
        });
    }

    @Override
    protected void onError(final String message) {
        // Posts the toast to the UI thread so onError can be called from a background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SelectGoogleAccountActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private class AccountAdapter extends ArrayAdapter<Account> {
        public AccountAdapter(Context context, ArrayList<Account> users) {
            super(context, R.layout.select_account_list_row, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Account a = getItem(position);

            // Reuses a recycled row when one is given and inflates a new one only when it is null;
            // either way the email text and font are set again for the current account.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.select_account_list_row, null);
            }
            TextView email = (TextView) convertView.findViewById(R.id.email);
            email.setText(a.name);
            TextUtil.setRobotoLight(email);
            return convertView;
        }
    }
}

/*
 * Shows a grid of email provider tiles and starts the sign-in flow for whichever tile is tapped.
 * SelectProviderAdapter supplies six tiles at fixed positions. onItemClick turns each position
 * into a numeric login code for gotoLogin, or, for Gmail, opens a Google account picker when the
 * device has Google accounts that are not yet logged in. onCreate reads the initial-account and
 * new-user flags from the launching Intent. The Gmail picker receives both flags, and
 * onActivityResult uses the initial-account flag on success to choose between the tutorial, the
 * unified inbox and the single inbox.
 */
package com.solnerio.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerio.SolnerioApplication;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectProviderActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final String BUTTON_GMAIL = "gmail";
    public static final String BUTTON_OUTLOOK = "outlook";
    public static final String BUTTON_YAHOO = "yahoo";

    public static final String BUTTON_AOL = "aol";

    /**
     * Used as the screen label for every button-click analytics event sent from this screen.
     */
    public static final String SCREEN_NAME = "SplashActivity";
    public static final String EXTRA_BOOLEAN_INITIAL_ACCOUNT = "com.solnerio.extra.bool.initialAccount";
    public static final String EXTRA_BOOLEAN_IS_NEW_USER = "com.solnerio.extra.bool.isNewUser";
    private TextView header;
    private GridView emailProviderContainer;
    /**
     * This default is replaced in onCreate by the Intent extra, which also defaults to true. A
     * launch without the extra is therefore handled as adding the first account.
     */
    private boolean isInitialAccount = true;
    private boolean isNewUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tile_design_select_provider_activity);
        isInitialAccount = getIntent().getBooleanExtra(EXTRA_BOOLEAN_INITIAL_ACCOUNT, true);
        isNewUser = getIntent().getBooleanExtra(EXTRA_BOOLEAN_IS_NEW_USER, false);
        bindViews();
    }

    private void bindViews() {
        header = (TextView) findViewById(R.id.select_email_provider_header);
        TextUtil.setRobotoLight(header);

        emailProviderContainer = (GridView) findViewById(R.id.email_provider_container);
        SelectProviderAdapter selectProviderAdapter = new SelectProviderAdapter(this);
        emailProviderContainer.setAdapter(selectProviderAdapter);
        emailProviderContainer.setOnItemClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, and requestCode is not checked, so any result that comes back
        // OK is treated as a successful login. Any other result only logs, and this screen stays
        // open.
        if (resultCode == RESULT_OK) {
            String addedEmailAddress = data.getStringExtra("com.wemail.extra.string.EMAIL");
            SolnerioApplication.getInstance().sendAccountAddedIntent(addedEmailAddress);
            if (isInitialAccount) {
                // Only the first added account resets the rating-prompt clock and the prompted
                // flag. Adding accounts later leaves them unchanged.
                AppConfigHelper.setInitiaRateTime(this, System.currentTimeMillis());
                AppConfigHelper.setRateWeMailPrompted(getApplicationContext(), false);
                // go to tutorial
                goToTutorial(false);
            } else {
                // With two or more accounts the user lands in the unified inbox; with exactly one,
                // in that account's inbox.
                if (AccountHelper.getAccountCount(this) > 1)
                    goToUnifiedInbox(true);
                else
                    goToInbox(true);
            }
            // The screen is closed after navigating so that Back does not return to provider
            // selection.
            finish();
            DebugLogger.d("authenticate successful");
        } else {
            DebugLogger.e("authenticate unsuccessful");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Funnel step 3 is sent for every tile tap by a new user, before the provider is known.
        if (isNewUser)
            GATrackerManager.sendSignUpFunnel(this, "3_mail_provider_selected");
        // The switch uses the adapter position, which matches the ID_ constants, because getItemId
        // always returns 0.
        switch (position) {
            case SelectProviderAdapter.ID_GMAIL:
                GATrackerManager.sendButtonClickEvent(this, SCREEN_NAME, BUTTON_GMAIL);
                // If no Google account remains that is not already logged in, login code 0 starts
                // directly, and only this path sends funnel step 4. Otherwise the account picker
                // takes over.
                if (!existsUnselectedGoogleAccounts()) {
                    if (isNewUser)
                        GATrackerManager.sendSignUpFunnel(this, "4_gmail_account_selected");
                    gotoLogin(0, null);
                } else {
                    selectGmailAccount();
                }
                break;
            // The Hotmail and Outlook tiles share login code 2. Login codes are not the adapter
            // IDs: Outlook at position 1 maps to code 2, and Yahoo at position 2 maps to code 1.
            case SelectProviderAdapter.ID_HOTMAIL:
            case SelectProviderAdapter.ID_OUTLOOK:
                GATrackerManager.sendButtonClickEvent(this, SCREEN_NAME, BUTTON_OUTLOOK);
                gotoLogin(2, null);
                break;
            case SelectProviderAdapter.ID_YAHOO:
                GATrackerManager.sendButtonClickEvent(this, SCREEN_NAME, BUTTON_YAHOO);
                gotoLogin(1, null);
                break;
            case SelectProviderAdapter.ID_AOL:
                GATrackerManager.sendButtonClickEvent(this, SCREEN_NAME, BUTTON_AOL);
                gotoLogin(3, null);
                break;
            // The Other tile sends no button-click event, unlike the provider tiles above.
            case SelectProviderAdapter.ID_OTHER:
                gotoLogin(5, null);
                break;
        }
    }

    /**
     * Both flags are forwarded so the picker continues the same first-account and new-user flow.
     * finish removes this screen from the back stack.
     */
    private void selectGmailAccount() {
        Intent intent = new Intent(this, SelectGoogleAccountActivity.class);
        intent.putExtra(SelectProviderActivity.EXTRA_BOOLEAN_INITIAL_ACCOUNT, isInitialAccount);
        intent.putExtra(SelectProviderActivity.EXTRA_BOOLEAN_IS_NEW_USER, isNewUser);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Menu key is consumed by returning true, so no options menu opens. All other keys use
        // the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private Account[] getGoogleAccounts() {
        AccountManager manager = AccountManager.get(this);
        // Returns the accounts registered on the device under the "com.google" account type.
        return manager.getAccountsByType("com.google");
    }

    /**
     * Returns true only when at least one device Google account remains after logged-in ones are
     * removed. For example, two device accounts with one already logged in leaves one, so the
     * result is true.
     */
    private boolean existsUnselectedGoogleAccounts() {
        boolean existed = false;
        if (getGoogleAccounts() != null && getGoogleAccounts().length > 0) {
            List<Account> googleAccounts = new ArrayList<Account>();
            // The accounts are copied into an ArrayList because the list from Arrays.asList is
            // fixed-size and cannot be shrunk by the helper.
            googleAccounts.addAll(Arrays.asList(getGoogleAccounts()));
            AccountHelper.removeLoggedInAccounts(googleAccounts, this);
            if (!googleAccounts.isEmpty())
                existed = true;
        }
        return existed;
    }

    @Override
    protected void onError(final String msg) {
        // The Toast is posted with runOnUiThread, so onError works whichever thread calls it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SelectProviderActivity.this, msg, Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Supplies the provider tiles for the grid. A tile's position decides both its appearance and
     * the login path chosen in onItemClick.
     */
    public static class SelectProviderAdapter extends BaseAdapter {

        /**
         * These are the grid positions, and onItemClick switches on these same values. Changing
         * the order here also changes which login code a tile triggers.
         */
        public static final int ID_GMAIL = 0;
        public static final int ID_OUTLOOK = 1;
        public static final int ID_YAHOO = 2;
        public static final int ID_HOTMAIL = 3;
        public static final int ID_AOL = 4;
        public static final int ID_OTHER = 5;

        /**
         * getCount returns this, so only positions 0 to 5 are ever requested.
         */
        public static final int ID_COUNT = 6;

        private final Context context;
        private LayoutInflater inflater;

        public SelectProviderAdapter(Context context) {
            this.context = context;
        }

        /**
         * The inflater is fetched on first use and cached for later calls.
         */
        private LayoutInflater getInflater() {
            if (inflater == null)
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater;
        }

        @Override
        public int getCount() {
            return ID_COUNT;
        }

        @Override
        public Object getItem(int position) {
            switch (position) {
            case ID_GMAIL:
                return EmailProviderType.GMAIL;
            case ID_OUTLOOK:
                return EmailProviderType.OUTLOOK;
            case ID_YAHOO:
                return EmailProviderType.YAHOO;
            case ID_HOTMAIL:
                return EmailProviderType.HOTMAIL;
            case ID_AOL:
                return EmailProviderType.AOL;
            case ID_OTHER:
                return EmailProviderType.OTHER;
            }
            // For a position outside 0 to 5, getView skips binding and returns convertView
            // unchanged.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; click handling relies on position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItem(position) != null) {
                EmailProviderType type = (EmailProviderType) getItem(position);
                // Recycled tiles keep their earlier visibility and text, so each branch below sets
                // visibility for both the title and the icon.
                if (convertView == null)
                    convertView = getInflater().inflate(R.layout.email_provider_tile, parent, false);
                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                TextView title = (TextView) convertView.findViewById(R.id.title);
                TextUtil.setRobotoRegular(title);
                switch (type) {
                case GMAIL:
                case OUTLOOK:
                case HOTMAIL:
                case AOL:
                case YAHOO:
                    // Logo tiles show only the icon and hide the title.
                    title.setVisibility(View.GONE);
                    icon.setImageResource(getIconResId(type));
                    icon.setVisibility(View.VISIBLE);
                    break;
                case EXCHANGE:
                    title.setVisibility(View.VISIBLE);
                    icon.setImageResource(getIconResId(type));
                    icon.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams titleParms = (RelativeLayout.LayoutParams) title.getLayoutParams();
                    title.setText("Coming Soon");
                    // Converts 14dp to pixels for the bottom margin. For example, at a density of
                    // 2.0 this gives 28 pixels.
                    titleParms.setMargins(0, 0, 0,
                            (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics())));
                    titleParms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                    title.setLayoutParams(titleParms);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    // Dims the whole tile to 20% opacity, so it looks disabled next to the others.
                    convertView.setAlpha(0.2f);

                    break;
                case OTHER:
                    // The Other tile is text only, with its icon hidden.
                    icon.setVisibility(View.GONE);
                    title.setText(R.string.select_email_provider_other);
                    title.setVisibility(View.VISIBLE);
                    break;
                }
            }
            return convertView;
        }

        private int getIconResId(EmailProviderType type) {
            // Stays -1 for types without a logo case, which are EXCHANGE and OTHER.
            int resId = -1;
            switch (type) {
            case GMAIL:
                resId = R.drawable.logo_gmail;
                break;
            case OUTLOOK:
                resId = R.drawable.logo_outlook;
                break;
            case HOTMAIL:
                resId = R.drawable.logo_hotmail;
                break;
            case AOL:
                resId = R.drawable.logo_aol;
                break;
            case YAHOO:
                resId = R.drawable.logo_yahoo;
                break;
            }
            return resId;
        }

        /**
         * The order of these constants is independent of the adapter's ID_ positions; getItem maps
         * between the two.
         */
        public static enum EmailProviderType {
            GMAIL, OUTLOOK, HOTMAIL, AOL, YAHOO, EXCHANGE, OTHER
        }

    }

}

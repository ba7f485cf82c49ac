/*
 * Lets the user choose which mail account, or a combined inbox, a newly placed home-screen widget
 * shows. onCreate reads the widget id from the launching intent, loads the accounts and fills a
 * list through the inner adapter. With more than one account, the adapter adds a combined-inbox
 * row at position 0 that stands for the whole account array. A click saves the widget id under the
 * chosen account or the combined inbox, pushes an initial layout, broadcasts the choice to
 * WeMailAppWidgetProvider, returns RESULT_OK with the id and logs the choice to analytics. Back
 * returns RESULT_CANCELED instead.
 */
package com.solnerio.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerio.adapter.RecipientSelectionAdapter;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.wemail.R;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetConfigurationActivity extends Activity implements
        AdapterView.OnItemClickListener {

    /**
     * Read once in onCreate and then used for the stored config, the broadcast and the result
     * intent.
     */
    private int widgetId;

    /**
     * Account list loaded in onCreate; the adapter reads it directly.
     */
    private Account[] accounts = null;
    AccountAdapter adapter;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_configuration_activity);

        readWidgetIdFromIntent();
        setupAccountList();
    }

    private void readWidgetIdFromIntent() {
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();

        // This fallback only applies when extras exist but lack the id key; with no extras at all
        // the field keeps its default of 0.
        int defaultWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    defaultWidgetId);

            DebugLogger.d("AppWidgetConfigurationActivity!!! - mAppWidgetId: " + widgetId);
        }
    }

    private void setupAccountList() {

        listView = (ListView) this.findViewById(R.id.account_list);
        loadAccounts();
        adapter = new AccountAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * With no accounts the activity finishes, but setupAccountList still installs the adapter;
     * getCount copes by returning 0 for a null array.
     */
    private void loadAccounts() {
        accounts = AccountHelper.getAccounts(this);
        if (accounts == null || accounts.length == 0) {
            Toast.makeText(this, R.string.no_account_found, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Order matters: the widget gets an initial app_widget layout first, then the broadcast and
     * finish run, and the analytics event is sent last; finish() does not stop the remaining
     * lines.
     */
    protected void configureWidget(boolean isUnified, String email) {
        Context context = AppWidgetConfigurationActivity.this;
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        RemoteViews remoteViews = new RemoteViews(this.getPackageName(),
                R.layout.app_widget);
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
        broadcastWidgetConfig(isUnified, email);

        // log into google analytics
        if (isUnified) {
            GATrackerManager.sendStats(context, "Widget", "add", "Unified", 1L);
        } else {
            // Provider name is looked up from the email; an empty or null name is logged as N/A so
            // the label is never blank.
            String providerName = AccountHelper.getAccountProviderName(AccountHelper.getAccountProvider(context, email));
            GATrackerManager.sendStats(context, "Widget", "add", (TextUtils.isEmpty(providerName) ? "N/A" : providerName), 1L);
        }
    }

    private void returnResultAndFinish() {
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * Explicit intent to WeMailAppWidgetProvider; email is null for the combined inbox, and the
     * provider is expected to read the flag rather than the email in that case.
     */
    protected void broadcastWidgetConfig(boolean isUnified, String email) {
        Intent intent = new Intent(this, WeMailAppWidgetProvider.class);
        intent.setAction("com.solnerio.appwidget.CONFIGURE_ACTION");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", isUnified);
        intent.putExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL", email);
        sendBroadcast(intent);
        returnResultAndFinish();
    }

    /**
     * Maps list positions to accounts; with multiple accounts position 0 is the combined inbox and
     * every later position is shifted down by one.
     */
    public class AccountAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * For example, 3 accounts give a count of 4 (one combined row plus three accounts), while
         * 1 account gives 1 with no combined row.
         */
        @Override
        public int getCount() {
            int count = accounts != null ? accounts.length : 0;
            if (hasMultipleAccounts()) {
                count++;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 returns the whole array, which getView and onItemClick recognise as the
            // combined inbox; for 3 accounts, position 2 becomes index 1.
            if (hasMultipleAccounts()) {
                if (position == 0) {
                    return accounts;
                } else {
                    position--;
                }
            }

            return accounts[position];
        }

        /**
         * Every row reports id 0; onItemClick uses the position, not this id.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows reuse the contact_row layout and RecipientSelectionAdapter's ViewHolder; a
            // recycled view already carries its holder in the tag, so lookups and font setup run
            // only on first inflation.
            RecipientSelectionAdapter.ViewHolder viewHolder = null;
            if (convertView != null) {
                viewHolder = (RecipientSelectionAdapter.ViewHolder) convertView.getTag();
            } else {
                convertView = getInflater().inflate(R.layout.contact_row, parent, false);
                viewHolder = new RecipientSelectionAdapter.ViewHolder();
                viewHolder.characterAvatarImageView = convertView.findViewById(R.id.character_avatar);
                viewHolder.avatarCharacterTextView = (TextView) convertView.findViewById(R.id.avatar_character);
                viewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.avatar);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.name);
                viewHolder.emailTextView = (TextView) convertView.findViewById(R.id.email);
                // The character avatar and selection indicator are hidden because account rows
                // always show an image avatar.
                viewHolder.characterAvatarImageView.setVisibility(View.GONE);
                viewHolder.avatarImageView.setVisibility(View.VISIBLE);

                viewHolder.coverImageView = (ImageView) convertView.findViewById(R.id.avatar_selected_indicator);
                viewHolder.coverImageView.setVisibility(View.GONE);

                TextUtil.setRobotoLight(viewHolder.nameTextView);
                TextUtil.setRobotoLight(viewHolder.emailTextView);
                TextUtil.setRobotoLight(viewHolder.avatarCharacterTextView);

                convertView.setTag(viewHolder);
            }

            // The item's type picks the row style: a single Account shows its own name, email and
            // avatar, while an Account array shows the combined-inbox title, a name summary and a
            // composite avatar.
            Object data = getItem(position);
            if (data instanceof Account) {
                Account account = (Account) data;
                if (account != null && viewHolder != null) {
                    viewHolder.nameTextView.setText(account.getDisplayName());
                    viewHolder.emailTextView.setText(account.getEmail());
                    Drawable avatar = SolnerioUtil.getActionBarAvatarDrawable(AppWidgetConfigurationActivity.this,
                            new Member(account.getDisplayName(), account.getEmail()));
                    viewHolder.avatarImageView.setImageDrawable(avatar);
                }
            } else if (data instanceof Account[]) {
                viewHolder.nameTextView.setText(AppWidgetConfigurationActivity.this
                        .getString(R.string.account_list_unified_inbox));
                Account[] accounts = (Account[]) data;
                viewHolder.emailTextView.setText(buildAccountLabel(accounts));

                Bitmap avatarBitmap = createAvatarBitmap(AppWidgetConfigurationActivity.this, accounts);
                viewHolder.avatarImageView.setImageBitmap(avatarBitmap);
            }

            return convertView;
        }

        /**
         * Joins up to three display names with a comma then an ampersand, adding an ellipsis when
         * more exist. For names A, B, C, D the result is "A, B & C..."; for A and B it is "A, B".
         */
        private String buildAccountLabel(Account[] accounts) {
            String label = "";
            int count = accounts.length > 3 ? 3 : accounts.length;
            for (int i = 0; i < count; i++) {
                String delimiter = "";
                if (i != 0)
                    delimiter = (2 == i) ? " & " : ", ";
                label += (delimiter + accounts[i].getDisplayName());
            }

            if (accounts.length > 3)
                label += "...";

            return label;
        }

        /**
         * Inflater is fetched lazily on first getView and cached for later rows.
         */
        private LayoutInflater getInflater() {
            if (inflater == null) {
                inflater = (LayoutInflater) AppWidgetConfigurationActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            return inflater;
        }

        /**
         * True only for two or more accounts; this decides whether the combined-inbox row exists.
         */
        private boolean hasMultipleAccounts() {
            return accounts != null && accounts.length > 1;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The account email is used as the key for storing the widget id, so the widget is tied to
        // that account's inbox.
        if (adapter != null) {
            Object data = adapter.getItem(position);
            if (data instanceof Account) {
                Account account = (Account) data;
                AppConfigHelper.addInboxWidgetId(this, account.getEmail(),
                        widgetId);
                configureWidget(false, account.getEmail());
            } else if (data instanceof Account[]) {
                // The combined inbox stores the id without an email and passes null on to
                // configureWidget.
                AppConfigHelper.addUnifiedInboxWidgetId(this, widgetId);
                // unified inbox has no single account email
                configureWidget(true, null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED, so the host does not place the widget.
        finishWithResult();
    }

    protected void finishWithResult() {
        Intent resultValue = new Intent();
        setResult(RESULT_CANCELED, resultValue);
        finish();
    }

    /**
     * max ends up as the account count capped at 3. A single account gets its own avatar sized
     * from action_bar_avatar_width, with the last size argument 64.8% of it (100 px gives 64); two
     * or more go to getAllAccountsAvatar at contact_row_avatar_len.
     */
    public static Bitmap createAvatarBitmap(Context context, Account[] accounts) {
        Bitmap avatarBitmap = null;
        Resources resources = context.getResources();

        List<Member> members = new ArrayList<Member>();
        // at most 3 accounts are used for the avatar
        int max = 3;
        if (accounts.length <= max) {
            max = accounts.length;
        }

        if (1 == max) {
            /**
             * Grab avatar for the only account
             */
            int rowAvatarLen = resources.getDimensionPixelSize(R.dimen.action_bar_avatar_width);

            avatarBitmap = SolnerioUtil.getAvatarBitmap(context, new Member(accounts[0].getDisplayName(), accounts[0].getEmail()), rowAvatarLen, rowAvatarLen, (int) ((double) rowAvatarLen * 0.648), true);
        } else {
            /**
             * Create Avatar for several accounts in a single image
             */
            for (int i = 0; i < max; i++) {
                members.add(new Member(accounts[i].getDisplayName(), accounts[i].getEmail()));
            }

            int rowAvatarLen = resources.getDimensionPixelSize(R.dimen.contact_row_avatar_len);
            avatarBitmap = SolnerioUtil.getAllAccountsAvatar(context, accounts, rowAvatarLen);
        }
        return avatarBitmap;
    }
}

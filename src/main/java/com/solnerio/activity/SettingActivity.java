/*
 * Builds the app's settings screen: the activity sets up an action bar with an up arrow and puts
 * SettingFragment in as its whole content view. The fragment inflates the preference XML, then
 * once its activity exists it adds one entry per account plus an add-account entry and wires the
 * notification, theme and about entries; in developer mode it also adds a development category.
 * The general entries are rewired on every resume. Each change listener stores the new value
 * through AppConfigHelper, and many also send a broadcast or report the change via
 * GATrackerManager. Screens opened for a result (account details, rating) report back through the
 * fragment's onActivityResult, which rebuilds the account list or sends the user to the store or
 * the feedback mail.
 */
package com.solnerio.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.solnerio.SolnerioApplication;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.appwidget.WeMailAppWidgetProvider;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.Account;
import com.solnerio.preference.ThemeSelectionPreference;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.TextUtil;
import com.solnerio.util.UnifiedInboxUtil;
import com.wemail.R;

import java.util.ArrayList;
import com.solnerio.constant.AppConst;

/**
 * Thin host activity: it only styles the action bar, installs SettingFragment and closes on the up
 * arrow; all preference logic lives in the nested fragment.
 */
public class SettingActivity extends BaseActivity {

    public static final String SCREEN_NAME = "SettingActivity";

    /**
     * Stored swipe action ids. loadGeneral parses the swipe list's entry value as an int, treats
     * anything above 1 as "ask every time" (SWIPE_ACTION_ASK) and stores 0 or 1 as the action
     * itself.
     */
    public static final int SWIPE_ACTION_ARCHIVE = 0;
    public static final int SWIPE_ACTION_DELETE = 1;
    public static final int SWIPE_ACTION_ASK = 2;

    /**
     * Keys that must match entries defined in R.xml.preferences; findPreference returns null for a
     * key the XML lacks, and the casts and setTitle calls that follow depend on a real entry.
     */
    public static final String KEY_PREFERENCE_NOTIFICATION_SHORTCUT = "notification_short_cut";
    public static final String KEY_PREFERENCE_SWIPE_ACTION = "swipe_action";
    public static final String KEY_PREFERENCE_ANSWER_SWIPE = "answerd_swipe";
    public static final String KEY_PREFERENCE_GLOBAL_NOTIFICAITON = "global_push_notification";
    public static final String KEY_PREFERENCE_SYNC_INTERVAL = "sync_interval";
    public static final String KEY_PREFERENCE_KEEP_DURATION = "keep_duration";
    public static final String KEY_PREFERENCE_ASK_FOR_SWIPE = "ask_for_swipe";
    public static final String KEY_PREFERENCE_SWIPE_ENABLE = "swipe_enable";
    public static final String KEY_PREFERENCE_THEME = "theme";
    public static final String KEY_PREFERENCE_VIEW_STATS = "view_stats";
    public static final String KEY_PREFERENCE_RATE_APP = "rate_wemail";
    public static final String KEY_PREFERENCE_SEND_FEEDBACK = "send_feedback";
    public static final String KEY_PREFERENCE_APP_VERSION = "wemail_appversion";
    public static final String KEY_PREFERENCE_CAT_ACCOUNT = "cat_account";
    public static final String KEY_PREFERENCE_CAT_ABOUT = "cat_about";
    public static final String KEY_PREFERENCE_CAT_UNIFIED_INBOX = "cat_unified_inbox";
    public static final String KEY_PREF_FILTER_SP_IN_UNIFIED_INBOX = "filter_sp_in_unified_inbox";

    /**
     * Request code for AccountPreferenceActivity; a RESULT_OK reply makes the fragment clear and
     * rebuild its account entries.
     */
    public static final int REQUEST_CODE_DELETE_ACCOUNT = 100;

    /**
     * Request code for the rating flow in StatShareActivity; its RESULT_OK reply picks between the
     * store page and a suggestion mail.
     */
    public static final int REQUEST_CODE_RATE = 101;

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, not just on creation, so each return to the screen is counted.
        GATrackerManager.sendScreen(SCREEN_NAME);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();

        FragmentManager fragmentManager = getFragmentManager();
        // replace keeps exactly one SettingFragment in the content container; newInstance passes
        // no arguments, so everything the fragment shows comes from stored configuration.
        fragmentManager.beginTransaction().replace(android.R.id.content, SettingFragment.newInstance()).commit();

    }

    private void initActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        // A transparent icon leaves the icon slot empty while the up arrow stays;
        // onOptionsItemSelected handles that arrow.
        getSupportActionBar().setIcon(android.R.color.transparent);
        getSupportActionBar().setTitle(getString(R.string.settings));
    }

    /**
     * Preference screen whose setup is split by lifecycle: onCreate inflates the XML,
     * onActivityCreated builds the parts that only change through this screen's own results, and
     * onResume rebuilds the general entries each time the screen returns.
     */
    public static class SettingFragment extends PreferenceFragment {
        /**
         * Category that holds the per-account entries followed by the add-account entry;
         * onActivityResult empties it and loadAccounts refills it.
         */
        PreferenceCategory accountCat;
        /**
         * Accounts read by loadAccounts; showNotificationShortCutDialog loads them itself if they
         * are still null.
         */
        Account[] mAccounts;
        ProgressDialog mProgressDialog;
        PreferenceCategory mUnifiedCat;

        SharedPreferences sharedPref;

        /**
         * Set in loadTheme, so it stays null until onActivityCreated has run; onResume checks for
         * that.
         */
        ThemeSelectionPreference themeSelectionPreference;

        public SettingFragment() {
        }

        public static SettingFragment newInstance() {
            return new SettingFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must run before any findPreference call, since every key looked up later is defined
            // by this XML.
            addPreferencesFromResource(R.xml.preferences);
            accountCat = (PreferenceCategory) findPreference(KEY_PREFERENCE_CAT_ACCOUNT);
            sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The order only matters in that all of these need the inflated XML from onCreate;
            // loadGeneral is left out here because onResume runs it on every return.
            loadAccounts();
            loadGlobalNotification();
            loadTheme();
            loadAbout();
            initDevPreference();
        }

        @Override
        public void onResume() {
            if (themeSelectionPreference != null) {
                // Refreshed before super.onResume so the theme list is current when the screen
                // shows again.
                themeSelectionPreference.refreshThemes();
            }
            super.onResume();
            // Running on every resume reapplies the stored swipe state and reattaches listeners,
            // so a swipe choice stored elsewhere while this screen was hidden shows up here.
            loadGeneral();
        }

        private Spanned getPreferenceSpan(String title) {
            // Wraps text in the Roboto Regular span from TextUtil with an empty second argument;
            // every title and summary passes through here so they share one font.
            return TextUtil.getCustomFontSpanned(title, "", TextUtil.getRobotoRegular());
        }

        private void loadAccounts() {
            // Holds the current list; after an account deletion onActivityResult calls this again,
            // so each call must start from an emptied accountCat or entries would repeat.
            mAccounts = AccountHelper.getAccounts(getActivity());

            for (int i = 0; i < mAccounts.length; i++) {
                final Account account = mAccounts[i];

                Preference newPref = new Preference(getActivity());
                newPref.setTitle(getPreferenceSpan(account.getEmail()));
                // The captured account is final per loop pass, so each entry opens details for its
                // own email rather than the last one in the array.
                newPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        goToAccountPreferenceActivity(account.getEmail());
                        return true;
                    }
                });

                accountCat.addPreference(newPref);
            }

            Preference addNewPref = new Preference(getActivity());
            addNewPref.setTitle(getPreferenceSpan(getString(R.string.add_account_button_text)));
            Intent addAccountIntent = new Intent(getActivity(), NewSplashActivity.class);
            // The false extra tells NewSplashActivity this is an additional account, not the first
            // setup; the entry opens it through setIntent, with no click listener.
            addAccountIntent.putExtra("com.solnerio.extra.bool.initialAccount", false);
            addNewPref.setIntent(addAccountIntent);

            accountCat.addPreference(addNewPref);

            // The unified-inbox filter and the default outgoing account only make sense with at
            // least two accounts; with one they are shown but disabled.
            boolean hasMoreThanOneAccount = mAccounts.length > 1;

            final CheckBoxPreference filterSpPref = (CheckBoxPreference) findPreference(KEY_PREF_FILTER_SP_IN_UNIFIED_INBOX);
            filterSpPref.setTitle(getPreferenceSpan(filterSpPref.getTitle().toString()));
            filterSpPref.setSummary(getPreferenceSpan(filterSpPref.getSummary().toString()));

            final ListPreference pfDefaultOutgoingAccount = (ListPreference) findPreference("default_outgoing_account");
            pfDefaultOutgoingAccount.setTitle(getPreferenceSpan(pfDefaultOutgoingAccount.getTitle().toString()));
            if (hasMoreThanOneAccount) {

                // Even with several accounts the filter is only offered when
                // UnifiedInboxUtil.allowSPFilter accepts the set; otherwise it stays disabled.
                if (UnifiedInboxUtil.allowSPFilter(mAccounts)) {
                    filterSpPref.setChecked(AppConfigHelper.isFilterUnifiedSP(getActivity()));
                    filterSpPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Boolean flag = (Boolean) newValue;
                            // Records that the user has answered the filter question before
                            // storing the choice, then broadcasts a general-settings change so
                            // listeners can reload.
                            AppConfigHelper.setFilterInUnifiedSPAnswered(getActivity(), true);
                            AppConfigHelper.setFilterInUnifiedSP(getActivity(), flag);
                            Intent intent = new Intent("com.wemail.on_general_settings_changed");
                            getActivity().sendBroadcast(intent);
                            return true;
                        }
                    });

                    filterSpPref.setEnabled(true);
                } else {
                    filterSpPref.setEnabled(false);
                }

                // Emails serve as both labels and values, so the value ListPreference stores and
                // hands to the change listener is the email itself.
                CharSequence entries[] = new CharSequence[mAccounts.length];
                int index = 0;
                for (Account account : mAccounts) {
                    entries[index] = account.getEmail();
                    index++;
                }

                pfDefaultOutgoingAccount.setEntries(entries);
                pfDefaultOutgoingAccount.setEntryValues(entries);
                String defaultOutgoingAccount = AppConfigHelper.getDefaultSendAccount(getActivity());
                // Example: accounts a@x and b@x with a stored default of b@x show b@x as summary;
                // with no stored default the branch below stores a@x, the first entry, and selects
                // it.
                if (!TextUtils.isEmpty(defaultOutgoingAccount)) {
                    pfDefaultOutgoingAccount.setDefaultValue(defaultOutgoingAccount);
                    pfDefaultOutgoingAccount.setSummary(getPreferenceSpan(defaultOutgoingAccount));
                } else {
                    // Storing the fallback here means a default send account always exists once
                    // this screen has been shown with two or more accounts.
                    AppConfigHelper.setDefaultSendAccount(getActivity(), entries[0].toString());
                    pfDefaultOutgoingAccount.setValue(entries[0].toString());
                    pfDefaultOutgoingAccount.setDefaultValue(entries[0].toString());
                    pfDefaultOutgoingAccount.setSummary(getPreferenceSpan(entries[0].toString()));
                }

                // Keeps AppConfigHelper and the summary in step with the list; returning true lets
                // ListPreference persist the new email too.
                pfDefaultOutgoingAccount.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newDefaultOutgoingAccount = (String) newValue;
                        AppConfigHelper.setDefaultSendAccount(getActivity(), newDefaultOutgoingAccount);
                        pfDefaultOutgoingAccount.setSummary(getPreferenceSpan(newDefaultOutgoingAccount));
                        return true;
                    }
                });

                pfDefaultOutgoingAccount.setEnabled(true);

            } else {
                //disable it if there is only one account
                filterSpPref.setEnabled(false);
                // Single-account branch: only a summary is set and the entry is disabled, so no
                // change listener is needed.
                pfDefaultOutgoingAccount.setSummary(getPreferenceSpan(mAccounts[0].toString()));
                pfDefaultOutgoingAccount.setEnabled(false);
            }

        }

        private void showNotificationShortCutDialog() {
            // Guards calls made before loadAccounts has run.
            if (mAccounts == null) {
                mAccounts = AccountHelper.getAccounts(getActivity());
            }
            // accountList keeps mAccounts' order, so the dialog's row index which maps straight
            // back to the matching email.
            final ArrayList<String> accountList = new ArrayList<String>(mAccounts.length);
            for (int i = 0; i < mAccounts.length; i++) {
                accountList.add(mAccounts[i].getEmail());
            }
            ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, accountList);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.choose_account);
            builder.setAdapter(accountAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goToAccountPreferenceActivity(accountList.get(which));
                }
            });
            // A null listener just dismisses the dialog.
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }

        private void loadKeepDuration() {
            ListPreference listPref = (ListPreference) findPreference(KEY_PREFERENCE_KEEP_DURATION);
            listPref.setSummary(listPref.getEntry());
            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference listPref = ((ListPreference) preference);
                    listPref.setValue(newValue.toString());
                    listPref.setSummary(listPref.getEntry());
                    AppConfigHelper.setSyncKeepDuration(getActivity(), Integer.valueOf(listPref.getValue()));

                    GATrackerManager.sendPrefChangeEvent(getActivity(), KEY_PREFERENCE_KEEP_DURATION, null, Integer.parseInt(newValue.toString()));
                    return true;
                }
            });
        }

        /**
         * Sets the theme entry's title and summary and attaches a listener that stores a newly
         * picked theme, updates the widget and closes the settings screen.
         */
        private void loadTheme() {
            themeSelectionPreference = (ThemeSelectionPreference) findPreference(KEY_PREFERENCE_THEME);
            themeSelectionPreference.setTitle(getPreferenceSpan(themeSelectionPreference.getTitle().toString()));
            Theme theme = ThemeManager.getThemeById(AppConfigHelper.getTheme(getActivity()));
            if (theme != null) {
                // The summary names the accent color of the stored theme; if ThemeManager has no
                // theme for the stored id the summary is left as the XML gave it.
                themeSelectionPreference.setSummary(getPreferenceSpan(getString(theme.getAccentColorRes())));
            }
            themeSelectionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue arrives as a string and is parsed to an int, then used as an index
                    // into getInstalledThemes; what gets stored is getThemeId of the theme at that
                    // index, not the parsed number itself.
                    int themeId = Integer.parseInt(newValue.toString());
                    Theme installedThemes[] = ThemeManager.getInstalledThemes();

                    preference.setSummary(getPreferenceSpan(getString(installedThemes[themeId].getAccentColorRes())));
                    AppConfigHelper.setTheme(getActivity(), installedThemes[themeId].getThemeId());
                    // The home screen widget is told to restyle itself right away, before the
                    // settings screen closes.
                    updateWidget(getActivity());

                    GATrackerManager.sendPrefChangeEvent(getActivity(), KEY_PREFERENCE_THEME, null, themeId);

                    // After a theme change the settings screen finishes; the isAdded and null
                    // checks skip this if the fragment has already left its activity.
                    if (isAdded() && getActivity() != null) {
                        getActivity().finish();
                    }

                    return true;
                }
            });
        }

        private void updateWidget(Context context) {
            // Explicit broadcast aimed only at WeMailAppWidgetProvider, with an action string the
            // provider must recognise.
            Intent intent = new Intent(context, WeMailAppWidgetProvider.class);
            intent.setAction("com.solnerio.appwidget.CHANGE_THEME_ACTION");
            context.sendBroadcast(intent);
        }

        /**
         * Links the global notification checkbox and the sync interval list: while global
         * notification is on, the interval list is disabled.
         */
        private void loadGlobalNotification() {

            final CheckBoxPreference globalNotificationPref = (CheckBoxPreference) findPreference(KEY_PREFERENCE_GLOBAL_NOTIFICAITON);
            final ListPreference syncPref = (ListPreference) findPreference(KEY_PREFERENCE_SYNC_INTERVAL);
            globalNotificationPref.setTitle(getPreferenceSpan(globalNotificationPref.getTitle().toString()));

            globalNotificationPref.setChecked(AppConfigHelper.enableGlobalNotification(getActivity()));
            globalNotificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Example: checking the box stores true, disables the interval list, stores
                    // the fixed interval 900000 and broadcasts the interval change; unchecking
                    // only stores false and re-enables the list, leaving the stored interval as it
                    // was.
                    boolean enable = (Boolean) newValue;
                    AppConfigHelper.setEnableGlobalNotification(getActivity(), enable);
                    syncPref.setEnabled(!enable);
                    if (enable) {
                        AppConfigHelper.setSyncInterval(getActivity(), AppConst.DEFAULT_SYNC_INTERVAL);
                        Intent intent = new Intent("com.wemail.on_sync_interval_changed");
                        getActivity().sendBroadcast(intent);
                    }

                    return true;
                }
            });
            syncPref.setTitle(getPreferenceSpan(syncPref.getTitle().toString()));
            // getEntry is the label for the list's current value; the toString call requires the
            // list to have a value that matches one of its entries.
            syncPref.setSummary(getPreferenceSpan(syncPref.getEntry().toString()));
            syncPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The change broadcast goes out first; the new value is then applied with
                    // setValue so getEntry returns the new label before the summary and stored
                    // interval are updated.
                    Intent intent = new Intent("com.wemail.on_sync_interval_changed");
                    getActivity().sendBroadcast(intent);
                    ListPreference listPref = ((ListPreference) preference);
                    listPref.setValue(newValue.toString());
                    listPref.setSummary(getPreferenceSpan(listPref.getEntry().toString()));
                    AppConfigHelper.setSyncInterval(getActivity(), Integer.valueOf(listPref.getValue()));

                    GATrackerManager.sendPrefChangeEvent(getActivity(), KEY_PREFERENCE_SYNC_INTERVAL, null, Integer.parseInt(newValue.toString()));
                    return true;
                }
            });
            // Initial enabled state mirrors the checkbox, the same rule the checkbox listener
            // applies on change.
            syncPref.setEnabled(!globalNotificationPref.isChecked());
        }

        /**
         * Rebuilt on every resume: the swipe action list is shown only when
         * AccountHelper.hasGmailAccount is true, and the swipe toggle and notification shortcut
         * are always wired.
         */
        private void loadGeneral() {
            final ListPreference swipeAction = (ListPreference) findPreference(KEY_PREFERENCE_SWIPE_ACTION);
            if (AccountHelper.hasGmailAccount(getActivity())) {
                swipeAction.setTitle(getPreferenceSpan(swipeAction.getTitle().toString()));
                swipeAction.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        ListPreference swipeAction = ((ListPreference) preference);
                        swipeAction.setValue(newValue.toString());
                        preference.setSummary(getPreferenceSpan(swipeAction.getEntry().toString()));
                        // Example: choosing value "2" sets ask-for-swipe and leaves the stored
                        // action untouched; choosing "1" clears ask-for-swipe and stores 1
                        // (SWIPE_ACTION_DELETE).
                        int swipeActionResId = Integer.parseInt((String) newValue);
                        if (swipeActionResId > 1) {
                            // if user select ask every time, no need to save the action id.
                            AppConfigHelper.setAskForSwipeAction(getActivity().getApplicationContext(), true);
                        } else {
                            AppConfigHelper.setAskForSwipeAction(getActivity().getApplicationContext(), false);
                            AppConfigHelper.setSwipeAction(getActivity(), swipeActionResId);
                        }
                        // Any explicit choice marks the swipe question as answered, whichever
                        // branch ran.
                        AppConfigHelper.setAnsweredSwipeAction(getActivity(), true);
                        GATrackerManager.sendPrefChangeEvent(getActivity(), KEY_PREFERENCE_SWIPE_ACTION, null, Integer.parseInt(newValue.toString()));
                        return true;
                    }
                });
                // Shows the stored state: the ask flag wins over the stored action, so a stored
                // action of 0 still shows "ask" while the flag is set.
                if (AppConfigHelper.shouldAskForSwipeAction(getActivity())) {
                    swipeAction.setValue(String.valueOf(SWIPE_ACTION_ASK));
                } else {
                    swipeAction.setValue(String.valueOf(AppConfigHelper.getSwipeAction(getActivity())));
                }
                swipeAction.setSummary(getPreferenceSpan(swipeAction.getEntry().toString()));
            } else {
                PreferenceCategory generalCat = (PreferenceCategory) findPreference("cat_general");
                if (swipeAction != null) {
                    // Once removed, later resumes get null from findPreference, which is why this
                    // call and the swipe toggle code below check swipeAction for null.
                    generalCat.removePreference(swipeAction);
                }
            }
            final CheckBoxPreference swipeEnable = (CheckBoxPreference) findPreference(KEY_PREFERENCE_SWIPE_ENABLE);
            swipeEnable.setTitle(getPreferenceSpan(swipeEnable.getTitle().toString()));
            swipeEnable.setSummary(getPreferenceSpan(swipeEnable.getSummary().toString()));
            swipeEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The list of actions is only enabled while swiping itself is enabled.
                    Boolean isSwipeEnable = (Boolean) newValue;
                    if (swipeAction != null) {
                        swipeAction.setEnabled(isSwipeEnable);
                    }
                    //when user changed the swipe enable option, then it's consider user answered.
                    AppConfigHelper.setAnsweredSwipeAction(getActivity(), true);
                    AppConfigHelper.setSwipeEnable(getActivity(), isSwipeEnable);
                    // The boolean is reported as 1 or 0 because sendPrefChangeEvent takes an
                    // integer value.
                    GATrackerManager.sendPrefChangeEvent(getActivity(), KEY_PREFERENCE_SWIPE_ENABLE, null, isSwipeEnable ? 1 : 0);
                    return true;
                }
            });
            if (swipeAction != null) {
                // Initial enabled state of the action list follows the stored checkbox state, as
                // the listener does on change.
                swipeAction.setEnabled(swipeEnable.isChecked());
            }

            Preference notificationShortCut = findPreference(KEY_PREFERENCE_NOTIFICATION_SHORTCUT);
            notificationShortCut.setTitle(getPreferenceSpan(notificationShortCut.getTitle().toString()));
            notificationShortCut.setSummary(getPreferenceSpan(notificationShortCut.getSummary().toString()));
            notificationShortCut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showNotificationShortCutDialog();
                    // Returning false tells the framework the click was not consumed, so any
                    // default handling for this entry still runs after the dialog is shown.
                    return false;
                }
            });
        }

        /**
         * Wires the stats, rate and feedback entries, each reporting its click, and builds a grey
         * version title from the app name and package version.
         */
        private void loadAbout() {
            Preference viewStats = findPreference(KEY_PREFERENCE_VIEW_STATS);
            viewStats.setTitle(getPreferenceSpan(viewStats.getTitle().toString()));
            viewStats.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    goToShareActivity();
                    GATrackerManager.sendPrefChangeEvent(getActivity(), KEY_PREFERENCE_VIEW_STATS, null, 1);
                    return true;
                }
            });

            Preference rateApp = findPreference(KEY_PREFERENCE_RATE_APP);
            rateApp.setTitle(getPreferenceSpan(rateApp.getTitle().toString()));
            rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    goToRateActivity();
                    GATrackerManager.sendPrefChangeEvent(getActivity(), KEY_PREFERENCE_RATE_APP, null, 1);
                    return true;
                }
            });

            Preference sendFeedback = findPreference(KEY_PREFERENCE_SEND_FEEDBACK);
            sendFeedback.setTitle(getPreferenceSpan(sendFeedback.getTitle().toString()));
            sendFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    sendFeedback(false);
                    GATrackerManager.sendPrefChangeEvent(getActivity(), KEY_PREFERENCE_SEND_FEEDBACK, null, 1);
                    return true;
                }
            });
            Preference versionPref = findPreference(KEY_PREFERENCE_APP_VERSION);
            String stat = getString(R.string.app_name) + " " + SolnerioApplication.getInstance().getPackageVersionName();
            // The cast requires TextUtil.getCustomFontSpanned to return a SpannableString so a
            // color span can be added on top of the font span.
            SpannableString spanString = (SpannableString) TextUtil.getCustomFontSpanned(stat.toString(), "", TextUtil.getRobotoRegular());
            // Graying the whole length, with no flags, styles the version text as read-only
            // information.
            spanString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, spanString.length(), 0);
            versionPref.setTitle(spanString);
            if (SolnerioApplication.DEVELOPER_MODE) {
                // In developer mode the version entry also gets a grey summary naming the dev
                // channel.
                String channel = getString(R.string.dev_channel).toString();
                SpannableString stringSummary = (SpannableString) TextUtil.getCustomFontSpanned(channel, "", TextUtil.getRobotoRegular());
                stringSummary.setSpan(new ForegroundColorSpan(Color.GRAY), 0, stringSummary.length(), 0);
                versionPref.setSummary(stringSummary);
            }
        }

        private void goToAccountPreferenceActivity(String email) {
            Intent intent = new Intent(getActivity(), AccountPreferenceActivity.class);
            intent.putExtra("com.solnerio.extra.string.accountEmail", email);
            // Started from the fragment so the reply comes to the fragment's onActivityResult
            // under REQUEST_CODE_DELETE_ACCOUNT.
            startActivityForResult(intent, REQUEST_CODE_DELETE_ACCOUNT);
        }

        public void rateWeMail() {
            // Opens this app's store listing through the market scheme, built from the package
            // name at run time.
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            DebugLogger.e("navigating to " + uri.toString());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                // When no app handles the market scheme, the same listing is opened as a web page
                // in a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
            }
        }

        public void goToRateActivity() {
            // Marks the rating prompt as shown before opening the rating screen, so it counts even
            // if the user backs out.
            AppConfigHelper.setRateWeMailPrompted(getActivity(), true);
            Intent intent = new Intent(getActivity(), StatShareActivity.class);
            // Same screen as goToShareActivity but with share false; isFromSetting tells
            // StatShareActivity it was opened from here.
            intent.putExtra("com.solnerio.extra.boolean.share", false);
            intent.putExtra("com.solnerio.extra.boolean.isFromSetting", true);
            startActivityForResult(intent, REQUEST_CODE_RATE);
        }

        public void goToShareActivity() {
            // Opened without a request code because its result is not used.
            Intent intent = new Intent(getActivity(), StatShareActivity.class);
            intent.putExtra("com.solnerio.extra.boolean.share", true);
            intent.putExtra("com.solnerio.extra.boolean.isFromSetting", true);
            startActivity(intent);
        }

        public void sendFeedback(boolean isGiveSuggestion) {
            // The mail intent targets DrawerFragmentActivity explicitly, so the app's own composer
            // handles it rather than a chooser; CLEAR_TOP brings an existing instance forward.
            Intent intent = new Intent(getActivity(), DrawerFragmentActivity.class);
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email)});
            // A suggestion uses a fixed subject; plain feedback formats the app name and package
            // version into the feedback subject string.
            if (isGiveSuggestion) {
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.suggest_sth));
            } else {
                intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.feedback_subject), getString(R.string.app_name) + " " + SolnerioApplication.getInstance().getPackageVersionName()));
            }
            startActivity(intent);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_CODE_DELETE_ACCOUNT && resultCode == RESULT_OK) {
                // Clearing first is required because loadAccounts appends every entry again,
                // including the add-account one.
                accountCat.removeAll();
                loadAccounts();
                // Tells whoever opened SettingActivity that the account set changed while it was
                // open.
                getActivity().setResult(RESULT_OK);
            }
            if (requestCode == REQUEST_CODE_RATE && resultCode == RESULT_OK) {
                // A fullMark reply sends the user to the store; any other OK reply opens a mail
                // with the suggestion subject.
                if (data.getBooleanExtra("com.solnerio.extra.boolean.fullMark", false)) {
                    rateWeMail();
                } else {
                    sendFeedback(true);
                }
            }
        }

        /**
         * Only in developer mode: appends a development category with shortcuts to the stats share
         * screen and the tutorial.
         */
        private void initDevPreference() {
            if (SolnerioApplication.DEVELOPER_MODE) {
                Preference testShare = new Preference(getActivity());
                testShare.setTitle(getString(R.string.stats_share));
                testShare.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        goToShareActivity();
                        return true;
                    }
                });
                Preference testTutorial = new Preference(getActivity());
                testTutorial.setTitle(getString(R.string.tutorial));
                testTutorial.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), TutorialActivity.class);
                        intent.putExtra("com.solnerio.extra.bool.isFromHelp", true);
                        startActivity(intent);
                        return true;
                    }
                });
                PreferenceCategory category = new PreferenceCategory(getActivity());
                category.setTitle(getString(R.string.cat_development));
                // The category is attached to the screen before its children are added, so it
                // already belongs to the preference hierarchy when they join it.
                getPreferenceScreen().addPreference(category);
                category.addPreference(testShare);
                category.addPreference(testTutorial);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow turned on in initActionBar just closes this screen instead of
            // navigating to a parent.
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}

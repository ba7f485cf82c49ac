/*
 * Tests for the general settings screen and for one account's own settings. They are driven the
 * way a user would, through preference rows and their dialogs, and checked through
 * AppConfigHelper, AccountHelper and the shadows of system services. The long first test has to
 * run in order, because later steps depend on earlier ones. Global notification is turned off
 * early, which is what leaves the account's new_messages switch disabled later. The second account
 * is chosen as default sender, which is what makes compose append its signature. The static
 * helpers find and tap preferences and views; choose, click and find are also used by other test
 * classes.
 */
package com.solnerio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.preference.PreferenceFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.SolnerioApplication;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.Account;
import com.solnerio.service.MailService;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.AccountIndicatorUtil;
import com.wemail.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Settings from the drawer and an account's own settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Started by each test, or by openAccount; tearDown stops it when set.
     */
    private MailTestServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void settingsFromTheDrawerAreStoredAndTakeEffect() {
        server = new MailTestServer().start();
        Account alice = server.account("alice@localhost");
        // Two accounts are saved so the default outgoing account list has a real choice.
        AccountHelper.save(context, alice);
        AccountHelper.save(context, server.account("bob@localhost"));
        SolnerioApplication.getInstance().setActiveAccount(alice);
        Activity home = AppStart.launch();
        Robolectric.buildService(MailService.class).create();

        home.findViewById(R.id.btn_settings).performClick();
        Activity settings = AppStart.follow(next());
        PreferenceFragment general = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        // sync interval: global notification off frees the list; "Every hour" re-arms the alarm
        click(general, general.findPreference("global_push_notification"));
        choose(general, "sync_interval", "Every hour");
        ShadowLooper.idleMainLooper();
        // 3,600,000 ms is one hour, the value behind "Every hour".
        assertEquals(3600000, AppConfigHelper.getSyncInterval(context));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The repeating alarm now carries the new interval, so the change reached AlarmManager and
        // not only the stored preference.
        assertEquals(3600000, shadowOf(alarms).peekNextScheduledAlarm().interval);

        // default sending account among the two
        choose(general, "default_outgoing_account", "bob@localhost");
        assertEquals("bob@localhost", AppConfigHelper.getDefaultSendAccount(context));

        // an account's own settings
        click(general, titled(general, "bob@localhost"));
        Activity accountScreen = AppStart.follow(next());
        assertEquals(AccountPreferenceActivity.class, accountScreen.getClass());
        // The account fragment sits in R.id.content, unlike the general one in
        // android.R.id.content.
        PreferenceFragment account = (PreferenceFragment) accountScreen.getFragmentManager().findFragmentById(R.id.content);

        // signature with a bold word and a link; the link dialog keeps OK off for a bare "http://"
        click(account, account.findPreference("signature"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText signature = (EditText) dialog.findViewById(R.id.edit_text_signature);
        signature.setText("Bob from the lab");
        // In "Bob from the lab", characters 0 to 2 are the first word, and 13 to 15 (selection
        // 13–16) are "lab", which becomes the link text.
        signature.setSelection(0, 3);
        dialog.findViewById(R.id.button_bold).performClick();
        signature.setSelection(13, 16);
        dialog.findViewById(R.id.button_link).performClick();
        // The link dialog is shown through a posted step, so the looper runs before the dialog is
        // fetched.
        ShadowLooper.idleMainLooper();
        // The link dialog is the support-library AlertDialog, which ok() could not cast, so its
        // button is clicked directly.
        android.support.v7.app.AlertDialog link = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText address = (EditText) link.findViewById(R.id.address_input);
        address.setText("http://");
        assertFalse(link.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        address.setText("https://lab.example");
        link.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK on the signature dialog stores the formatted text as HTML, checked just below.
        ok(dialog);
        String stored = AppConfigHelper.getSignature(context, "bob@localhost");
        assertTrue(stored, stored.contains("<b>Bob</b>") && stored.contains("href=\"https://lab.example\">lab</a>"));

        // the next mail, from the default sending account, ends with it
        Activity compose = AppStart.follow(new Intent(context, DrawerFragmentActivity.class).setAction(Intent.ACTION_SEND).setType("message/rfc822"));
        String content = ((EditText) compose.findViewById(R.id.compose_layout).findViewById(R.id.content)).getText().toString();
        assertTrue(content, content.endsWith("Bob from the lab"));

        // aliases: a malformed one is refused, a good one is kept
        click(account, account.findPreference("alias"));
        dialog = ShadowDialog.getLatestDialog();
        // The alias dialog's first EditText in the view tree.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("bob-at-home");
        ok(dialog);
        // A refused alias leaves this toast and stores nothing, which the single-element set
        // checked below confirms.
        assertEquals(context.getString(R.string.invalid_email_address), ShadowToast.getTextOfLatestToast());
        click(account, account.findPreference("alias"));
        dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("bob@home.example");
        ok(dialog);
        assertEquals(java.util.Collections.singleton("bob@home.example"), AppConfigHelper.getAlias(context, "bob@localhost"));

        // account colour
        click(account, account.findPreference("color"));
        // Grid position 2 maps to AccountIndicatorUtil.COLORS[2].
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class).performItemClick(null, 2, 0);
        assertEquals(AccountIndicatorUtil.COLORS[2], AccountHelper.getAccount(context, "bob@localhost").getColor());

        // with the global notification off the account's own notification switches are off too
        assertFalse(account.findPreference("new_messages").isEnabled());

        // copy sent for this custom IMAP account
        boolean copySent = AppConfigHelper.getCustomImapCopySent(context, "bob@localhost");
        click(account, account.findPreference("copy_sent"));
        assertEquals(!copySent, AppConfigHelper.getCustomImapCopySent(context, "bob@localhost"));

        // incoming server with a wrong port: stored, and the connection test says it fails
        click(account, account.findPreference("custom_incoming"));
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.imap_port)).setText("1");
        ok(dialog);
        // The connection test runs off the main thread, so waitFor polls for its toast.
        waitFor(context.getString(R.string.test_connection_fail_imap));
        assertEquals(1, AccountHelper.getAccount(context, "bob@localhost").getIncomingServer().getPort());

        // theme: a locked one only offers the unlock, an open one is stored, the widget redraws and settings close
        int theme = AppConfigHelper.getTheme(context);
        click(general, general.findPreference("theme"));
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.theme_container);
        // Finds the grid position of the first locked theme; the list must hold at least one.
        int locked = 0;
        while (!ThemeManager.isThemeLocked(ThemeManager.getThemes()[locked])) {
            locked++;
        }
        grid.performItemClick(null, locked, 0);
        assertEquals(context.getString(R.string.unlock_theme_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Tapping a locked theme stored nothing.
        assertEquals(theme, AppConfigHelper.getTheme(context));
        grid.performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(ThemeManager.getThemes()[1].getThemeId(), AppConfigHelper.getTheme(context));
        assertEquals("com.solnerio.appwidget.CHANGE_THEME_ACTION",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1).getAction());
        assertTrue(settings.isFinishing());
    }

    /**
     * Starts the server, saves and activates a single account, opens its settings screen directly
     * by intent and returns its fragment; setting server here lets tearDown stop it.
     */
    private PreferenceFragment openAccount(String email) {
        server = new MailTestServer().start();
        Account account = server.account(email);
        AccountHelper.save(context, account);
        SolnerioApplication.getInstance().setActiveAccount(account);
        Intent intent = new Intent(context, AccountPreferenceActivity.class).putExtra(AccountPreferenceActivity.EXTRA_ACCOUNT_EMAIL, email);
        return (PreferenceFragment) AppStart.follow(intent).getFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void newMailNotificationsAndTheirRingtonePerAccount() {
        PreferenceFragment account = openAccount("alice@localhost");
        Preference ringtone = account.findPreference("ringtone_alice@localhost");
        click(account, ringtone);
        Activity screen = account.getActivity();
        // Peeking leaves the request queued; receiveResult then delivers the picked URI as if the
        // picker had returned OK.
        Intent picker = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
        assertEquals("content://media/internal/audio/media/7", AppConfigHelper.getRingtone(context, "alice@localhost"));

        click(account, account.findPreference("new_messages"));
        assertFalse(AppConfigHelper.enableNotification(context, "alice@localhost"));
        // Turning new-mail notifications off also disables the ringtone row.
        assertFalse(ringtone.isEnabled());
    }

    @Test
    public void removingTheLastAccountLeadsBackToTheSplash() {
        PreferenceFragment account = openAccount("alice@localhost");
        Activity accountScreen = account.getActivity();

        click(account, account.findPreference("remove_account"));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // Removal finishes in the background, so the loop idles the looper and yields to other
        // threads for up to 60 seconds.
        long deadline = System.currentTimeMillis() + 60000;
        while (!accountScreen.isFinishing() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        assertEquals(0, AccountHelper.getAccounts(context).length);
        // Removing the last account leaves no account and sends the app back to the splash.
        assertEquals(NewSplashActivity.class.getName(), next().getComponent().getClassName());
    }

    /**
     * Depth-first search that returns the view itself or the first descendant of the given type,
     * or null when none matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void ok(Dialog dialog) {
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls for up to 60 seconds, then asserts, so a timeout fails showing the expected and the
     * latest toast.
     */
    private static void waitFor(String toast) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!toast.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Pops the queue, so each call consumes one started-activity intent.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Searches only the rows the screen's root adapter currently lists and matches on title text;
     * it fails when none matches.
     */
    private static Preference titled(PreferenceFragment fragment, String title) {
        ListAdapter items = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) instanceof Preference && title.equals(String.valueOf(((Preference) items.getItem(i)).getTitle()))) {
                return (Preference) items.getItem(i);
            }
        }
        throw new AssertionError("no preference " + title);
    }

    /** Opens a list preference and picks the entry. */
    static void choose(PreferenceFragment fragment, String key, String entry) {
        ListPreference list = (ListPreference) fragment.findPreference(key);
        click(fragment, list);
        // Maps the entry's display text to its position in the dialog's list and clicks that item.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(java.util.Arrays.asList(list.getEntries()).indexOf(entry));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the preference's row in the screen's list. */
    static void click(PreferenceFragment fragment, Preference preference) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter items = screen.getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("not on screen: " + preference.getKey());
    }
}

/*
 * Tests the settings screen's stats page and rating page under Robolectric. Each test signs an
 * account in against a local mail test server and opens settings from the home screen. `store`
 * writes message and group rows straight into the database so the stats page has counts to show.
 * `next` takes the intents the app started, one per call in the order they are recorded, and each
 * check reads the screen or intent that the previous step produced.
 */
package com.solnerio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceFragment;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.database.DatabaseHelper;
import com.solnerio.fragment.InboxTest;
import com.solnerio.helper.AppConfigHelper;
import com.wemail.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The stats the database counts, shared; and the rating. */
@RunWith(RobolectricTestRunner.class)
public class StatShareTest {

    /**
     * Set only by `openSettings`, so it stays null in a test that fails before that point;
     * `tearDown` checks for that.
     */
    private MailTestServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The server has to be started before `InboxTest.signedIn` uses it, and settings is reached by
     * clicking the home screen's button and following the intent that click started.
     */
    private PreferenceFragment openSettings() {
        server = new MailTestServer().start();
        InboxTest.signedIn(server);
        Activity home = AppStart.launch();
        home.findViewById(R.id.btn_settings).performClick();
        Activity settings = AppStart.follow(next());
        // The preference fragment is looked up under `android.R.id.content`, the id of the
        // settings activity's root content view.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Stores the given count of cards (groups) and of mails for the account. */
    private void store(String account, int groups, int mails) {
        // For i from 0 to mails - 1, inserts one message row with `mail_uid` i, and one group row
        // of type 0 for each of the first `groups` values of i. For example,
        // `store("alice@localhost", 10, 40)` adds 40 message rows (uids 0 to 39) and 10 group
        // rows. A `groups` value above `mails` is capped at `mails`.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        for (int i = 0; i < mails; i++) {
            ContentValues row = new ContentValues();
            row.put("account", account);
            row.put("mail_uid", i);
            db.insert("table_message", null, row);
            if (i < groups) {
                // A fresh `ContentValues` keeps `mail_uid` out of the group row.
                row = new ContentValues();
                row.put("account", account);
                row.put("type", 0);
                db.insert("table_group", null, row);
            }
        }
    }

    @Test
    public void theStatsShowAndEachShareButtonSendsTheLink() {
        PreferenceFragment settings = openSettings();
        store("alice@localhost", 10, 40); // 75 % saved, (40 - 10) / 4 = 7 scrolls, 7 / 12 rounds to 1 minute
        store("bob@localhost", 2, 4);     // 50 %: the higher share counts
        // The stats were stored after settings opened but before this click, so the stats screen
        // reads them when it starts.
        SettingsTest.click(settings, settings.findPreference("view_stats"));
        Activity stats = AppStart.follow(next());
        assertEquals(StatShareActivity.class, stats.getClass());
        TextView percent = (TextView) stats.findViewById(R.id.stat_result_number);
        // The percentage may be set only after queued work has run. The loop idles the main looper
        // and yields the thread until the text reads "75%" or 60 seconds pass, and the assert
        // after it reports a timeout.
        long deadline = System.currentTimeMillis() + 60000;
        while (!"75%".equals(percent.getText().toString()) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        assertEquals("75%", percent.getText().toString());
        // One more idle runs whatever is still queued before the scroll and minute texts are read.
        ShadowLooper.idleMainLooper();
        // The trailing space makes the count match exactly, so "70 ..." would not pass as "7".
        assertTrue(((TextView) stats.findViewById(R.id.stat_scrolls_saved)).getText().toString().startsWith("7 "));
        assertTrue(((TextView) stats.findViewById(R.id.stat_minute_saved)).getText().toString().startsWith("1 "));

        stats.findViewById(R.id.btn_stat_share_to_twitter).performClick();
        Intent tweet = next();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        // The shared text carries both the percentage and the share link path.
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).contains("75"));
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).contains("/socialshare/shareme.php?id="));
        stats.findViewById(R.id.btn_stat_share_to_email).performClick();
        Intent mail = next();
        // Sharing by email opens the app's own drawer activity, and its subject must match the one
        // in the tweet.
        assertEquals(DrawerFragmentActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals(tweet.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // After a share, the config flag that records the stats as shared is set.
        assertTrue(AppConfigHelper.getStatsShared(context));
    }

    @Test
    public void fiveStarsOpenTheStoreAndFewerAFeedbackMail() {
        PreferenceFragment settings = openSettings();
        SettingsTest.click(settings, settings.findPreference("rate_wemail"));
        Activity rate = AppStart.follow(next());
        ((RatingBar) rate.findViewById(R.id.ratingbar)).setRating(5);
        assertTrue(rate.isFinishing());
        assertEquals("market://details?id=" + context.getPackageName(), next().getData().toString());

        // The rating screen is opened a second time through the same preference, this time with a
        // lower rating.
        SettingsTest.click(settings, settings.findPreference("rate_wemail"));
        rate = AppStart.follow(next());
        ((RatingBar) rate.findViewById(R.id.ratingbar)).setRating(3);
        Intent feedback = next();
        assertEquals(DrawerFragmentActivity.class.getName(), feedback.getComponent().getClassName());
        // The feedback mail's first recipient and its subject both come from string resources.
        assertEquals(context.getString(R.string.feedback_email), feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(context.getString(R.string.suggest_sth), feedback.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Consumes the oldest intent recorded by the application's shadow; Robolectric returns null
     * when none is left.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

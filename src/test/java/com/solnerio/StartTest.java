/*
 * Robolectric tests that start the app through its launcher path and check which screen it
 * reaches, with and without a stored account. Each test launches through AppStart, prints the
 * screen's text for reading in the test output, and asserts on the activity class. The account
 * test first starts a local mail server and signs in against it. tearDown then removes the stored
 * account and stops the server.
 */
package com.solnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.activity.NewSplashActivity;
import com.solnerio.activity.SelectProviderActivity;
import com.solnerio.fragment.InboxTest;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The app's start (`mvn -B test -Dtest=StartTest` prints what each screen shows). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Set only by the test that signs in; it stays null otherwise, so tearDown skips the cleanup.
     */
    private MailTestServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // Removes the account the sign-in stored, so it does not stay registered once the
            // server behind it is gone.
            AccountHelper.removeAccountFromAccountManager(RuntimeEnvironment.getApplication(), "alice@localhost", null);
            server.stop();
        }
    }

    @Test
    public void withoutAnAccountTheSplashLeadsToTheProviderChoice() {
        Activity screen = AppStart.launch();
        String text = AppStart.screenText(screen);
        System.out.println("--- start without an account: " + screen.getClass().getSimpleName() + "\n" + text);
        assertEquals(SelectProviderActivity.class, screen.getClass());
    }

    @Test
    public void backOnTheSplashLeavesTheAppWithoutTheProviderChoice() {
        // The splash is built directly, not through AppStart.launch, so back can be pressed before
        // it moves on.
        Activity splash = Robolectric.buildActivity(NewSplashActivity.class).setup().get();
        splash.onBackPressed();
        // Runs the main looper's queued and delayed tasks for up to three seconds, so any delayed
        // navigation the splash scheduled would have fired before the asserts.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        // No activity was started at all, so back did not lead on to the provider choice.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withAnAccountTheInboxOpens() {
        server = new MailTestServer().start();
        // Stores an account pointing at the local server, so the launch finds one.
        Account account = InboxTest.signedIn(server);

        Activity screen = AppStart.launch();
        String text = AppStart.screenText(screen);
        System.out.println("--- start with an account: " + screen.getClass().getSimpleName() + "\n" + text);
        assertEquals(DrawerFragmentActivity.class, screen.getClass());
        assertTrue(text, text.contains("Inbox"));
    }
}

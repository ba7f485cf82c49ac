/*
 * Checks the tutorial screen reached in three ways: after the providers screen reports a first
 * account, by a direct start, and from Help in the drawer. Each test resets the static account
 * cache before it runs and signs an account in against a local mail test server. The tests check
 * the five-page pager, the "inbox ready" button that appears only on the last page or after a
 * timeout, and how Back behaves on each path.
 */
package com.solnerio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.activity.drawer.SideMenu;
import com.solnerio.fragment.InboxTest;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.Account;
import com.wemail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** The tutorial after the first account and from Help in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /**
     * Set by `addAccount`, so `tearDown` stops it only when a test got that far.
     */
    private MailTestServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetAccountsOfEarlierTests() {
        // the account cache is static and outlives the application of an earlier test
        ReflectionHelpers.setStaticField(AccountHelper.class, "isAccountCacheValid", false);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Starts the server and signs the account in; the server stays in the field so `tearDown` can
     * stop it.
     */
    private Account addAccount() {
        server = new MailTestServer().start();
        Account account = InboxTest.signedIn(server);
        return account;
    }

    @Test
    public void afterTheFirstAccountTheTutorialPagesToTheInbox() {
        // The providers screen is launched before an account exists, and a result is then
        // delivered to it as if account setup had returned.
        Activity providers = AppStart.launch();
        addAccount();
        // Request code 1 together with the address extra is the result that leads from the
        // providers screen to the tutorial.
        shadowOf(providers).callOnActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("com.wemail.extra.string.EMAIL", "alice@localhost"));
        Activity tutorial = AppStart.follow(next());
        assertEquals(TutorialActivity.class, tutorial.getClass());
        View inbox = tutorial.findViewById(R.id.button_inbox_ready);
        // On the first page of the first-account path the button is hidden.
        assertEquals(View.INVISIBLE, inbox.getVisibility());

        tutorial.onBackPressed();
        // Back on this path does not leave the tutorial.
        assertFalse(tutorial.isFinishing());
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.view_pager);
        assertEquals(5, pager.getAdapter().getCount());
        // Pages 1 to 4 of the five are visited in turn. The button shows only at page 4, the last
        // one, so pages 1 to 3 expect INVISIBLE.
        for (int page = 1; page < 5; page++) {
            pager.setCurrentItem(page);
            // Idling lets the page-change handling run before the visibility is read.
            ShadowLooper.idleMainLooper();
            assertEquals(page == 4 ? View.VISIBLE : View.INVISIBLE, inbox.getVisibility());
        }
        inbox.performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(DrawerFragmentActivity.class.getName(), next().getComponent().getClassName());
        // After the tutorial finishes, the first-time splash flag is cleared.
        assertFalse(AppConfigHelper.firstTimeSplash(context));
    }

    @Test
    public void theInboxButtonShowsAfterItsTimeout() {
        addAccount();
        Activity tutorial = AppStart.follow(new Intent(context, TutorialActivity.class));
        // Idling 31 seconds of main-looper time runs the delayed messages due by then, so the
        // button's timer has fired if it is under that.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.button_inbox_ready).getVisibility());
    }

    @Test
    public void fromHelpTheTutorialCanBeLeftWithBack() {
        addAccount();
        DrawerFragmentActivity home = (DrawerFragmentActivity) AppStart.launch();
        home.onSystemItemSelected(SideMenu.ItemType.APP_HELP);
        Activity tutorial = AppStart.follow(next());
        assertEquals(TutorialActivity.class, tutorial.getClass());
        // From Help, the button is visible at once rather than after paging.
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.button_inbox_ready).getVisibility());
        tutorial.onBackPressed();
        // Unlike the first-account path, Back here finishes the tutorial.
        assertTrue(tutorial.isFinishing());
    }

    /**
     * Consumes the oldest started-activity intent, or null if none is left.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

/*
 * Walks the home-screen widget through one long Robolectric scenario. It configures the widget
 * with no account, then with one synced account, and checks the header, the inbox-card list filled
 * through `WidgetService`, a refresh, the row and compose clicks, and removal of the account. Each
 * step depends on the state left by the step before: the account, the stored messages, the widget
 * id created at the start, and the last views the widget manager holds. `configure` runs the
 * configure activity through its whole lifecycle. `tearDown` cancels the widget's refresh timer
 * and resets the IMAP client for the address before it stops the server.
 */
package com.solnerio.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.mail.IMAPClient;
import com.solnerio.SolnerioApplication;
import com.solnerio.database.DataSource;
import com.solnerio.activity.ConvThreadActivity;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;
import com.solnerio.task.DeleteAccountTask;
import com.wemail.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The home-screen widget: configure, list the inbox cards, and its buttons and rows open the app. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the second half of the test starts it, so `tearDown` resets the client and stops
     * the server only when it exists.
     */
    private MailTestServer server;

    @After
    public void tearDown() {
        WidgetRefreshHelper.cancelRefreshTimer("alice@localhost"); // its 15-second timer would fire in a later test
        if (server != null) {
            IMAPClient.getInstance("alice@localhost").reset();
            server.stop();
        }
    }

    /** Opens the configure screen for the widget, runs the given clicks on it, and closes it as Android does. */
    private Activity configure(int widgetId, boolean pickFirst) {
        // Builds the same configure intent the launcher sends for this widget id; `setup()` takes
        // the activity through create, start and resume.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, AppWidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<AppWidgetConfigurationActivity> controller =
                Robolectric.buildActivity(AppWidgetConfigurationActivity.class, intent).setup();
        if (pickFirst) {
            ListView accounts = controller.get().findViewById(R.id.account_list);
            // Exactly one account must be listed, which holds only when the static cache was reset
            // and a single account was saved.
            assertEquals(1, accounts.getAdapter().getCount());
            // `performItemClick` needs a row view, so one is made from the adapter for position 0.
            accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
        }
        // On both paths the activity must already be finishing: with no account it closes itself,
        // and picking an account closes it too.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Idling one second runs the work posted as the activity is torn down, including widget
        // updates.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return controller.get();
    }

    @Test
    public void theConfiguredWidgetSyncsShowsTheInboxCardsAndOpensTheApp() throws Exception {
        // Robolectric's widget manager creates a widget of this provider and layout and returns
        // its id, which the configure screen then receives.
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(WeMailAppWidgetProvider.class, R.layout.app_widget);

        // no account yet (AccountHelper's static cache may still hold an earlier test's accounts): the configure
        // screen says so and closes
        ReflectionHelpers.setStaticField(AccountHelper.class, "isAccountCacheValid", false);
        configure(widgetId, false);
        assertEquals(app.getString(R.string.no_account_found), ShadowToast.getTextOfLatestToast());

        server = new MailTestServer().start();
        final Account account = server.account("alice@localhost");
        // Two mails are sent over the test server's SMTP setup, so the inbox should end with two
        // messages.
        GreenMailUtil.sendTextEmail("alice@localhost", "bob@localhost", "First", "one", server.greenMail.getSmtp().getServerSetup());
        GreenMailUtil.sendTextEmail("alice@localhost", "carol@localhost", "Second", "two", server.greenMail.getSmtp().getServerSetup());
        AccountHelper.save(app, account);
        SolnerioApplication.getInstance().setActiveAccount(account);
        // the user opens the app once (the inbox loads) and goes back to the home screen
        Activity inboxScreen = AppStart.launch();
        final DataSource dataSource = new DataSource(app);
        final List<Long> incomplete = new ArrayList<>();
        // The condition is polled until both messages are stored and none is still missing its
        // content. The id list is cleared before each poll so that an id found in an earlier pass
        // cannot keep it from emptying; 8 is passed as the limit of that lookup.
        AppStart.runServicesUntil(() -> { // both stored, and their contents fetched
            incomplete.clear();
            dataSource.loadIncompleteMessageId(account.getEmail(), incomplete, 8);
            return dataSource.getMessageCount(new String[] {account.getEmail()}) == 2 && incomplete.isEmpty();
        });
        // Pausing and stopping the inbox screen stands for the user going back to the home screen.
        new Instrumentation().callActivityOnPause(inboxScreen);
        new Instrumentation().callActivityOnStop(inboxScreen);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Back on the configure screen places no widget
        ActivityController<AppWidgetConfigurationActivity> back = Robolectric.buildActivity(AppWidgetConfigurationActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        // Back on a freshly set-up configure screen must end with RESULT_CANCELED.
        back.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back.get()).getResultCode());
        back.pause().stop().destroy();

        // pick the account
        Activity config = configure(widgetId, true);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The OK result echoes the widget id, as the launcher needs in order to place the widget.
        assertEquals(widgetId, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // The view that Robolectric built from the last `RemoteViews` sent for this widget.
        final View widget = shadowOf(manager).getViewFor(widgetId);
        assertEquals(app.getString(R.string.inbox), ((TextView) widget.findViewById(R.id.name)).getText().toString());
        assertEquals("alice@localhost", ((TextView) widget.findViewById(R.id.email)).getText().toString());

        // the list of inbox cards, as the launcher fills it through WidgetService
        Intent listIntent = new Intent(app, WidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL", account.getEmail());
        // The factory comes from a service created with the same list intent, carrying the widget
        // id and the account address.
        final RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(WidgetService.class, listIntent).create().get().onGetViewFactory(listIntent);
        // `onCreate` has to run before the factory reports counts; the count then reaches 2 once
        // loading finishes.
        factory.onCreate();
        AppStart.runServicesUntil(() -> factory.getCount() == 2);

        // refresh: the spinner shows, the inbox syncs and the spinner hides
        shadowOf(app).clearStartedServices();
        widget.findViewById(R.id.action_refresh).performClick();
        ShadowLooper.idleMainLooper();
        // The spinner is read from the manager's current view, both right after the click and
        // until it becomes GONE once the sync finishes.
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(widgetId).findViewById(R.id.loading_spinner).getVisibility());
        Intent sync = shadowOf(app).peekNextStartedService();
        assertEquals("sync_folder", sync.getStringExtra("action"));
        AppStart.runServicesUntil(() -> shadowOf(manager).getViewFor(widgetId).findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
        // the widget made anew from what it was last sent, as after a rotation, keeps its header
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        assertEquals("alice@localhost", ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.email)).getText().toString());

        final ListView list = widget.findViewById(R.id.widget_list);
        final List<View> rows = new ArrayList<>();
        List<String> subjects = new ArrayList<>();
        // Each row the factory builds is marked as a collection child and inflated with the list
        // as its parent. Its subject is collected, so the check does not depend on the order of
        // the rows.
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // as the launcher's list adapter marks its rows
            ReflectionHelpers.callInstanceMethod(row, "addFlags", ReflectionHelpers.ClassParameter.from(int.class,
                    (int) ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
            rows.add(row.apply(app, list));
            subjects.add(((TextView) rows.get(i).findViewById(R.id.subject)).getText().toString());
        }
        // The collected subjects become the failure message, so a failure shows what the rows
        // held.
        assertTrue(subjects.toString(), subjects.contains("First") && subjects.contains("Second"));

        // a row opens its thread above the inbox
        list.setAdapter(new BaseAdapter() {
            // The adapter only hands back the rows already built above.
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int i) { return rows.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View v, ViewGroup p) { return rows.get(i); }
        });
        // Measuring and laying out at 480 × 800 makes the list create its child views; without
        // this, `getChildAt(0)` has nothing to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Earlier started activities are cleared so the next two reads are the ones this row click
        // started.
        shadowOf(app).clearNextStartedActivities();
        list.getChildAt(0).findViewById(R.id.card_layout).performClick();
        ShadowLooper.idleMainLooper();
        // The click starts both the thread screen and the inbox, and they are read back in that
        // order.
        Intent thread = shadowOf(app).getNextStartedActivity();
        Intent inbox = shadowOf(app).getNextStartedActivity();
        assertEquals(ConvThreadActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals(DrawerFragmentActivity.class.getName(), inbox.getComponent().getClassName());
        // Defaulting to -1 makes a missing `thread_id` extra fail the check.
        assertTrue(thread.getLongExtra("thread_id", -1) > 0);

        // compose
        widget.findViewById(R.id.action_compose).performClick();
        ShadowLooper.idleMainLooper();
        Intent compose = shadowOf(app).getNextStartedActivity();
        // The compose button starts an ACTION_SEND activity.
        assertEquals(Intent.ACTION_SEND, compose.getAction());

        // removing the account (as the account settings screen does) turns the widget into the "account removed" notice
        new DeleteAccountTask(app, account.getEmail(), null).execute();
        // `contentEquals` compares the resource string with the header's CharSequence text, and
        // the condition is polled until the removal has updated the widget.
        AppStart.runServicesUntil(() -> app.getString(R.string.account_removed).contentEquals(
                ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.default_header)).getText()));
    }
}

package com.solnerio.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.SolnerioApplication;
import com.solnerio.appwidget.WidgetTest;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AccountHelper;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.service.MailService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Boot starts MailService with its periodic sync; a CHECK_MAIL push for the account's channel brings new mail in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MailTestServer server;

    @After
    public void tearDown() {
        if (server != null) {
            IMAPClient.getInstance("alice@localhost").reset();
            server.stop();
        }
    }

    private void push(String channel) {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Channel", channel)
                .putExtra("com.parse.Data", "{\"action\":\"com.solnerio.receiver.pushreceiver.CHECK_MAIL\"}"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootStartsTheServiceAndACheckMailPushFetchesNewMail() throws Exception {
        server = new MailTestServer().start();
        final Account account = server.account("alice@localhost");
        GreenMailUtil.sendTextEmail("alice@localhost", "bob@localhost", "Old", "one", server.greenMail.getSmtp().getServerSetup());
        AccountHelper.save(app, account);
        SolnerioApplication.getInstance().setActiveAccount(account);
        AppStart.launch();
        final DataSource dataSource = new DataSource(app);
        ServiceController<MailService> service = WidgetTest.runService(null, () ->
                dataSource.getMessageCount(new String[] {account.getEmail()}) == 1
                        && AccountHelper.getAccount(app, account.getEmail()).getPushGuid() != null);

        // boot: MailService starts and keeps the periodic sync alarm (15 minutes by default)
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(MailService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals("periodic_sync", shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation)
                .getSavedIntent().getStringExtra("action"));
        assertEquals(15 * 60 * 1000, shadowOf(alarmManager).peekNextScheduledAlarm().interval);
        service = WidgetTest.runService(service, () -> true);

        // a push on a channel of no account here is ignored
        shadowOf(app).clearStartedServices();
        push("email" + "nobody");
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals("check_new_mail", started.getStringExtra("action"));
        }

        // the account's push: the new mail reaches the database
        GreenMailUtil.sendTextEmail("alice@localhost", "carol@localhost", "Ping", "two", server.greenMail.getSmtp().getServerSetup());
        push("email" + AccountHelper.getAccount(app, account.getEmail()).getPushGuid());
        WidgetTest.runService(service, () -> dataSource.getMessageCount(new String[] {account.getEmail()}) == 2);

        // the network comes back: after the start-up delay the service restarts IDLE for the account
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        List<String> actions = new ArrayList<>();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(started.getStringExtra("action"));
        }
        assertTrue(actions.toString(), actions.contains("idle_operation"));
    }
}

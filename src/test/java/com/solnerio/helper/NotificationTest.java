package com.solnerio.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.mail.IMAPClient;
import com.solnerio.SolnerioApplication;
import com.solnerio.appwidget.WidgetTest;
import com.solnerio.database.DataSource;
import com.solnerio.model.Account;
import com.solnerio.service.MailService;

import com.icegreen.greenmail.util.ServerSetup;
import com.solnerio.activity.ConvThreadActivity;
import com.solnerio.activity.DrawerFragmentActivity;
import com.wemail.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Message;
import javax.mail.MessagingException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** New mail found by the periodic check posts the notification; its actions reach the server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MailTestServer server;
    private ServiceController<MailService> service;

    @After
    public void tearDown() {
        if (server != null) {
            IMAPClient.getInstance("alice@localhost").reset();
            server.stop();
        }
    }

    /** Marks the server's inbox read and gives the subjects left in it. */
    private List<String> serverInbox() throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", server.greenMail.getImap().getPort(), "alice@localhost", MailTestServer.PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        List<String> subjects = new ArrayList<>();
        for (Message message : inbox.getMessages()) {
            message.setFlag(Flags.Flag.SEEN, true);
            subjects.add(message.getSubject());
        }
        store.close();
        return subjects;
    }

    /** Fires the periodic sync alarm and runs MailService until the new-mail notification says the text. */
    private Notification checkAndWaitFor(final String title) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).isServiceIntent()) {
                alarm.operation.send();
            }
        }
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        service = WidgetTest.runService(service, () -> shadowOf(manager).size() == 1
                && title.equals(shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void newMailFoundByThePeriodicCheckIsNotifiedAndItsActionsReachTheServer() throws Exception {
        server = new MailTestServer().start();
        final Account account = server.account("alice@localhost");
        ServerSetup smtp = server.greenMail.getSmtp().getServerSetup();
        GreenMailUtil.sendTextEmail("alice@localhost", "bob@localhost", "Old", "read already", smtp);
        serverInbox();
        AccountHelper.save(app, account);
        SolnerioApplication.getInstance().setActiveAccount(account);
        // the user opens the inbox once, then leaves the app
        Activity inboxScreen = AppStart.launch();
        final DataSource dataSource = new DataSource(app);
        service = WidgetTest.runService(null, () -> dataSource.getMessageCount(new String[] {account.getEmail()}) == 1);
        new Instrumentation().callActivityOnPause(inboxScreen);
        new Instrumentation().callActivityOnStop(inboxScreen);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // one new message: sender, subject and text; a tap opens its thread above the inbox
        GreenMailUtil.sendTextEmail("alice@localhost", "carol@localhost", "Lunch", "at noon?", smtp);
        Notification one = checkAndWaitFor("Carol");
        assertEquals("Lunch\nat noon?", one.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] opened = shadowOf(one.contentIntent).getSavedIntents();
        assertEquals(DrawerFragmentActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(ConvThreadActivity.class.getName(), opened[opened.length - 1].getComponent().getClassName());

        // the next one replaces it; its "delete" action reaches MailService, which deletes it on the server
        GreenMailUtil.sendTextEmail("alice@localhost", "dave@localhost", "Tea", "at five?", smtp);
        Notification next = checkAndWaitFor("Dave");
        assertEquals(app.getString(R.string.delete), next.actions[0].title.toString());
        next.actions[0].actionIntent.send();
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        service = WidgetTest.runService(service, () -> {
            try {
                return shadowOf(manager).size() == 0 && serverInbox().equals(Arrays.asList("Old", "Lunch"));
            } catch (MessagingException busy) {
                return false; // the app is expunging at this moment
            }
        });
    }
}

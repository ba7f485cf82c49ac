package com.solnerio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.mail.IMAPClient;
import com.solnerio.SolnerioApplication;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.InboxTest;
import com.solnerio.model.Account;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** New mail found by the periodic check posts the notification; its actions reach the server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MailTestServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            InboxTest.endProcess();
            server.stop();
        }
    }

    /** Marks the server's inbox read and gives the subjects left in it. */
    private List<String> serverInbox() throws Exception {
        return serverInbox(null);
    }

    /**
     * Marks the server's copies of the given subjects unread and gives the subjects of the unread mail (null: marks all
     * read, gives all). The app fetches new mail from a folder opened read-only (EXAMINE), where a server leaves it
     * unread; GreenMail marks it read.
     */
    private List<String> serverInbox(List<String> unread) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", server.greenMail.getImap().getPort(), "alice@localhost", MailTestServer.PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        List<String> subjects = new ArrayList<>();
        for (Message message : inbox.getMessages()) {
            String subject = message.getSubject() == null ? "" : message.getSubject();
            if (unread == null || unread.contains(subject)) {
                message.setFlag(Flags.Flag.SEEN, unread == null);
            }
            if (unread == null || !message.isSet(Flags.Flag.SEEN)) {
                subjects.add(subject);
            }
        }
        store.close();
        return subjects;
    }

    /** Fires the periodic sync alarm. */
    private void check() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).isServiceIntent()) {
                alarm.operation.send();
            }
        }
    }

    /** Fires the periodic sync alarm and runs MailService until the new-mail notification has the title. */
    private Notification checkAndWaitFor(final String title) throws Exception {
        check();
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppStart.runServicesUntil(() -> shadowOf(manager).size() == 1
                && title.equals(shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** How many new messages the app would notify now. */
    private int newInApp() {
        return new DataSource(app).getLatestNewMessageNotificationPreview(app, "alice@localhost", false, null).length;
    }

    @Test
    public void newMailFoundByThePeriodicCheckIsNotifiedAndItsActionsReachTheServer() throws Exception {
        server = new MailTestServer().start();
        final Account account = server.account("alice@localhost");
        InboxTest.deliver(server, "bob@localhost", "Old", "read already");
        serverInbox();
        AccountHelper.save(app, account);
        SolnerioApplication.getInstance().setActiveAccount(account);
        // the user opens the inbox once, then leaves the app
        Activity inboxScreen = AppStart.launch();
        final DataSource dataSource = new DataSource(app);
        AppStart.runServicesUntil(() -> dataSource.getMessageCount(new String[] {account.getEmail()}) == 1);
        new Instrumentation().callActivityOnPause(inboxScreen);
        new Instrumentation().callActivityOnStop(inboxScreen);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // one new message: sender, subject and text; a tap opens its thread above the inbox; "delete" deletes it on the server
        String lunch = InboxTest.deliver(server, "Carol <carol@localhost>", "Lunch", "at noon?").getMessageID();
        Notification one = checkAndWaitFor("Carol");
        assertEquals("Lunch\nat noon?", one.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] opened = shadowOf(one.contentIntent).getSavedIntents();
        assertEquals(DrawerFragmentActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(ConvThreadActivity.class.getName(), opened[opened.length - 1].getComponent().getClassName());
        assertEquals(dataSource.getThreadIdFromMessageByHeaderMessageId("alice@localhost", lunch.replaceAll("[<>]", "")),
                opened[opened.length - 1].getLongExtra(NotificationHelper.EXTRA_LONG_THREAD_ID, -1));
        assertEquals(app.getString(R.string.delete), one.actions[0].title.toString());
        one.actions[0].actionIntent.send();
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppStart.runServicesUntil(() -> {
            try {
                return shadowOf(manager).size() == 0 && serverInbox().equals(Arrays.asList("Old"));
            } catch (MessagingException busy) {
                return false; // the app is expunging at this moment
            }
        });

        // two between checks, one without a subject: the count and a line each; a tap opens the account's inbox
        InboxTest.deliver(server, "Erin <erin@localhost>", "Tea", "at four?");
        InboxTest.deliver(server, "Frank <frank@localhost>", "", "after tea?");
        Notification two = checkAndWaitFor(app.getResources().getQuantityString(R.plurals.new_message, 2, 2));
        List<String> lines = new ArrayList<>();
        for (CharSequence line : two.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
            lines.add(line.toString());
        }
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("Erin Tea", "Frank " + app.getString(R.string.no_subject))));
        opened = shadowOf(two.contentIntent).getSavedIntents();
        Intent inbox = opened[opened.length - 1];
        assertEquals(DrawerFragmentActivity.class.getName(), inbox.getComponent().getClassName());
        assertEquals("alice@localhost", inbox.getStringExtra("com.solnerio.extra.string.account"));

        // "mark all as read" marks both read on the server. GreenMail has already marked them read when the app fetched
        // them (from a folder opened read-only, where a server must not): once the app has synced that, the test makes
        // them unread again and lets the app sync that too.
        AppStart.runServicesUntil(() -> newInApp() == 0);
        assertEquals(Arrays.asList("Tea", ""), serverInbox(Arrays.asList("Tea", "")));
        check();
        AppStart.runServicesUntil(() -> newInApp() == 2);
        assertEquals(app.getString(R.string.mark_read_all), two.actions[0].title.toString());
        two.actions[0].actionIntent.send();
        AppStart.runServicesUntil(() -> shadowOf(manager).size() == 0 && serverInbox(new ArrayList<>()).isEmpty());
        Activity screen = AppStart.follow(inbox);
        AppStart.runServicesUntil(() -> AppStart.screenText(screen).matches("(?s)Inbox\n.*Erin.*Frank.*"));

        // one new message without a subject: the no-subject text, then its text
        InboxTest.deliver(server, "Gina <gina@localhost>", "", "after tea?");
        assertEquals(app.getString(R.string.no_subject) + "\nafter tea?",
                checkAndWaitFor("Gina").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aMailTheServerRefusesIsNotifiedAndItsTapOpensTheDrafts() throws Exception {
        server = new MailTestServer().start();
        Account account = server.account("alice@localhost");
        account.setOutgoingServerPassword("mistyped");
        AccountHelper.save(app, account);
        SolnerioApplication.getInstance().setActiveAccount(account);
        Activity inbox = AppStart.launch();
        shadowOf(inbox).clickMenuItem(R.id.action_compose);
        View panel = inbox.findViewById(R.id.compose_layout);
        ((EditText) panel.findViewById(R.id.to)).setText("bob@localhost");
        ((EditText) panel.findViewById(R.id.subject)).setText("Lunch");
        ((EditText) panel.findViewById(R.id.content)).setText("At noon?");
        inbox.findViewById(R.id.send_btn).performClick();

        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppStart.runServicesUntil(() -> shadowOf(manager).size() == 1);
        Notification failed = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getResources().getQuantityString(R.plurals.fail_to_send, 1, "Lunch", 1),
                failed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.message_saved_as_draft), failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] opened = shadowOf(failed.contentIntent).getSavedIntents();
        Activity drafts = AppStart.follow(opened[opened.length - 1]);
        AppStart.runServicesUntil(() -> AppStart.screenText(drafts).matches("(?s)Drafts\n.*Lunch\nAt noon.\n.*"));
    }
}

package com.solnerio.receiver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.icegreen.greenmail.imap.ImapServer;
import com.icegreen.greenmail.util.ServerSetup;
import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.fragment.InboxTest;
import com.solnerio.helper.LocalPushHelper;
import com.solnerio.service.MailServiceTest;
import com.wemail.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * After reconnect the queued tasks run and IMAP IDLE starts again. A class of its own, so that it starts in a
 * process where no IDLE thread of another test still reaches for that test's server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MailTestServer server;

    private ImapServer imapAgain;

    @After
    public void tearDown() throws Exception {
        InboxTest.endProcess();
        if (imapAgain != null) {
            imapAgain.stopService();
        }
        server.stop();
    }

    @Test
    public void aStarGivenOfflineReachesTheServerAfterReconnectAndIdleRestarts() throws Exception {
        server = new MailTestServer().start();
        InboxTest.signedIn(server);
        InboxTest.deliver(server, "Carol King <carol@localhost>", "Report", "Here it is");
        Activity inbox = AppStart.launch();
        InboxTest.runServicesUntil(inbox, "Here it is");

        // the periodic sync brings new mail; its notification turns local push (IMAP IDLE) on for the account
        InboxTest.deliver(server, "Bob Stone <bob@localhost>", "Lunch", "Shall we?");
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
        AppStart.runServicesUntil(() -> LocalPushHelper.isEnableLocalPush("alice@localhost"));

        InboxTest.tap(inbox, "Carol King");
        Activity conv = AppStart.follow(shadowOf(inbox).getNextStartedActivity());
        InboxTest.runServicesUntil(conv, "Report");

        // offline: no network, the server out of reach; the star stays queued
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        int port = server.greenMail.getImap().getPort();
        server.greenMail.getImap().stopService();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        conv.findViewById(R.id.icon_star).performClick();
        AppStart.runServicesUntil(() -> !MailServiceTest.idling() && shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.wemail.on_no_connection".equals(sent.getAction())));
        assertTrue(!flagged("Report"));

        // back online: after the start-up delay the queued star reaches the server and IDLE starts again
        imapAgain = new ImapServer(new ServerSetup(port, "127.0.0.1", "imap"), server.greenMail.getManagers());
        imapAgain.startService();
        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        AppStart.runServicesUntil(() -> flagged("Report") && MailServiceTest.idling());
    }

    private boolean flagged(String subject) throws Exception {
        for (javax.mail.internet.MimeMessage m : server.greenMail.getReceivedMessages()) {
            if (subject.equals(m.getSubject())) {
                return m.getFlags().contains(javax.mail.Flags.Flag.FLAGGED);
            }
        }
        throw new AssertionError("no message " + subject);
    }
}

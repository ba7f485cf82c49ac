/*
 * Drives the app's push receiver with broadcasts shaped like Parse pushes and checks the results
 * against a GreenMail-backed MailTestServer. push builds the intent from a channel and a JSON data
 * string, then idles the main looper so the receiver runs; message builds the message_data
 * fragment that is spliced into that JSON. One test sends instant text and voice pushes, serves
 * the voice file over loopback HTTP, and checks that the later real mail replaces the instant
 * text. The other checks that boot starts MailService with its alarm, and which CHECK_MAIL pushes
 * fetch mail.
 */
package com.solnerio.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.SolnerioApplication;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.InboxTest;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.LocalPushHelper;
import com.solnerio.model.Account;
import com.solnerio.service.MailService;
import com.solnerio.util.SolnerioUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Boot starts MailService with its periodic sync; a CHECK_MAIL push for the account's channel brings new mail in;
 * instant text and voice pushes store the message at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MailTestServer server;

    @After
    public void tearDown() throws Exception {
        // Both maps are static, so entries would otherwise carry into the next test.
        // getDeclaredField with setAccessible reaches them whatever their access, and f.get(null)
        // works only because they are static.
        InboxTest.endProcess();
        for (String map : new String[] {"mAccountPushMapping", "mAccountEnableMapping"}) {
            java.lang.reflect.Field f = LocalPushHelper.class.getDeclaredField(map);
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        }
        server.stop();
    }

    private void push(String channel) {
        // With empty fields the data is
        // {"action":"com.solnerio.receiver.pushreceiver.CHECK_MAIL"}.
        push(channel, "CHECK_MAIL", "");
    }

    /** A push as the Parse SDK hands it in: the channel and the JSON data with the action and its fields. */
    private void push(String channel, String action, String fields) {
        // setPackage keeps delivery to this app's receivers. The fields are appended right after
        // the action value, before the closing brace, so they must be empty or begin with a comma.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Channel", channel)
                .putExtra("com.parse.Data", "{\"action\":\"com.solnerio.receiver.pushreceiver." + action + "\"" + fields + "}"));
        // Runs the queued broadcast on the main looper, so the receiver has acted before the
        // caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    /** The message_data field of an instant message push from bob. */
    private static String message(String messageId, String subject, String content, String voice) {
        // Values are concatenated as they are, with no escaping, so callers pass text without
        // quotes or backslashes. voice is either empty or begins with a comma and holds further
        // fields.
        return ",\"message_data\":{\"from\":[{\"name\":\"Bob Stone\",\"email\":\"bob@localhost\"}],"
                + "\"to\":[{\"email\":\"alice@localhost\"}],\"timestamp\":" + System.currentTimeMillis()
                + ",\"subject\":\"" + subject + "\",\"content\":\"" + content + "\",\"mimeMessageId\":\"" + messageId + "\""
                + voice + "}";
    }

    @Test
    public void instantTextAndVoicePushesInsertTheMessageOnce() throws Exception {
        server = new MailTestServer().start();
        final String email = InboxTest.signedIn(server).getEmail();
        InboxTest.deliver(server, "Carol King <carol@localhost>", "Report", "Here it is");
        Activity inbox = AppStart.launch();
        InboxTest.runServicesUntil(inbox, "Here it is");
        // The channel is "email" plus the account's push GUID, which is set only after launch; the
        // test waits until it is non-null.
        AppStart.runServicesUntil(() -> AccountHelper.getAccount(app, email).getPushGuid() != null);
        String channel = "email" + AccountHelper.getAccount(app, email).getPushGuid();
        final DataSource dataSource = new DataSource(app);

        // the text shows in the inbox at once; the same push again adds nothing
        final String id = "<t1@localhost>";
        push(channel, "INSTANT_TEXT", message(id, "Quick word", "See you at five", ""));
        // The same push with the same Message-ID is sent twice. The count of 2 below is Carol's
        // report plus one instant message, so the repeat added nothing.
        push(channel, "INSTANT_TEXT", message(id, "Quick word", "See you at five", ""));
        String text = InboxTest.runServicesUntil(inbox, "See you at five");
        assertTrue(text, text.contains("Bob Stone") && text.contains("See you at five"));
        assertEquals(2, dataSource.getMessageCount(new String[] {email}));
        // A non-negative id means the instant text is stored under its header Message-ID.
        assertTrue(dataSource.getMessageIdByHeaderMessageId(email, id, 6) >= 0);

        // the voice: its file comes from the push's URL (here on loopback) before the message is stored
        com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Each request to /v gets four bytes. The length given to sendResponseHeaders matches the
        // body, so the response has a fixed length.
        http.createContext("/v", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
            exchange.close();
        });
        // The server was bound to port 0, so the OS picked a free port, which the push reads back
        // through getAddress().getPort().
        http.start();
        try {
            push(channel, "INSTANT_VOICE", message("<v1@localhost>", "Hear this", "", ",\"voiceFileName\":\"WeMail-VoiceFile-1.m4a\","
                    + "\"voiceUrl\":\"http://127.0.0.1:" + http.getAddress().getPort() + "/v\""));
            text = InboxTest.runServicesUntil(inbox, "Hear this");
        } finally {
            // stop(0) runs in finally, so the HTTP server ends even if the wait fails.
            http.stop(0);
        }
        assertTrue(text, text.contains("Hear this"));
        // A length of 4 shows that the downloaded bytes were written under voiceFileName in the
        // account's voice directory.
        assertEquals(4, new java.io.File(SolnerioUtil.getVoiceFilePath(email), "WeMail-VoiceFile-1.m4a").length());

        // the mail itself, fetched later, takes the instant message's place
        server.greenMail.getUserManager().getUser(email).deliver(GreenMailUtil.newMimeMessage("Message-ID: " + id
                + "\r\nFrom: Bob Stone <bob@localhost>\r\nTo: " + email + "\r\nSubject: Quick word\r\n\r\nSee you at five"));
        // A plain CHECK_MAIL push; the mail delivered above carries the same Message-ID as the
        // first instant text.
        push(channel);
        AppStart.runServicesUntil(() -> dataSource.getMessageIdByHeaderMessageId(email, id, 6) < 0);
        // The count stays at 3 (Carol's report, the voice message and the fetched mail), so the
        // fetched mail replaced the instant text instead of adding to it.
        assertEquals(3, dataSource.getMessageCount(new String[] {email}));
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
        // Both the first sync and the push GUID are needed, since the account's channel is built
        // from the GUID at the end.
        AppStart.runServicesUntil(() -> dataSource.getMessageCount(new String[] {account.getEmail()}) == 1
                && AccountHelper.getAccount(app, account.getEmail()).getPushGuid() != null);

        // boot: MailService starts and keeps the periodic sync alarm (15 minutes by default)
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // peek reads the first started service without removing it from the queue.
        assertEquals(MailService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals("periodic_sync", shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation)
                .getSavedIntent().getStringExtra("action"));
        // 15 * 60 * 1000 = 900,000 ms.
        assertEquals(15 * 60 * 1000, shadowOf(alarmManager).peekNextScheduledAlarm().interval);
        AppStart.runServicesUntil(() -> true);

        // a push on a channel of no account here, or on none, is ignored
        shadowOf(app).clearStartedServices();
        // The channel format is right, but no account has the GUID "nobody".
        push("email" + "nobody");
        // Sends the push with a null Channel extra.
        push(null);
        // clearStartedServices above leaves only the services started by these two pushes. The
        // loop drains every one of them and fails if any asks for check_new_mail.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals("check_new_mail", started.getStringExtra("action"));
        }

        // the account's push: the new mail reaches the database
        GreenMailUtil.sendTextEmail("alice@localhost", "carol@localhost", "Ping", "two", server.greenMail.getSmtp().getServerSetup());
        push("email" + AccountHelper.getAccount(app, account.getEmail()).getPushGuid());
        // 2 = the "Old" mail plus "Ping".
        AppStart.runServicesUntil(() -> dataSource.getMessageCount(new String[] {account.getEmail()}) == 2);
    }
}

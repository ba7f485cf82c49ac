package com.solnerio.activity;

import static com.solnerio.fragment.InboxTest.deliver;
import static com.solnerio.fragment.InboxTest.runServicesFor;
import static com.solnerio.fragment.InboxTest.runServicesUntil;
import static com.solnerio.fragment.InboxTest.signedIn;
import static com.solnerio.fragment.InboxTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.fragment.InboxTest;
import com.wemail.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** J3: reading a conversation opened from its card. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    private MailTestServer server;

    @After
    public void tearDown() throws Exception {
        InboxTest.endProcess();
        server.stop();
    }

    private static boolean flag(MailTestServer server, String subject, Flags.Flag flag) throws Exception {
        for (MimeMessage m : server.greenMail.getReceivedMessages()) {
            if (subject.equals(m.getSubject())) {
                return m.getFlags().contains(flag);
            }
        }
        throw new AssertionError("no message " + subject);
    }

    @Test
    public void aThreadOpensWithItsHtmlBodyAndItsMenuChangesTheServerCopy() throws Exception {
        server = new MailTestServer().start();
        signedIn(server);
        deliver(server, "Carol King <carol@localhost>", "Report", "Here it is");
        MimeMessage html = new MimeMessage(javax.mail.Session.getInstance(new java.util.Properties()));
        html.setFrom(new InternetAddress("Carol King <carol@localhost>"));
        html.setRecipients(Message.RecipientType.TO, "alice@localhost");
        html.setSubject("Figures");
        html.setContent("<p>And the <b>figures</b></p>", "text/html; charset=utf-8");
        html.setSentDate(new java.util.Date());
        server.greenMail.getUserManager().getUser("alice@localhost").deliver(html);
        deliver(server, "Bob Stone <bob@localhost>", "Lunch", "Shall we?");

        Activity inbox = AppStart.launch();
        runServicesUntil(inbox, 30000, "Figures", "Shall we?");
        tap(inbox, "Carol King");
        tap(inbox, "Report");
        Activity conv = AppStart.follow(shadowOf(inbox).getNextStartedActivity());
        String text = runServicesUntil(conv, 5000, "Report");
        String web = "";
        for (long end = System.currentTimeMillis() + 10000; !web.contains("Here it is") && System.currentTimeMillis() < end; ) {
            runServicesFor(conv, 500);
            web = webText(conv.getWindow().getDecorView());
        }
        assertTrue(text, conv instanceof ConvThreadActivity && text.contains("Report") && !text.contains("Figures"));
        assertTrue(web, web.contains("Here it is"));

        conv.findViewById(R.id.icon_star).performClick();
        runServicesFor(conv, 5000);
        assertTrue(flag(server, "Report", Flags.Flag.FLAGGED));
        assertTrue(!flag(server, "Figures", Flags.Flag.FLAGGED));

        // the HTML one
        tap(inbox, "Figures");
        conv = AppStart.follow(shadowOf(inbox).getNextStartedActivity());
        runServicesUntil(conv, 5000, "Figures");
        for (long end = System.currentTimeMillis() + 10000; !web.contains("figures") && System.currentTimeMillis() < end; ) {
            runServicesFor(conv, 500);
            web = webText(conv.getWindow().getDecorView());
        }
        assertTrue(web, web.contains("And the <b>figures</b>"));

        shadowOf(conv).clickMenuItem(R.id.action_mark_as_unread);
        runServicesFor(conv, 5000);
        assertTrue(conv.isFinishing());
        assertTrue(!flag(server, "Figures", Flags.Flag.SEEN));
        assertTrue(flag(server, "Report", Flags.Flag.SEEN));
    }

    @Test
    public void aThreadGoneSinceItsCardWasShownClosesWithANote() throws Exception {
        server = new MailTestServer().start();
        signedIn(server);
        Activity inbox = AppStart.launch();
        // as Android does for an activity that finishes in onCreate: no onStart/onResume follow
        Activity conv = Robolectric.buildActivity(ConvThreadActivity.class,
                ((BaseActivity) inbox).getConvThreadIntent("Inbox", 999, -1, null)).create().get();
        assertTrue(conv.isFinishing());
        assertEquals(conv.getString(R.string.invalid_data), ShadowToast.getTextOfLatestToast());
    }

    /** The HTML the conversation's web views were given, in screen order. */
    static String webText(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            if (web.getLastLoadDataWithBaseURL() != null) {
                out.append(web.getLastLoadDataWithBaseURL().data);
            } else if (web.getLastLoadData() != null) {
                out.append(web.getLastLoadData().data);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(webText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}

/*
 * Robolectric tests that open conversations from the inbox's cards and from a server search,
 * against a GreenMail server held by MailTestServer. Mail is put straight into the test user's
 * mailbox. The app is launched, and its services are run until the expected text shows. Actions
 * taken on a conversation are checked by reading the server's flags and folders back. Helpers
 * gather web content by walking the view tree for WebView shadows, fake a two-finger pinch with
 * raw MotionEvents, and drive the move-to-folder dialog. tearDown always stops the server, so
 * every test must start one.
 */
package com.solnerio.activity;

import static com.solnerio.fragment.InboxTest.deliver;
import static com.solnerio.fragment.InboxTest.runServicesUntil;
import static com.solnerio.fragment.InboxTest.signedIn;
import static com.solnerio.fragment.InboxTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.fragment.InboxTest;
import com.solnerio.widget.BubbleWebView;
import com.wemail.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Reading a conversation opened from its card. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    private MailTestServer server;

    @After
    public void tearDown() throws Exception {
        InboxTest.endProcess();
        server.stop();
    }

    /**
     * Checks the first received message whose subject matches; a subject that is not there fails
     * the test rather than returning false, so a mistyped subject cannot pass a negative check.
     */
    private static boolean flag(MailTestServer server, String subject, Flags.Flag flag) throws Exception {
        for (MimeMessage m : server.greenMail.getReceivedMessages()) {
            if (subject.equals(m.getSubject())) {
                return m.getFlags().contains(flag);
            }
        }
        throw new AssertionError("no message " + subject);
    }

    /** Carol's "Figures", with an HTML body only. */
    private static void deliverHtml(MailTestServer server) throws Exception {
        // A session with empty properties is enough, because the message is only built here and
        // handed to the mailbox, never sent.
        MimeMessage html = new MimeMessage(javax.mail.Session.getInstance(new java.util.Properties()));
        html.setFrom(new InternetAddress("Carol King <carol@localhost>"));
        html.setRecipients(Message.RecipientType.TO, "alice@localhost");
        html.setSubject("Figures");
        html.setContent("<p>And the <b>figures</b></p>", "text/html; charset=utf-8");
        html.setSentDate(new java.util.Date());
        // Delivers directly into the user's store, without going through SMTP.
        server.greenMail.getUserManager().getUser("alice@localhost").deliver(html);
    }

    @Test
    public void aThreadOpensWithItsHtmlBodyAndItsMenuChangesTheServerCopy() throws Exception {
        server = new MailTestServer().start();
        signedIn(server);
        deliver(server, "Carol King <carol@localhost>", "Report", "Here it is");
        deliverHtml(server);
        deliver(server, "Bob Stone <bob@localhost>", "Lunch", "Shall we?");

        Activity inbox = AppStart.launch();
        // Waits until both the HTML mail and the last delivered mail show, so the whole batch has
        // synced before any tap.
        runServicesUntil(inbox, "Figures", "Shall we?");
        tap(inbox, "Carol King");
        tap(inbox, "Report");
        Activity conv = AppStart.follow(shadowOf(inbox).getNextStartedActivity());
        String text = runServicesUntil(conv, "Report");
        String web = waitForWeb(conv, "Here it is");
        // The thread shows the tapped subject but not the other mail from the same sender, so the
        // two were kept as separate threads.
        assertTrue(text, conv instanceof ConvThreadActivity && text.contains("Report") && !text.contains("Figures"));
        assertTrue(web, web.contains("Here it is"));

        conv.findViewById(R.id.icon_star).performClick();
        // Starring only queues a background request, so services are run until the server copy
        // carries FLAGGED.
        AppStart.runServicesUntil(() -> flag(server, "Report", Flags.Flag.FLAGGED));
        // The star reached only the message in this thread.
        assertTrue(!flag(server, "Figures", Flags.Flag.FLAGGED));

        // the HTML one
        tap(inbox, "Figures");
        conv = AppStart.follow(shadowOf(inbox).getNextStartedActivity());
        runServicesUntil(conv, "Figures");
        web = waitForWeb(conv, "figures");
        assertTrue(web, web.contains("And the <b>figures</b>"));

        // Marking as unread closes the screen and clears SEEN on the server for this thread only;
        // the first thread stays read, because opening it had marked it seen.
        shadowOf(conv).clickMenuItem(R.id.action_mark_as_unread);
        assertTrue(conv.isFinishing());
        AppStart.runServicesUntil(() -> !flag(server, "Figures", Flags.Flag.SEEN));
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

    @Test
    public void deleteAndMoveChangeTheServerCopyAndAPinchShowsTheOriginal() throws Exception {
        server = new MailTestServer().start();
        signedIn(server);
        // Creates server folders for the delete and move steps to land in.
        com.icegreen.greenmail.user.GreenMailUser alice = server.greenMail.getUserManager().getUser("alice@localhost");
        server.greenMail.getManagers().getImapHostManager().createMailbox(alice, "Trash");
        server.greenMail.getManagers().getImapHostManager().createMailbox(alice, "Projects");
        deliverHtml(server);
        deliver(server, "Bob Stone <bob@localhost>", "Lunch", "Shall we?");

        Activity inbox = AppStart.launch();
        runServicesUntil(inbox, "Carol King", "Shall we?");
        tap(inbox, "Carol King");
        Activity conv = AppStart.follow(shadowOf(inbox).getNextStartedActivity());
        waitForWeb(conv, "figures");
        Menu menu = ((Toolbar) conv.findViewById(R.id.toolbar)).getMenu();
        // For this account the menu offers delete and hides archive.
        assertTrue(menu.findItem(R.id.action_delete).isVisible() && !menu.findItem(R.id.action_archive).isVisible());

        // two fingers spread on the bubble: the viewer shows the whole HTML
        pinch(SettingsTest.find(conv.getWindow().getDecorView(), BubbleWebView.class));
        Activity viewer = AppStart.follow(shadowOf(conv).getNextStartedActivity());
        String web = waitForWeb(viewer, "figures");
        assertTrue(web, viewer instanceof MessageViewerActivity && web.contains("And the <b>figures</b>"));

        shadowOf(conv).clickMenuItem(R.id.action_delete);
        assertTrue(conv.isFinishing());
        // where concatenates the names of all folders that hold the subject, so equal to "Trash"
        // means the mail has left INBOX and sits only in Trash.
        AppStart.runServicesUntil(() -> where("Figures").equals("Trash"));

        // moving to the folder it is in already leaves the thread where it was; then to another
        moveTo(inbox, "INBOX");
        // Drains every service start queued so far and checks that none was a move_mail request;
        // draining also leaves only later starts for any further check.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertTrue(!"move_mail".equals(i.getStringExtra("action")));
        }
        moveTo(inbox, "Projects");
        AppStart.runServicesUntil(() -> where("Lunch").equals("Projects"));
    }

    @Test
    public void aMailOnlyTheServerFoundOpensAlone() throws Exception {
        // A month-old mail appended after the sync is reachable only through the server search.
        Activity one = openTheMailOnlyTheServerFinds("Old budget", "Budget of last year", "budget");
        String web = waitForWeb(one, "Budget of last year");
        assertTrue(web, one instanceof ConvMessageActivity && web.contains("Budget of last year"));
    }

    @Test
    public void aMailTheServerFoundByWordsWithAPlusOpens() throws Exception {
        // The query contains a plus sign and spaces, which have to reach the server search intact
        // for the mail to be found.
        Activity one = openTheMailOnlyTheServerFinds("Call +1 555 0100", "About the plans", "+1 555");
        String web = waitForWeb(one, "About the plans");
        assertTrue(web, one instanceof ConvMessageActivity);
    }

    /**
     * With Bob's mail synced, a month-old mail from Erin is put on the server only; the inbox's search asks the
     * server for the query and opens the first hit once its subject shows. Returns the screen that opens.
     */
    private Activity openTheMailOnlyTheServerFinds(String subject, String text, String query) throws Exception {
        server = new MailTestServer().start();
        signedIn(server);
        deliver(server, "Bob Stone <bob@localhost>", "Lunch", "Shall we?");
        Activity inbox = AppStart.launch();
        runServicesUntil(inbox, "Shall we?");
        MimeMessage old = new MimeMessage(javax.mail.Session.getInstance(new java.util.Properties()));
        old.setFrom(new InternetAddress("Erin Moss <erin@localhost>"));
        old.setRecipients(Message.RecipientType.TO, "alice@localhost");
        old.setSubject(subject);
        old.setText(text);
        // 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, which is more than an int holds, hence the
        // long literal.
        java.util.Date monthAgo = new java.util.Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        old.setSentDate(monthAgo);
        // Appends to the server's inbox with no flags and the old internal date, after the
        // launch's sync has already run.
        server.greenMail.getManagers().getImapHostManager()
                .getInbox(server.greenMail.getUserManager().getUser("alice@localhost")).appendMessage(old, new Flags(), monthAgo);

        shadowOf(inbox).clickMenuItem(R.id.action_search);
        Activity search = AppStart.follow(shadowOf(inbox).getNextStartedActivity());
        ((SearchView) ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView())
                .setQuery(query, false);
        tap(search, search.getString(R.string.search_more));
        runServicesUntil(search, subject);
        ListView hits = ((StickyListHeadersListView) search.findViewById(R.id.result_list)).getWrappedList();
        // Clicks the first hit, at position 0.
        hits.performItemClick(null, 0, 0);
        return AppStart.follow(shadowOf(search).getNextStartedActivity());
    }

    /** Runs the app's mail requests until the activity's web views were given the text; returns their HTML. */
    private static String waitForWeb(Activity activity, String text) throws Exception {
        // The web views get their content only after the message body is fetched in the
        // background, so services are run until the text appears.
        AppStart.runServicesUntil(() -> webText(activity.getWindow().getDecorView()).contains(text));
        return webText(activity.getWindow().getDecorView());
    }

    /** Opens Bob's thread from the inbox and picks the folder in its menu's "move to folder" list. */
    private static void moveTo(Activity inbox, String folder) {
        tap(inbox, "Bob Stone");
        Activity conv = AppStart.follow(shadowOf(inbox).getNextStartedActivity());
        shadowOf(conv).clickMenuItem(R.id.action_move_to_folder);
        ListView folders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Linear scan by folder name; the name must be in the dialog's list.
        int at = 0;
        while (!folder.equals(folders.getItemAtPosition(at))) {
            at++;
        }
        // Uses the position as the item id too.
        folders.performItemClick(null, at, at);
        // Picking a folder closes the thread screen, even when it is the folder the thread is
        // already in, as in the first call.
        assertTrue(conv.isFinishing());
    }

    /** The server's folders that hold the subject. */
    private String where(String subject) throws Exception {
        // Names are appended as found: a subject in two folders gives something like "INBOXTrash",
        // and one in no folder gives "".
        String where = "";
        // The pattern "*" lists every mailbox the user has.
        for (com.icegreen.greenmail.store.MailFolder f : server.greenMail.getManagers().getImapHostManager()
                .listMailboxes(server.greenMail.getUserManager().getUser("alice@localhost"), "*")) {
            // Only non-deleted messages count, so a copy flagged as deleted but still stored is
            // not reported.
            for (com.icegreen.greenmail.store.StoredMessage m : f.getNonDeletedMessages()) {
                where += subject.equals(m.getMimeMessage().getSubject()) ? f.getName() : "";
            }
        }
        return where;
    }

    /**
     * Sends four touch events spreading two fingers apart horizontally at y = 100. Finger 0 goes
     * down at x = 200. Finger 1 joins at step 1, and then both move. The gap between them is 220,
     * 340 and 460 px at steps 1 to 3. No up event is sent.
     */
    private static void pinch(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        for (int step = 0; step < 4; step++) {
            // At step 1, pointer index 1 is shifted into the action's index bits, telling the view
            // that the second finger went down.
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1
                    ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 200 - step * 60;
            at[1].x = 300 + step * 60;
            at[0].y = at[1].y = 100;
            // The first event reports a pointer count of 1, so only the first finger's entry is
            // used; events are spaced 20 ms apart from the same down time.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, step == 0 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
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

/*
 * Robolectric tests that drive the app's inbox screen against a GreenMail server and read folder
 * counts back from the server to confirm batch delete, swipe delete and drawer navigation. Each
 * test starts the server, signs alice in through InboxTest.signedIn, puts mail on the server,
 * launches the app, and then alternates simulated gestures with AppStart.runServicesUntil, which
 * runs the requested MailService starts until a condition holds. The gesture helpers idle the main
 * looper after dispatching, so UI callbacks finish before the next step. tearDown ends the
 * simulated process before stopping the server.
 */
package com.solnerio.fragment;

import static com.solnerio.fragment.InboxTest.deliver;
import static com.solnerio.fragment.InboxTest.endProcess;
import static com.solnerio.fragment.InboxTest.runServicesUntil;
import static com.solnerio.fragment.InboxTest.signedIn;
import static com.solnerio.fragment.InboxTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.helper.AccountHelper;
import com.solnerio.mail.IMAPClient;
import com.wemail.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** The card actions (long-press selection with a batch action, swipe) and the drawer's folders and accounts. */
@RunWith(RobolectricTestRunner.class)
public class InboxActionsTest {

    /**
     * Assigned at the start of each test and stopped in tearDown, so every test must set it before
     * anything else.
     */
    private MailTestServer server;

    @After
    public void tearDown() throws Exception {
        // endProcess resets only alice's client, so zoe's client is reset here; the drawer test
        // signs zoe in as a second account.
        IMAPClient.getInstance("zoe@localhost").reset();
        // Services and app threads end before the server stops, so no IDLE loop or task keeps
        // using a closed server.
        endProcess();
        server.stop();
    }

    /**
     * Reads the count from GreenMail's store for alice rather than through the app. The folder
     * must already exist, which is why the first test creates Trash before counting it.
     */
    private int count(String folder) throws Exception {
        GreenMailUser alice = server.greenMail.getUserManager().getUser("alice@localhost");
        return server.greenMail.getManagers().getImapHostManager().getFolder(alice, folder).getMessageCount();
    }

    /** The card list's row that shows the text. */
    private static View row(Activity screen, String text) {
        // Only the list's attached children are scanned, so the card must be laid out on screen;
        // otherwise an AssertionError is thrown.
        ListView list = screen.findViewById(R.id.group_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (InboxTest.find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no card shows " + text);
    }

    /** A finger held on the card. */
    private static void longPress(Activity screen, String text) {
        View v = InboxTest.find(row(screen, text), text);
        // Climbs from the matching text to the nearest long-clickable ancestor, since the text
        // view itself need not be long-clickable.
        while (!v.isLongClickable()) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        // Idling lets the selection's action mode come up before the next long-press or menu
        // lookup.
        ShadowLooper.idleMainLooper();
    }

    /** A finger drawn across the card from its left edge to its right, as the list gets it. */
    private static void swipe(Activity screen, String text) {
        ListView list = screen.findViewById(R.id.group_list);
        View row = row(screen, text);
        // Aims at the row's vertical middle in list coordinates, so the list routes the gesture to
        // this card.
        int y = row.getTop() + row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // Each entry is {action, x}, and x doubles as the time offset in ms: DOWN at x=10 (t+10),
        // MOVE at x=120 (t+120), UP at x=300 (t+300).
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 120}, {MotionEvent.ACTION_UP, 300}};
        for (int[] m : moves) {
            // All three events share downTime t, so the list treats them as one gesture.
            MotionEvent e = MotionEvent.obtain(t, t + m[1], m[0], m[1], y, 0);
            list.dispatchTouchEvent(e);
            // obtain takes events from a pool, so each is recycled after dispatch.
            e.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Puts a message in one of the user's server folders. */
    private void store(String user, String folder, String from, String to, String subject) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new java.util.Properties()));
        m.setFrom(new InternetAddress(from));
        m.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        m.setSubject(subject);
        m.setText(subject + "!");
        m.setSentDate(new java.util.Date());
        // saveChanges fills in derived headers before the message is stored.
        m.saveChanges();
        ImapHostManager imap = server.greenMail.getManagers().getImapHostManager();
        GreenMailUser u = server.greenMail.getUserManager().getUser(user);
        // Unlike deliver, which only reaches alice's INBOX, this writes into any folder of any
        // user. The folder is created when getFolder returns null.
        MailFolder f = imap.getFolder(u, folder);
        (f != null ? f : imap.createMailbox(u, folder)).store(m);
    }

    /** Taps a row of the drawer's folder list. */
    private static void drawerTap(Activity screen, String text) {
        ExpandableListView menu = screen.findViewById(R.id.folder_side_menu);
        View v = InboxTest.find(menu, text);
        assertTrue("the drawer shows no " + text + ": " + AppStart.screenText(screen), v != null);
        // performItemClick needs the direct child of the ExpandableListView. getPositionForView
        // then gives that row's flat position.
        while (v.getParent() != menu) {
            v = (View) v.getParent();
        }
        int pos = menu.getPositionForView(v);
        menu.performItemClick(v, pos, menu.getItemIdAtPosition(pos));
        ShadowLooper.idleMainLooper();
    }

    private static void openDrawer(Activity screen) {
        ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Opens without animation. Advancing the looper by a second lets posted drawer work run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void longPressSelectsCardsForABatchDeleteAndASwipeDeletesOne() throws Exception {
        server = new MailTestServer().start();
        signedIn(server);
        GreenMailUser alice = server.greenMail.getUserManager().getUser("alice@localhost");
        // Creates a Trash folder for the deletes to fill and for count("Trash") to read.
        server.greenMail.getManagers().getImapHostManager().createMailbox(alice, "Trash");
        deliver(server, "Bob Stone <bob@localhost>", "Lunch", "Lunch today?");
        deliver(server, "Carol King <carol@localhost>", "Report", "Here it is");
        deliver(server, "Dave Hill <dave@localhost>", "News", "Fresh");
        Activity screen = AppStart.launch();
        // The rows must exist before gestures can find them.
        runServicesUntil(screen, "Lunch today?", "Here it is", "Fresh");

        // long-press starts the selection, a second long-press adds a card; the action mode's delete takes both
        longPress(screen, "Bob Stone");
        longPress(screen, "Carol King");
        // The selection's menu offers delete but has no archive view.
        assertEquals(null, screen.findViewById(R.id.action_archive));
        screen.findViewById(R.id.action_delete).performClick();
        // Waits for both the server state (1 in INBOX, 2 in Trash) and the screen, where neither
        // sender is still shown.
        AppStart.runServicesUntil(() -> count("INBOX") == 1 && count("Trash") == 2
                && !AppStart.screenText(screen).matches("(?s).*(Bob Stone|Carol King).*"));

        // a swipe across the card deletes it too
        swipe(screen, "Dave Hill");
        // After the swipe, the last inbox message is in Trash as well: 0 and 3.
        AppStart.runServicesUntil(() -> count("INBOX") == 0 && count("Trash") == 3);

        // "Load more" with no older mail on the server: the inbox says so
        String none = screen.getString(R.string.no_more_message);
        // Checked first so the later wait cannot pass on a toast left over from an earlier step.
        assertTrue(!none.equals(ShadowToast.getTextOfLatestToast()));
        tap(screen, screen.getString(R.string.load_more));
        AppStart.runServicesUntil(() -> none.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theDrawerSwitchesToTheFoldersAndToAllInboxes() throws Exception {
        server = new MailTestServer().start();
        signedIn(server);
        // zoe is saved but not made active; zoe's mail should appear only in the all-inboxes view.
        AccountHelper.save(RuntimeEnvironment.getApplication(), server.account("zoe@localhost"));
        store("alice@localhost", "Sent", "alice@localhost", "Hal Ng <hal@localhost>", "Minutes");
        store("alice@localhost", "Trash", "Ed Lee <ed@localhost>", "alice@localhost", "Old offer");
        store("alice@localhost", "Work", "Fay Wu <fay@localhost>", "alice@localhost", "Receipt");
        deliver(server, "Bob Stone <bob@localhost>", "Lunch", "Lunch today?");
        // zoe's message should show only once the unified inbox is chosen.
        store("zoe@localhost", "INBOX", "Gus Roe <gus@localhost>", "zoe@localhost", "Tickets");
        Activity screen = AppStart.launch();
        runServicesUntil(screen, "Lunch today?");

        // the drawer lists the server's folders; each one opens and fetches its mail on pull or "Load more"
        openDrawer(screen);
        // Folder names come from the server, so the test waits for them to show.
        runServicesUntil(screen, "Trash", "Sent", screen.getString(R.string.folders));
        drawerTap(screen, screen.getString(R.string.sent));
        InboxTest.pullToRefresh(screen);
        String text = runServicesUntil(screen, "Hal Ng", "Minutes!");
        // The Sent view shows only that folder's mail, not the inbox's.
        assertTrue(text, !text.contains("Lunch today?"));
        openDrawer(screen);
        drawerTap(screen, screen.getString(R.string.trash));
        // Trash is not pulled; its mail is fetched through Load more.
        runServicesUntil(screen, screen.getString(R.string.load_more));
        tap(screen, screen.getString(R.string.load_more));
        runServicesUntil(screen, "Ed Lee", "Old offer!");
        openDrawer(screen);
        // Folders without their own string, such as Work, are listed under the Folders row, so
        // that row is tapped first.
        drawerTap(screen, screen.getString(R.string.folders));
        drawerTap(screen, "Work");
        InboxTest.pullToRefresh(screen);
        runServicesUntil(screen, "Fay Wu", "Receipt!");

        // the account list offers all inboxes: the mail of both accounts
        openDrawer(screen);
        screen.findViewById(R.id.spinner_row).performClick();
        // Gives the account list time to appear before its entry is tapped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tap(screen, screen.getString(R.string.account_list_unified_inbox));
        // Mail from both alice's and zoe's inboxes must show together.
        runServicesUntil(screen, "Bob Stone", "Lunch today?", "Gus Roe", "Tickets!");
    }
}

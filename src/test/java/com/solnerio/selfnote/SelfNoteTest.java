/*
 * Runs the self-note screen end to end on Robolectric against a local GreenMail server. Mails are
 * put straight into the account's inbox over IMAP, and the app is launched with its services run
 * until the database holds them. Then the drawer's self-note item is opened and the note list is
 * read from its adapter. Each test starts its own server before anything else, and tearDown stops
 * the services, ends the shared process state through InboxTest and stops that server.
 */
package com.solnerio.selfnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.app.AlertDialog;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.activity.ConvThreadActivity;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.activity.drawer.SideMenu;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.InboxTest;
import com.solnerio.model.SolnerioMessage;
import com.wemail.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Self notes from the drawer: the mails to oneself are listed and filtered, and a new note is sent to oneself. */
@RunWith(RobolectricTestRunner.class)
public class SelfNoteTest {

    /**
     * The signed-in account and the To of every appended mail; the tests expect only mails whose
     * sender is also this address to be listed as notes.
     */
    private static final String EMAIL = "alice@localhost";

    private final Application app = RuntimeEnvironment.getApplication();
    private MailTestServer server;

    @After
    public void tearDown() throws Exception {
        AppStart.stopServices();
        InboxTest.endProcess();
        server.stop();
    }

    @Test
    public void selfNotesAreListedFilteredAndANewOneIsSentToOneself() throws Exception {
        server = new MailTestServer().start();
        // The server must already be running, since signedIn is given it and the append calls
        // below use its IMAP port.
        InboxTest.signedIn(server);
        append(EMAIL, "Shopping", "milk and eggs");
        append(EMAIL, "Read later", "see http://example.test/page");
        // Three inbox mails, two of them from the account itself, so the note list should hold two
        // and the Bob mail should stay out.
        append("bob@localhost", "Lunch", "see you at noon");

        DrawerFragmentActivity home = (DrawerFragmentActivity) AppStart.launch();
        DataSource ds = new DataSource(app);
        // Counts every stored mail for the account, Bob's included, so the drawer opens only after
        // all three are in the database.
        AppStart.runServicesUntil(() -> ds.getMessageCount(new String[] {EMAIL}) == 3);
        home.onSystemItemSelected(SideMenu.ItemType.SELF_NOTE);
        // Runs the work that selecting the drawer item posted to the main thread, so the note list
        // view exists before it is looked up.
        ShadowLooper.idleMainLooper();
        StickyListHeadersListView notes = (StickyListHeadersListView) home.findViewById(R.id.note_list);
        // the link filter reads the type that the fetched content gives, so the contents come first
        AppStart.runServicesUntil(() -> subjects(notes).size() == 2 && fetched(notes));
        // Worked order: "Read later" was appended after "Shopping", so the list is expected newest
        // first.
        assertEquals("[Read later, Shopping]", subjects(notes).toString());

        // The test expects navigation item 2 to keep only the note that holds a link; item 0 then
        // restores the full list, so the count of three checked after sending is taken from the
        // unfiltered list.
        home.getSupportActionBar().setSelectedNavigationItem(2);
        AppStart.runServicesUntil(() -> subjects(notes).size() == 1);
        assertEquals("[Read later]", subjects(notes).toString());
        home.getSupportActionBar().setSelectedNavigationItem(0);

        shadowOf(home).clickMenuItem(R.id.action_compose);
        ShadowLooper.idleMainLooper();
        home.getSupportActionBar().getCustomView().findViewById(R.id.send_btn).performClick();
        // Sending with empty content is expected to show a dialog instead of sending; it is
        // dismissed so the second send click reaches the compose view.
        AlertDialog empty = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(empty.isShowing());
        empty.dismiss();
        ((EditText) home.findViewById(R.id.compose_layout).findViewById(R.id.content)).setText("call the plumber");
        home.getSupportActionBar().getCustomView().findViewById(R.id.send_btn).performClick();
        // the three appended mails count as received too; the fourth is the note sent through SMTP
        AppStart.runServicesUntil(() -> server.greenMail.getReceivedMessages().length == 4 && subjects(notes).size() == 3);
        // Index 3 is the fourth received mail, the sent note, after the three appended ones.
        MimeMessage note = server.greenMail.getReceivedMessages()[3];
        assertEquals(EMAIL, ((InternetAddress) note.getAllRecipients()[0]).getAddress());
        assertTrue(GreenMailUtil.getBody(note).contains("call the plumber"));

        // The click is expected to start the conversation screen, which the shadow application
        // records as the next started activity.
        notes.getWrappedList().performItemClick(null, 1, 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ConvThreadActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void loadMoreBringsANoteOlderThanTheFirstSync() throws Exception {
        server = new MailTestServer().start();
        InboxTest.signedIn(server);
        append(EMAIL, "Old note", "from last week");
        for (int i = 0; i < 15; i++) {
            append("bob@localhost", "News " + i, "nothing new");
        }
        // Seventeen mails: Old note first, fifteen from Bob, New note last.
        append(EMAIL, "New note", "from today");

        DrawerFragmentActivity home = (DrawerFragmentActivity) AppStart.launch();
        DataSource ds = new DataSource(app);
        // the first sync takes the newest 15 mails, so the old note stays on the server
        AppStart.runServicesUntil(() -> ds.getMessageCount(new String[] {EMAIL}) == 15);
        home.onSystemItemSelected(SideMenu.ItemType.SELF_NOTE);
        ShadowLooper.idleMainLooper();
        StickyListHeadersListView notes = (StickyListHeadersListView) home.findViewById(R.id.note_list);
        // with fewer than five notes the screen starts "load more" itself, which searches the server for notes to oneself
        AppStart.runServicesUntil(() -> subjects(notes).size() == 2);
        // Both notes are listed once load more has brought Old note in, the newer one first.
        assertEquals("[New note, Old note]", subjects(notes).toString());
    }

    /**
     * Reads the subject of each message item in the adapter and skips items of any other type; an
     * empty adapter gives an empty list.
     */
    private static List<String> subjects(StickyListHeadersListView notes) {
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < notes.getAdapter().getCount(); i++) {
            Object item = notes.getAdapter().getItem(i);
            if (item instanceof SolnerioMessage) {
                subjects.add(((SolnerioMessage) item).getSubject());
            }
        }
        return subjects;
    }

    /**
     * True when every message item is fully fetched. An empty list also gives true, which is why
     * the wait above checks the size as well.
     */
    private static boolean fetched(StickyListHeadersListView notes) {
        for (int i = 0; i < notes.getAdapter().getCount(); i++) {
            Object item = notes.getAdapter().getItem(i);
            if (item instanceof SolnerioMessage && !((SolnerioMessage) item).isCompleteFetch()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the mail into INBOX with IMAP APPEND, logged in as the account, so no SMTP delivery is
     * involved. Each call opens and closes its own store connection. The sent date is the current
     * time, so later calls get equal or later dates.
     */
    private void append(String from, String subject, String text) throws Exception {
        Session session = Session.getInstance(new Properties());
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(EMAIL));
        message.setSubject(subject);
        message.setSentDate(new Date());
        message.setText(text);
        Store store = session.getStore("imap");
        store.connect("127.0.0.1", server.greenMail.getImap().getPort(), EMAIL, MailTestServer.PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        inbox.appendMessages(new Message[] {message});
        store.close();
    }
}

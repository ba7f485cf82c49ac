/*
 * Tests the People tab and the recipient picker under Robolectric, with a local mail server and a
 * fake device contacts provider. DeviceContacts answers every query with the same fixed rows,
 * filling whichever columns the caller asks for, and TravelContacts swaps in a single contact.
 * Each test registers a provider, starts the server, signs in and launches the app; peopleTab also
 * appends three mails over IMAP so contacts come from the mail. The grids hold other items besides
 * contacts, so emails lists the Member addresses and pos turns an index in that list back into an
 * adapter position.
 */
package com.solnerio.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.activity.ContactProfileActivity;
import com.solnerio.activity.ConvThreadActivity;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.activity.RecipientSelectionActivity;
import com.solnerio.activity.SearchContactActivity;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.InboxTest;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.Member;
import com.wemail.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** The inbox's People tab: contacts from the mail and the device, picked into a new mail. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /**
     * The signed-in account: it sends the appended mail, and stored mail is counted under it.
     */
    private static final String EMAIL = "alice@localhost";

    /** The device's contacts, as the e-mail rows of the contacts provider give them. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Each row is id, display name and address; the field is not final so a subclass can
         * replace the rows.
         */
        String[][] contacts = {{"1", "Frank Field", "frank@example.test"}, {"2", "Grace Green", "grace@example.test"}};
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, selection and order: every query gets every row.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            for (String[] contact : contacts) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Columns ending in _id (but not photo ones) get the contact id, display_name
                    // gets the name, data1 gets the address, and any other column gets null. For
                    // the projection {_id, display_name, data1, photo_id}, a row becomes {id,
                    // name, address, null}.
                    row[i] = projection[i].endsWith("_id") && !projection[i].startsWith("photo") ? contact[0]
                            : projection[i].equals("display_name") ? contact[1]
                            : projection[i].equals("data1") ? contact[2] : null;
                }
                rows.addRow(row);
            }
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes do nothing; the tests only read contacts.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A device with one contact whose address ends in a top-level domain of more than four letters. */
    public static class TravelContacts extends DeviceContacts {
        { contacts = new String[][] {{"3", "Hal Ng", "hal@example.travel"}}; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MailTestServer server;

    @After
    public void tearDown() throws Exception {
        AppStart.stopServices();
        InboxTest.endProcess();
        server.stop();
    }

    @Test
    public void peopleTabListsMailAndDeviceContactsAndPicksOneIntoAMail() throws Exception {
        DrawerFragmentActivity home = peopleTab();
        AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.contact_list);
        // bob comes from the mail, and frank and grace from the device.
        assertTrue(emails(grid).toString(), emails(grid).containsAll(java.util.Arrays.asList(
                "bob@localhost", "frank@example.test", "grace@example.test")));

        // pos maps an index among the Members to the adapter position that the grid's calls need.
        int bob = pos(grid, emails(grid).indexOf("bob@localhost"));
        int frank = pos(grid, emails(grid).indexOf("frank@example.test"));
        Callable<Boolean> done = () -> ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_done).isVisible();
        // A long press starts picking with bob selected, and the toolbar's Done then shows.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(bob, null, grid), bob, 0);
        AppStart.runServicesUntil(done);
        // picked by mistake and taken off again: with no one to write to there is no Done
        grid.performItemClick(grid.getAdapter().getView(bob, null, grid), bob, 0);
        AppStart.runServicesUntil(() -> !done.call());
        // Bob is picked again and frank added; the header lists both addresses in that order.
        grid.performItemClick(grid.getAdapter().getView(bob, null, grid), bob, 0);
        grid.performItemClick(grid.getAdapter().getView(frank, null, grid), frank, 0);
        assertTrue(AppStart.screenText(home).contains("<bob@localhost>, <frank@example.test>"));
        AppStart.runServicesUntil(done);
        shadowOf(home).clickMenuItem(R.id.action_done);
        // Runs a second of main-looper time so the compose panel's delayed steps take effect.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(home.isComposing());
        String compose = AppStart.screenText(home);
        assertTrue(compose, compose.contains("bob@localhost") && compose.contains("frank@example.test"));
    }

    @Test
    public void aContactsMenuOpensTheMailWithThemAndTheirProfile() throws Exception {
        DrawerFragmentActivity home = peopleTab();
        AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.contact_list);
        int bob = pos(grid, emails(grid).indexOf("bob@localhost"));
        ViewGroup menu = (ViewGroup) home.findViewById(R.id.satellite_menu);
        View mask = home.findViewById(R.id.control_panel);
        // tapped by mistake: a tap on the dimmed screen closes the menu and opens nothing
        grid.performItemClick(grid.getChildAt(bob - grid.getFirstVisiblePosition()), bob, 0);
        // A single tap opens the satellite menu over a dimmed mask instead of starting a mail.
        assertTrue(mask.isShown() && menu.getChildAt(1).isShown());
        mask.performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(mask.isShown());
        // peek rather than get: no activity may have been started.
        assertNull(shadowOf(app).peekNextStartedActivity());

        // the menu's search item lists the mail with the contact
        grid.performItemClick(grid.getChildAt(bob - grid.getFirstVisiblePosition()), bob, 0);
        // Child 1 of the menu is its search item.
        menu.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Activity search = AppStart.follow(shadowOf(app).getNextStartedActivity());
        assertEquals(SearchContactActivity.class, search.getClass());
        AdapterView<?> results = ((StickyListHeadersListView) search.findViewById(R.id.result_list)).getWrappedList();
        AppStart.runServicesUntil(() -> AppStart.screenText(search).contains("Lunch again"));
        // Two results, Lunch and Lunch again; the adapter's extra row is the footer.
        assertEquals(2, results.getAdapter().getCount() - 1); // and the footer that searches the server
        // The mail to carol is not among bob's results.
        assertFalse(AppStart.screenText(search).contains("Budget"));

        // its media item opens the contact's profile
        grid.performItemClick(grid.getChildAt(bob - grid.getFirstVisiblePosition()), bob, 0);
        // Child 2 of the menu is its media item.
        menu.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Activity profile = AppStart.follow(shadowOf(app).getNextStartedActivity());
        assertEquals(ContactProfileActivity.class, profile.getClass());
        assertTrue(AppStart.screenText(profile).contains("bob@localhost"));
    }

    /** The People tab of an inbox holding two mails to bob and one to carol, with the device's contacts loaded. */
    private DrawerFragmentActivity peopleTab() throws Exception {
        // Registers the fake provider under the contacts authority, so the app reads it as the
        // device's contacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        server = new MailTestServer().start();
        InboxTest.signedIn(server);
        // Mail from alice to each address makes bob and carol contacts; bob gets two mails.
        append("bob@localhost", "Lunch");
        append("bob@localhost", "Lunch again");
        append("carol@localhost", "Budget");

        AppStart.launch();
        DataSource ds = new DataSource(app);
        // Waits for all three appended mails to be stored before the app is opened again.
        AppStart.runServicesUntil(() -> ds.getMessageCount(new String[] {EMAIL}) == 3);
        // the People tab counts the stored mail when it is made: the user opens the app again
        DrawerFragmentActivity home = (DrawerFragmentActivity) AppStart.launch();
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(2);
        AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.contact_list);
        // At least four Members: bob, carol, frank and grace.
        AppStart.runServicesUntil(() -> emails(grid).size() >= 4);
        return home;
    }

    @Test
    public void voiceMailRecipientsArePickedFromTheInboxMenu() throws Exception {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        server = new MailTestServer().start();
        InboxTest.signedIn(server);
        DrawerFragmentActivity home = (DrawerFragmentActivity) AppStart.launch();
        shadowOf(home).clickMenuItem(R.id.action_voice);
        // The picker is started for a result; its intent is kept to hand the result back below.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        android.app.Activity picker = AppStart.follow(pick);
        assertEquals(RecipientSelectionActivity.class, picker.getClass());
        StickyListHeadersListView list = (StickyListHeadersListView) picker.findViewById(R.id.contact_list);
        // Only the two device contacts are listed here, since no mail was delivered.
        AppStart.runServicesUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.getWrappedList().performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        list.getWrappedList().performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        // the recipient lists follow the field in a background task, which ends in the count of the selection
        String two = String.format(picker.getString(R.string.selection_count), 2);
        AppStart.runServicesUntil(() -> AppStart.screenText(picker).contains(two));
        shadowOf(picker).clickMenuItem(R.id.action_done);
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        // Done returns both picked addresses in to_members.
        assertEquals("[frank@example.test, grace@example.test]", result.getStringArrayListExtra("to_members").toString());

        // Handing the picker's result back to the inbox starts a conversation screen flagged to
        // compose a voice mail.
        shadowOf(home).receiveResult(pick, android.app.Activity.RESULT_OK, result);
        Intent voice = shadowOf(app).getNextStartedActivity();
        assertEquals(ConvThreadActivity.class.getName(), voice.getComponent().getClassName());
        assertTrue(voice.getBooleanExtra("is_composing_voice_mail", false));
    }

    @Test
    public void aContactWithALongTopLevelDomainIsPickedWhole() throws Exception {
        // The one contact's top-level domain, travel, has six letters.
        Robolectric.setupContentProvider(TravelContacts.class, ContactsContract.AUTHORITY);
        server = new MailTestServer().start();
        InboxTest.signedIn(server);
        DrawerFragmentActivity home = (DrawerFragmentActivity) AppStart.launch();
        shadowOf(home).clickMenuItem(R.id.action_voice);
        android.app.Activity picker = AppStart.follow(shadowOf(home).getNextStartedActivityForResult().intent);
        StickyListHeadersListView list = (StickyListHeadersListView) picker.findViewById(R.id.contact_list);
        AppStart.runServicesUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getWrappedList().performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        String one = String.format(picker.getString(R.string.selection_count), 1);
        AppStart.runServicesUntil(() -> AppStart.screenText(picker).contains(one));
        shadowOf(picker).clickMenuItem(R.id.action_done);
        // The address comes back whole, with its full top-level domain.
        assertEquals("[hal@example.travel]", shadowOf(picker).getResultIntent().getStringArrayListExtra("to_members").toString());
    }

    @Test
    public void doneInAllInboxesWritesFromTheAddressChosenInFrom() throws Exception {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        server = new MailTestServer().start();
        InboxTest.signedIn(server);
        // A second account, zoe, and the unified inbox give the From spinner more than one
        // address.
        AccountHelper.save(app, server.account("zoe@localhost"));
        AppConfigHelper.setShowingUnifiedInbox(app, true);
        InboxTest.deliver(server, "bob@localhost", "Lunch", "At noon?");
        AppStart.launch();
        // One mail is delivered to alice, so the wait is for a count of 1.
        AppStart.runServicesUntil(() -> new DataSource(app).getMessageCount(new String[] {EMAIL}) == 1);
        // the People tab counts the stored mail when it is made: the user opens the app again
        DrawerFragmentActivity home = (DrawerFragmentActivity) AppStart.launch();
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(2);
        AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.contact_list);
        AppStart.runServicesUntil(() -> emails(grid).contains("frank@example.test"));
        int frank = pos(grid, emails(grid).indexOf("frank@example.test"));
        // A long press on frank starts picking.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(frank, null, grid), frank, 0);

        // the contact tab's From offers every account's address: the mail is written from the one chosen
        Spinner from = (Spinner) home.findViewById(R.id.compose_header).findViewById(R.id.from_spinner);
        // Finds zoe's address by its text, so the spinner's order does not matter.
        for (int i = 0; i < from.getCount(); i++) {
            if (from.getItemAtPosition(i).toString().equals("zoe@localhost")) {
                from.setSelection(i);
            }
        }
        shadowOf(home).clickMenuItem(R.id.action_done);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(home.isComposing());
        Spinner composeFrom = (Spinner) home.findViewById(R.id.compose_layout).findViewById(R.id.from_spinner);
        // The compose panel's own From carries over the address chosen in the header.
        assertEquals("zoe@localhost", composeFrom.getSelectedItem().toString());
        assertTrue(AppStart.screenText(home).contains("frank@example.test"));
    }

    private static int pos(AdapterView<?> grid, int member) {
        // seen counts the Members met so far, starting at -1 so the first Member is 0, and other
        // items are skipped. With the items [header, bob, header, frank], member 1 gives position
        // 3. The result is -1 when there are fewer Members.
        for (int i = 0, seen = -1; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) instanceof Member && ++seen == member) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> emails(AdapterView<?> grid) {
        List<String> emails = new ArrayList<>();
        // A null adapter gives an empty list, so the waits can poll before the grid is filled.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof Member) {
                emails.add(((Member) item).getEmail());
            }
        }
        return emails;
    }

    private void append(String to, String subject) throws Exception {
        // A plain session is enough: the message is appended over IMAP, not sent, so no SMTP
        // settings are needed.
        Session session = Session.getInstance(new Properties());
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(EMAIL));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        message.setSubject(subject);
        message.setSentDate(new Date());
        message.setText("Body of " + subject);
        Store store = session.getStore("imap");
        // Logs in as alice on GreenMail's IMAP port and appends straight into her INBOX, skipping
        // SMTP.
        store.connect("127.0.0.1", server.greenMail.getImap().getPort(), EMAIL, MailTestServer.PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        inbox.appendMessages(new Message[] {message});
        store.close();
    }
}

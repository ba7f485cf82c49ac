/*
 * Tests the search screen against mail appended straight into the server's INBOX over IMAP. Each
 * test appends messages, launches the inbox and waits until the local database holds them, then
 * appends one dated 30 days back that the test expects only from a server search. The first test
 * covers the "search more" LoadMoreView with no keyword, local keyword matches, a server search
 * that adds the old message, opening a result, a keyword changed during a server search, and a
 * keyword with '+'. The second switches to the people tab and finds the server's mail by sender.
 * subjects reads the rows of a result list, findLoadMore walks a view tree, and append uploads one
 * message.
 */
package com.solnerio.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.activity.ConvThreadActivity;
import com.solnerio.activity.SearchActivity;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.InboxTest;
import com.solnerio.widget.LoadMoreView;
import com.wemail.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Search from the inbox's menu: local matches at once, the server's older matches on "search more". */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static final String EMAIL = "alice@localhost";
    /**
     * One day in milliseconds, 86,400,000. The long type keeps daysAgo * DAY from overflowing: 30
     * * DAY = 2,592,000,000, which is above the int maximum of 2,147,483,647.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private MailTestServer server;

    @After
    public void tearDown() throws Exception {
        // Services are stopped before the process ends and the server stops.
        AppStart.stopServices();
        InboxTest.endProcess();
        server.stop();
    }

    @Test
    public void searchShowsLocalMatchesThenTheServersOlderOnes() throws Exception {
        server = new MailTestServer().start();
        InboxTest.signedIn(server);
        append("bob@localhost", "Budget draft", "the budget for May", 1);
        append("carol@localhost", "Lunch", "see you at noon", 1);
        append("dave@localhost", "Budget final", "budget numbers attached", 2);
        append("frank@localhost", "Call me", "on +1 555 0100", 1);

        Activity inbox = AppStart.launch();
        DataSource ds = new DataSource(app);
        // All four messages must be in the database before the old one is appended, so that one is
        // reached only through the server.
        AppStart.runServicesUntil(() -> ds.getMessageCount(new String[] {EMAIL}) == 4);
        append("erin@localhost", "Old budget", "last year's budget", 30);

        shadowOf(inbox).clickMenuItem(R.id.action_search);
        Activity search = AppStart.follow(shadowOf(app).getNextStartedActivity());
        assertEquals(SearchActivity.class, search.getClass());
        // Takes the first LoadMoreView found anywhere in the window, in depth-first order.
        View searchMore = findLoadMore(search.getWindow().getDecorView());
        AppStart.runServicesUntil(() -> true);
        // With no keyword the click only shows a toast and starts no service, as the assertNull
        // below checks.
        searchMore.performClick();
        assertEquals(search.getString(R.string.search_no_keyword), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        Toolbar toolbar = (Toolbar) search.findViewById(R.id.toolbar);
        SearchView field = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        field.setQuery("budget", false);
        StickyListHeadersListView results = (StickyListHeadersListView) search.findViewById(R.id.result_list);
        // Only the two budget mails are local. Lunch and "Call me" don't match, and "Old budget"
        // was appended after the sync.
        AppStart.runServicesUntil(() -> subjects(results).size() == 2);
        assertEquals("[Budget draft, Budget final]", subjects(results).toString());

        // With a keyword set, "search more" asks the server, which adds the 30-day-old "Old
        // budget" as the third row.
        searchMore.performClick();
        AppStart.runServicesUntil(() -> subjects(results).size() == 3);
        assertEquals("[Budget draft, Budget final, Old budget]", subjects(results).toString());

        ListView list = results.getWrappedList();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The click starts ConvThreadActivity; the test only reads the intent and doesn't follow
        // it.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ConvThreadActivity.class.getName(), open.getComponent().getClassName());

        // a keyword changed while the server is still searching may search the server again
        field.setQuery("noon", false);
        // A server search for "noon" starts, and the keyword changes to "numbers" before it is
        // done.
        searchMore.performClick();
        field.setQuery("numbers", false);
        // The local results follow the new keyword, leaving only "Budget final", whose body has
        // "numbers".
        AppStart.runServicesUntil(() -> subjects(results).toString().equals("[Budget final]"));
        searchMore.performClick();
        // The second click, made after the keyword changed, must start a service again.
        assertNotNull(shadowOf(app).getNextStartedService());
        AppStart.runServicesUntil(() -> true);

        // a '+' in the keyword is looked for as itself
        field.setQuery("+1 555", false);
        // "+1 555" matches the body "on +1 555 0100" of "Call me" and nothing else.
        AppStart.runServicesUntil(() -> AppStart.screenText(search).contains("Call me"));
        assertEquals("[Call me]", subjects(results).toString());
    }

    @Test
    public void peopleTabFindsTheServersMailBySender() throws Exception {
        server = new MailTestServer().start();
        InboxTest.signedIn(server);
        append("bob@localhost", "Lunch", "ask erin@localhost too", 1);
        Activity inbox = AppStart.launch();
        DataSource ds = new DataSource(app);
        AppStart.runServicesUntil(() -> ds.getMessageCount(new String[] {EMAIL}) == 1);
        append("erin@localhost", "Old note", "hello", 30);

        shadowOf(inbox).clickMenuItem(R.id.action_search);
        Activity search = AppStart.follow(shadowOf(app).getNextStartedActivity());
        ((ViewPager) search.findViewById(R.id.view_pager)).setCurrentItem(1);
        AppStart.runServicesUntil(() -> true);
        Toolbar toolbar = (Toolbar) search.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("erin@localhost", false); // GreenMail matches FROM on the whole address
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages, so this is the people tab's result list.
        StickyListHeadersListView people = (StickyListHeadersListView) ((android.support.v4.app.FragmentActivity) search)
                .getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":1")
                .getView().findViewById(R.id.result_list);
        AppStart.runServicesUntil(() -> true);
        // Bob's local "Lunch" names erin only in its body, and the people tab shows nothing for
        // it.
        assertEquals(0, subjects(people).size());
        findLoadMore(people).performClick();
        // The click sends the people search to the server, which returns erin's 30-day-old note.
        AppStart.runServicesUntil(() -> subjects(people).size() == 1);
        assertEquals("[Old note]", subjects(people).toString());
    }

    /**
     * Each adapter item is cast to a Cursor and read for its "subject" column, so the list keeps
     * the adapter's order.
     */
    private static List<String> subjects(StickyListHeadersListView results) {
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) results.getAdapter().getItem(i);
            subjects.add(row.getString(row.getColumnIndex("subject")));
        }
        return subjects;
    }

    /**
     * Pre-order depth-first search: the view itself first, then each child in index order. Returns
     * null when the tree has no LoadMoreView.
     */
    private static View findLoadMore(View view) {
        if (view instanceof LoadMoreView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findLoadMore(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds a message from the given sender to alice with a sent date daysAgo days back, then
     * appends it to INBOX over IMAP with her login, with no SMTP delivery step.
     */
    private void append(String from, String subject, String text, int daysAgo) throws Exception {
        Session session = Session.getInstance(new Properties());
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(EMAIL));
        message.setSubject(subject);
        message.setSentDate(new Date(System.currentTimeMillis() - daysAgo * DAY));
        message.setText(text);
        Store store = session.getStore("imap");
        store.connect("127.0.0.1", server.greenMail.getImap().getPort(), EMAIL, MailTestServer.PASSWORD);
        Folder inbox = store.getFolder("INBOX");
        inbox.appendMessages(new Message[] {message});
        // The store is closed only when the append succeeds; an exception on the way leaves it
        // open.
        store.close();
    }
}

/*
 * Runs the app under Robolectric against a local mail server that holds two mails with
 * attachments, then drives the drawer's media gallery and the contact and group profiles through
 * their views. setUp delivers the mail and makes the account active before the test launches the
 * app. tearDown ends the app's process, then stops the server. The test's steps build on one
 * another: before acting on the screen, each waits through runServicesUntil for the app's
 * background work to reach a count. files counts only the grid cells that are files, and
 * openProfileFrom opens a conversation by its subject and taps its title.
 */
package com.solnerio.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.SolnerioApplication;
import com.solnerio.activity.BaseActivity;
import com.solnerio.activity.ContactProfileActivity;
import com.solnerio.activity.ConvThreadActivity;
import com.solnerio.activity.GroupProfileActivity;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.activity.drawer.SideMenu;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.InboxTest;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;
import com.wemail.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


/** The attachments gallery of the drawer, filtered and searched, and the profiles. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobTest {

    /**
     * Robolectric's application; DataSource and AccountHelper reach the app's database and
     * settings through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MailTestServer server;
    private Account account;

    @Before
    public void setUp() throws Exception {
        server = new MailTestServer().start();
        account = server.account("alice@localhost");
        // The two mails carry four attachments in all (a.png, b.png, c.pdf, plan.pdf), which is
        // the count of 4 the test waits for. Carol's mail also goes to Bob, so its conversation
        // has two people besides alice.
        AttachmentMail.deliver(server, "Bob <bob@localhost>", account.getEmail(), "Photos", "a.png", "b.png", "c.pdf");
        AttachmentMail.deliver(server, "Carol <carol@localhost>", account.getEmail() + ", Bob <bob@localhost>", "Plans", "plan.pdf");
        AccountHelper.save(app, account);
        SolnerioApplication.getInstance().setActiveAccount(account);
    }

    @After
    public void tearDown() throws Exception {
        InboxTest.endProcess();
        server.stop();
    }

    @Test
    public void theGalleryAndTheProfilesShowTheAttachmentsOfStoredMail() throws Exception {
        final DrawerFragmentActivity home = (DrawerFragmentActivity) AppStart.launch();
        final DataSource ds = new DataSource(app);
        // Waits until sync has stored all four attachment rows, so the gallery has every file as
        // soon as it opens.
        AppStart.runServicesUntil(() -> DatabaseUtils.longForQuery(ds.getDbHelper().getReadableDatabase(),
                "select count(*) from table_attachment", null) == 4);

        home.onSystemItemSelected(SideMenu.ItemType.MEDIA);
        // Runs the main thread's pending work so the media screen's views are in place before
        // findViewById looks for the grid.
        ShadowLooper.idleMainLooper();
        final AbsListView grid = (AbsListView) home.findViewById(R.id.file_grid);
        // Four files: a.png, b.png, c.pdf and plan.pdf.
        AppStart.runServicesUntil(() -> files(grid) == 4);

        // filter: images only, then search by name
        home.getSupportActionBar().setSelectedNavigationItem(2);
        // Only the two images, a.png and b.png, are left.
        AppStart.runServicesUntil(() -> files(grid) == 2);
        // Goes back to item 0 so the search below runs over every file, not just the images.
        home.getSupportActionBar().setSelectedNavigationItem(0);
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // false sets the text without submitting it; the count of 0 shows the grid follows the
        // query as it is typed.
        search.setQuery("nothing like it", false);
        AppStart.runServicesUntil(() -> files(grid) == 0);
        assertTrue(home.findViewById(R.id.empty_grid).isShown());
        search.setQuery("plan", false);
        // Only plan.pdf matches "plan".
        AppStart.runServicesUntil(() -> files(grid) == 1);

        // tapping the file opens its conversation
        int position = 0;
        // Header and filler cells have negative ids, so the first non-negative id is plan.pdf's
        // cell.
        while (grid.getAdapter().getItemId(position) < 0) {
            position++;
        }
        // The child index equals the adapter position only while the grid is scrolled to its top,
        // as it is here.
        grid.performItemClick(grid.getChildAt(position), position, 0);
        Intent conv = shadowOf(app).getNextStartedActivity();
        assertEquals(ConvThreadActivity.class.getName(), conv.getComponent().getClassName());
        // The intent must carry the thread of the mail "Plans", read straight from table_message.
        assertEquals(DatabaseUtils.longForQuery(ds.getDbHelper().getReadableDatabase(),
                "select thread_id from table_message where subject = 'Plans'", null), conv.getLongExtra("thread_id", -1));

        // the list view keeps the search; the unified gallery shows every account's files
        shadowOf(home).clickMenuItem(R.id.action_view_toggle);
        // The "plan" search is still applied, so the list shows one file.
        final StickyListHeadersListView list = (StickyListHeadersListView) home.findViewById(R.id.file_list);
        assertEquals(1, list.getCount());
        home.onSystemItemSelected(SideMenu.ItemType.UNIFIED_MEDIA);
        // The unified gallery is not held to the search and shows all four files.
        AppStart.runServicesUntil(() -> ((StickyListHeadersListView) home.findViewById(R.id.file_list)).getCount() == 4);

        // a conversation with one other person: its title opens his profile with the files he exchanged
        ContactProfileActivity bob = (ContactProfileActivity) openProfileFrom(home, "Photos");
        final AbsListView bobFiles = (AbsListView) bob.findViewById(R.id.file_grid);
        // Bob's profile shows four files: the three he sent, and plan.pdf from the mail he was
        // copied on.
        AppStart.runServicesUntil(() -> files(bobFiles) == 4);
        bob.findViewById(R.id.name).performClick();
        assertTrue(bob.isComposing());
        assertTrue(AppStart.screenText(bob), AppStart.screenText(bob).contains("bob@localhost"));

        // a group conversation: its title opens the members; tapping one starts a mail to them
        GroupProfileActivity group = (GroupProfileActivity) openProfileFrom(home, "Plans");
        ViewGroup members = (ViewGroup) group.findViewById(R.id.avatar_container);
        assertEquals(2, members.getChildCount());
        // Picks the second member; the check below expects the mail to go to the address that
        // R.id.email then shows.
        members.getChildAt(1).performClick();
        TextView name = (TextView) group.findViewById(R.id.name);
        name.performClick();
        assertTrue(group.isComposing());
        assertTrue(AppStart.screenText(group), AppStart.screenText(group).contains(((TextView) group.findViewById(R.id.email)).getText()));
    }

    /**
     * Opens the conversation of the mail with this subject the way the inbox would, taps the
     * action bar's custom view, and returns the activity that tap starts. The started-activity
     * queue is cleared first, so getNextStartedActivity gives the profile and not an earlier
     * screen.
     */
    private Activity openProfileFrom(BaseActivity home, String subject) {
        long threadId = DatabaseUtils.longForQuery(new DataSource(app).getDbHelper().getReadableDatabase(),
                "select thread_id from table_message where subject = ?", new String[] {subject});
        ConvThreadActivity conv = (ConvThreadActivity) AppStart.follow(
                home.getConvThreadIntent(MailFolderConst.WEMAIL_INBOX, threadId, -1, null));
        shadowOf(app).clearNextStartedActivities();
        conv.getSupportActionBar().getCustomView().performClick();
        return AppStart.follow(shadowOf(app).getNextStartedActivity());
    }

    /** The files the grid shows (its other cells are date headers and fillers). */
    private static int files(AbsListView grid) {
        int files = 0;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Negative ids mark the header and filler cells.
            if (grid.getAdapter().getItemId(i) >= 0) {
                files++;
            }
        }
        return files;
    }
}

/*
 * Checks the app's drafts under Robolectric with a local mail server: leaving the compose panel or
 * the reply bar keeps the text, the drawer's Drafts lists it, and reopening, sending and deleting
 * act on it. leaveDraft fills the compose panel and cancels it, and card finds a draft row by its
 * exact text so the test can tap it. Setup clears the database before the server starts and alice
 * signs in.
 */
package com.solnerio.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.activity.drawer.SideMenu;
import com.solnerio.activity.messagelist.MessageListReplyModule;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.InboxTest;
import com.solnerio.fragment.draft.DraftFragment;
import com.solnerio.model.SolnerioMessage;
import com.wemail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.mail.internet.MimeMessage;

/** Drafts left from the compose panel or the reply bar, listed in the drawer's Drafts, reopened, sent, deleted. */
@RunWith(RobolectricTestRunner.class)
public class DraftsTest {

    private MailTestServer server;

    @Before
    public void setUp() throws Exception {
        BobsMail.freshDatabase();
        server = new MailTestServer().start();
        InboxTest.signedIn(server);
    }

    @After
    public void tearDown() throws Exception {
        InboxTest.endProcess();
        server.stop();
    }

    @Test
    public void draftsAreKeptListedReopenedAndSent() throws Exception {
        DrawerFragmentActivity inbox = (DrawerFragmentActivity) AppStart.launch();
        // Two drafts with content, then an empty panel: the empty one makes no draft and shows no
        // toast.
        leaveDraft(inbox, "bob@localhost", "Trip", "Pack light");
        leaveDraft(inbox, "carol@localhost", "Budget", "See the sheet");
        // Clears earlier toasts so the null check sees only what the empty panel did.
        ShadowToast.reset();
        leaveDraft(inbox, "", "", "");
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        inbox.onSystemItemSelected(SideMenu.ItemType.DRAFT);
        ShadowLooper.idleMainLooper();
        String list = AppStart.screenText(inbox);
        assertTrue(list, list.contains("Trip") && list.contains("Pack light") && list.contains("Budget"));

        // Tapping the draft reopens it in the compose panel with its text.
        card(inbox.getWindow().getDecorView(), "Trip").performClick();
        View panel = inbox.findViewById(R.id.compose_layout);
        assertEquals("Pack light", ((EditText) panel.findViewById(R.id.content)).getText().toString());
        inbox.findViewById(R.id.send_btn).performClick();
        // Sending the draft delivers it once, and the list no longer shows it.
        AppStart.runServicesUntil(() -> server.greenMail.getReceivedMessages().length == 1);
        MimeMessage sent = server.greenMail.getReceivedMessages()[0];
        assertEquals("Trip", sent.getSubject());
        // Lets the main thread catch up before the list is read again.
        ShadowLooper.idleMainLooper();
        list = AppStart.screenText(inbox);
        assertFalse(list, list.contains("Trip"));

        inbox.onSystemItemSelected(SideMenu.ItemType.UNIFIED_DRAFT);
        ShadowLooper.idleMainLooper();
        // A long press starts the fragment's action mode; Delete is then handed to it directly.
        card(inbox.getWindow().getDecorView(), "Budget").performLongClick();
        DraftFragment drafts = (DraftFragment) inbox.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        drafts.onActionItemClicked(drafts.getActionMode(), new RoboMenuItem(R.id.action_delete));
        ArrayList<SolnerioMessage> left = new ArrayList<>();
        new DataSource(inbox).getDraftMessages(null, left);
        // Trip was sent and Budget deleted, and the empty panel never made a draft, so none is
        // left.
        assertEquals(0, left.size());
    }

    @Test
    public void aReplyLeftUnsentReopensInTheReplyBar() throws Exception {
        BobsMail.deliver(server);
        DrawerFragmentActivity inbox = (DrawerFragmentActivity) AppStart.launch();
        Activity conv = BobsMail.openConversation(inbox);
        conv.findViewById(R.id.reply_btn).performClick();
        ((EditText) replyBubble(conv).findViewById(R.id.content)).setText("Maybe later");
        // Back with an unsent reply asks what to do; the neutral button keeps it as a draft and
        // closes the conversation.
        conv.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(conv.isFinishing());

        inbox.onSystemItemSelected(SideMenu.ItemType.DRAFT);
        ShadowLooper.idleMainLooper();
        card(inbox.getWindow().getDecorView(), "Maybe later").performClick();
        // A reply draft opens its conversation rather than the compose panel.
        Activity reopened = AppStart.follow(shadowOf(inbox).getNextStartedActivity());
        EditText content = (EditText) replyBubble(reopened).findViewById(R.id.content);
        // The draft text is filled in by background work, so the test waits for it.
        AppStart.runServicesUntil(() -> content.getText().length() > 0);
        assertEquals("Maybe later", content.getText().toString());
    }

    private View replyBubble(Activity conv) throws Exception {
        Field replyModule = conv.getClass().getDeclaredField("mReplyModule");
        replyModule.setAccessible(true);
        return ((MessageListReplyModule) replyModule.get(conv)).getLayout();
    }

    /**
     * Opens compose with the floating button, fills the fields and cancels; the cancel is what
     * keeps the draft.
     */
    private void leaveDraft(Activity activity, String to, String subject, String text) {
        activity.findViewById(R.id.floating_compose_btn).performClick();
        View panel = activity.findViewById(R.id.compose_layout);
        ((EditText) panel.findViewById(R.id.to)).setText(to);
        ((EditText) panel.findViewById(R.id.subject)).setText(subject);
        ((EditText) panel.findViewById(R.id.content)).setText(text);
        activity.findViewById(R.id.cancel_send_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The draft card (a row of the list) that shows the text. */
    private View card(View view, String text) {
        // Depth-first search: the first TextView with exactly this text wins, and the loop climbs
        // to the view whose parent is the RecyclerView, which is the row.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            while (!(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = card(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when no TextView in this subtree shows the text.
        return null;
    }
}

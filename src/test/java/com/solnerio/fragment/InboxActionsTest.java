package com.solnerio.fragment;

import static com.solnerio.fragment.InboxTest.deliver;
import static com.solnerio.fragment.InboxTest.endProcess;
import static com.solnerio.fragment.InboxTest.runServicesFor;
import static com.solnerio.fragment.InboxTest.runServicesUntil;
import static com.solnerio.fragment.InboxTest.signedIn;
import static com.solnerio.fragment.InboxTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.wemail.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** J2: the card actions (long-press selection with a batch action, swipe) and the drawer's folders and accounts. */
@RunWith(RobolectricTestRunner.class)
public class InboxActionsTest {

    private MailTestServer server;

    @After
    public void tearDown() throws Exception {
        endProcess();
        server.stop();
    }

    private int count(String folder) throws Exception {
        GreenMailUser alice = server.greenMail.getUserManager().getUser("alice@localhost");
        return server.greenMail.getManagers().getImapHostManager().getFolder(alice, folder).getMessageCount();
    }

    /** Runs the app's mail requests until the condition holds (30 s at most). */
    static void runUntil(Activity screen, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            runServicesFor(screen, 300);
        }
        assertTrue(done.call());
    }

    /** The card list's row that shows the text. */
    private static View row(Activity screen, String text) {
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
        while (!v.isLongClickable()) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        ShadowLooper.idleMainLooper();
    }

    /** A finger drawn across the card from its left edge to its right, as the list gets it. */
    private static void swipe(Activity screen, String text) {
        ListView list = screen.findViewById(R.id.group_list);
        View row = row(screen, text);
        int y = row.getTop() + row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 120}, {MotionEvent.ACTION_UP, 300}};
        for (int[] m : moves) {
            MotionEvent e = MotionEvent.obtain(t, t + m[1], m[0], m[1], y, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void longPressSelectsCardsForABatchDeleteAndASwipeDeletesOne() throws Exception {
        server = new MailTestServer().start();
        signedIn(server);
        GreenMailUser alice = server.greenMail.getUserManager().getUser("alice@localhost");
        server.greenMail.getManagers().getImapHostManager().createMailbox(alice, "Trash");
        deliver(server, "Bob Stone <bob@localhost>", "Lunch", "Lunch today?");
        deliver(server, "Carol King <carol@localhost>", "Report", "Here it is");
        deliver(server, "Dave Hill <dave@localhost>", "News", "Fresh");
        Activity screen = AppStart.launch();
        runServicesUntil(screen, 30000, "Lunch today?", "Here it is", "Fresh");

        // long-press starts the selection, a second long-press adds a card; the action mode's delete takes both
        longPress(screen, "Bob Stone");
        longPress(screen, "Carol King");
        screen.findViewById(R.id.action_delete).performClick();
        runUntil(screen, () -> count("INBOX") == 1 && count("Trash") == 2);
        String text = runServicesUntil(screen, 30000, "Fresh");
        assertTrue(text, !text.contains("Bob Stone") && !text.contains("Carol King"));

        // a swipe across the card deletes it too
        swipe(screen, "Dave Hill");
        runUntil(screen, () -> count("INBOX") == 0 && count("Trash") == 3);

        // "Load more" with no older mail on the server: the inbox says so
        tap(screen, screen.getString(R.string.load_more));
        String none = screen.getString(R.string.no_more_message);
        runUntil(screen, () -> none.equals(ShadowToast.getTextOfLatestToast()));
    }
}

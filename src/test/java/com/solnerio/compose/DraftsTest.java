package com.solnerio.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.SolnerioApplication;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.activity.drawer.SideMenu;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;
import com.wemail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import javax.mail.internet.MimeMessage;

/** J7: drafts left from the compose panel, listed in the drawer's Drafts, reopened and sent. */
@RunWith(RobolectricTestRunner.class)
public class DraftsTest {

    private MailTestServer server;

    @Before
    public void setUp() {
        server = new MailTestServer().start();
        Account account = server.account("alice@localhost");
        AccountHelper.save(RuntimeEnvironment.getApplication(), account);
        SolnerioApplication.getInstance().setActiveAccount(account);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void draftsAreKeptListedReopenedAndSent() throws Exception {
        DrawerFragmentActivity inbox = (DrawerFragmentActivity) AppStart.launch();
        leaveDraft(inbox, "bob@localhost", "Trip", "Pack light");
        leaveDraft(inbox, "carol@localhost", "Budget", "See the sheet");
        ShadowToast.reset();
        leaveDraft(inbox, "", "", "");
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        inbox.onSystemItemSelected(SideMenu.ItemType.DRAFT);
        ShadowLooper.idleMainLooper();
        String list = AppStart.screenText(inbox);
        assertTrue(list, list.contains("Trip") && list.contains("Pack light") && list.contains("Budget"));

        card(inbox.getWindow().getDecorView(), "Trip").performClick();
        View panel = inbox.findViewById(R.id.compose_layout);
        assertEquals("Pack light", ((EditText) panel.findViewById(R.id.content)).getText().toString());
        inbox.findViewById(R.id.send_btn).performClick();
        new MailServiceRunner().runUntil(() -> server.greenMail.getReceivedMessages().length == 1);
        MimeMessage sent = server.greenMail.getReceivedMessages()[0];
        assertEquals("Trip", sent.getSubject());
        ShadowLooper.idleMainLooper();
        list = AppStart.screenText(inbox);
        assertFalse(list, list.contains("Trip"));
        assertTrue(list, list.contains("Budget"));
    }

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
        return null;
    }
}

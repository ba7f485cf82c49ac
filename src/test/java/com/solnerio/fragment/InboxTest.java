package com.solnerio.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.SolnerioApplication;
import com.solnerio.helper.AccountHelper;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.widget.materialswiperefresh.SwipeRefreshLayout;
import com.wemail.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** The inbox as cards, from the app's start; the mail comes from GreenMail through MailService. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    private MailTestServer server;

    @After
    public void tearDown() throws Exception {
        endProcess();
        server.stop();
    }

    /**
     * Ends the app's process as Android would; the tests share one JVM. Destroys MailService and ends the app's
     * background threads (IDLE loops are interrupted, and their connection closed; a task worker ends with its queue),
     * so that none runs on into the next test; then drops what the process keeps in statics (IMAP connections, event
     * channels with the screens' subscribers, the database helper, the account cache).
     */
    public static void endProcess() throws Exception {
        AppStart.stopServices();
        long deadline = System.currentTimeMillis() + 60000;
        for (List<Thread> running; !(running = appThreads()).isEmpty(); Thread.sleep(50)) {
            for (Thread thread : running) {
                if (thread.getName().startsWith("idle:") && !thread.isInterrupted()) {
                    thread.interrupt();
                    IMAPClient.getInstance("alice@localhost").reset();
                }
            }
            assertTrue("still running: " + running, System.currentTimeMillis() < deadline);
        }
        IMAPClient.getInstance("alice@localhost").reset();
        java.lang.reflect.Field channels = com.solnerio.logging.ChannelLogger.class.getDeclaredField("channels");
        channels.setAccessible(true);
        ((java.util.Map<?, ?>) channels.get(null)).clear();
        java.lang.reflect.Field db = com.solnerio.database.DatabaseHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        java.lang.reflect.Field accounts = AccountHelper.class.getDeclaredField("isAccountCacheValid");
        accounts.setAccessible(true);
        accounts.set(null, false);
    }

    /** The threads other than this one that run the app's code. */
    private static List<Thread> appThreads() {
        List<Thread> running = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.solnerio.")) {
                    running.add(thread.getKey());
                    break;
                }
            }
        }
        return running;
    }

    /** Starts the server and stores its account as the active one, as after sign-in. */
    public static Account signedIn(MailTestServer server) {
        Account account = server.account("alice@localhost");
        AccountHelper.save(RuntimeEnvironment.getApplication(), account);
        SolnerioApplication.getInstance().setActiveAccount(account);
        return account;
    }

    public static MimeMessage deliver(MailTestServer server, String from, String subject, String body) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new java.util.Properties()));
        m.setFrom(new InternetAddress(from));
        m.setRecipient(Message.RecipientType.TO, new InternetAddress("alice@localhost"));
        m.setSubject(subject);
        m.setText(body);
        m.setSentDate(new java.util.Date());
        m.saveChanges();
        server.greenMail.getUserManager().getUser("alice@localhost").deliver(m);
        return m;
    }

    /** Runs the MailService starts the app asks for until the screen shows all the texts; returns the screen's text. */
    public static String runServicesUntil(Activity activity, String... texts) throws Exception {
        AppStart.runServicesUntil(() -> java.util.Arrays.stream(texts).allMatch(AppStart.screenText(activity)::contains));
        return AppStart.screenText(activity);
    }

    /** What the pull-down gesture on the card list ends in: its refresh listener. */
    public static void pullToRefresh(Activity activity) throws Exception {
        SwipeRefreshLayout ptr = activity.findViewById(R.id.ptr_layout);
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(ptr)).onRefresh();
    }

    /** Clicks the nearest clickable view around the first visible text. */
    public static void tap(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text, v != null);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void syncedMailShowsAsCardsByGroupNewestFirst() throws Exception {
        server = new MailTestServer().start();
        signedIn(server);
        for (String subject : new String[] {"Lunch", "Dinner", "Tea", "Walk"}) {
            deliver(server, "Bob Stone <bob@localhost>", subject, subject + " today?");
        }
        deliver(server, "Carol King <carol@localhost>", "Report", "Here it is");

        Activity screen = AppStart.launch();
        String text = runServicesUntil(screen, "Bob Stone", "Walk today?", "Here it is");
        System.out.println("--- inbox\n" + text);
        assertTrue(text, text.indexOf("Carol King") < text.indexOf("Bob Stone"));
        assertTrue(text, !text.contains("Lunch"));

        // pull to refresh brings a message delivered since
        deliver(server, "Dave Hill <dave@localhost>", "News", "Fresh");
        pullToRefresh(screen);
        text = runServicesUntil(screen, "Dave Hill", "Fresh");
        assertTrue(text, text.indexOf("Dave Hill") < text.indexOf("Carol King"));

        // the group of four opens on tap; "more" leads to the thread list
        tap(screen, "Bob Stone");
        text = AppStart.screenText(screen);
        assertTrue(text, text.contains("Tea") && !text.contains("Lunch"));
        tap(screen, screen.getString(R.string.more));
        Activity list = AppStart.follow(shadowOf(screen).getNextStartedActivity());
        text = AppStart.screenText(list);
        System.out.println("--- " + list.getClass().getSimpleName() + "\n" + text);
        assertTrue(text, text.contains("Lunch") && text.contains("Walk") && !text.contains("Carol"));
    }
}

/*
 * Drives MailService through the MailServiceHelper, MessageSender, MessageSeenHelper,
 * ThreadActions and LocalPushHelper calls against GreenMail, and checks both the app's database
 * and the server's mailboxes. setUp starts a server and saves a verified account that it makes
 * active. Each test queues work, then runUntil has the services run the account's task queue until
 * a condition holds with the queue empty. tearDown must stop IDLE while the services still run,
 * because runUntil needs them to carry out the stop task. Only after that are the services
 * stopped, the account's IMAPClient reset and the server stopped.
 */
package com.solnerio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.SolnerioApplication;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.helper.LocalPushHelper;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.mail.IMAPClient;
import com.solnerio.mail2.MessageSeenHelper;
import com.solnerio.mail2.MessageSender;
import com.solnerio.mail2.ThreadActions;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** MailService started with the intents MailServiceHelper sends, for an account on GreenMail. */
@RunWith(RobolectricTestRunner.class)
public class MailServiceTest {

    /**
     * Static so it outlives each test instance; JUnit makes a new instance per test, so the
     * initializer below gives alice1@localhost, alice2@localhost and so on.
     */
    private static int accounts;

    private final Application app = RuntimeEnvironment.getApplication();
    // a new address for each test: LocalPushHelper and IMAPClient keep per-account state for the process
    private final String email = "alice" + (++accounts) + "@localhost";
    private MailTestServer server;
    private GreenMailUser user;
    private ImapHostManager imap;
    private DataSource ds;

    @Before
    public void setUp() throws Exception {
        server = new MailTestServer().start();
        Account account = server.account(email);
        // The GreenMail user and IMAP manager are used to deliver mail and to inspect the server's
        // mailboxes directly, without the app.
        user = server.greenMail.getManagers().getUserManager().getUserByEmail(email);
        imap = server.greenMail.getManagers().getImapHostManager();
        // stored and made active as the login screens store a new account
        account.setVerified(true);
        account.setPushGuid("guid"); // Robolectric's AccountManager takes no null user data
        account.save(app);
        SolnerioApplication.getInstance().setActiveAccount(account);
        ds = new DataSource(app);
    }

    @After
    public void tearDown() throws Exception {
        MailServiceHelper.stopIdle(app, ds, email);
        // Waits until no thread is blocked in IMAP IDLE, running the queued stop task along the
        // way.
        runUntil(() -> !idling());
        AppStart.stopServices();
        IMAPClient.getInstance(email).reset();
        server.stop();
    }

    @Test
    public void loadAndCheckNewMailStoreTheServersMailAsThreadsAndGroups() throws Exception {
        deliver("bob@localhost", "Lunch", "<1@bob>", null);
        deliver("carol@localhost", "Report", "<2@carol>", null);
        // as the login screens do for a new account
        MailServiceHelper.loadOldMail(app, ds, email, 15,
                GroupCardUtil.getRequestCode(email, Account.PROVIDER_OTHER_IMAP, MailFolderConst.WEMAIL_INBOX), true);
        runUntil(() -> threads().size() == 2);

        Thread.sleep(1000); // IMAP dates count seconds: only a later reply becomes the thread's latest mail
        // The In-Reply-To names the first Lunch mail's fixed Message-ID, so the test expects the
        // reply to join that thread rather than start a third.
        deliver("bob@localhost", "Re: Lunch", "<3@bob>", "<1@bob>");
        MailServiceHelper.checkNewMail(app, ds, email, true);
        runUntil(() -> thread("Lunch").getMessageCount() == 2);
        assertEquals(2, threads().size());
        assertTrue(thread("Lunch").getGroupId() != thread("Report").getGroupId());
        // The thread's latest message must be the reply, whose body deliver wrote as "Body of Re:
        // Lunch".
        assertTrue(ds.getMessageByMessageId(thread("Lunch").getLatestMessageId()).getContent().contains("Body of Re: Lunch"));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size()); // for the new mail only

        // a mail whose whole body is a forwarded mail is stored too
        Session session = Session.getInstance(new Properties());
        MimeMessage forwarded = new MimeMessage(session);
        forwarded.setSubject("Plans");
        forwarded.setText("Meet at six");
        MimeMessage forward = new MimeMessage(session);
        forward.setFrom(new InternetAddress("dave@localhost"));
        forward.setRecipient(Message.RecipientType.TO, new InternetAddress(email));
        forward.setSubject("Fwd: Plans");
        // The whole body is the inner message as message/rfc822; saveChanges writes the headers
        // before GreenMail delivers it.
        forward.setContent(forwarded, "message/rfc822");
        forward.saveChanges();
        user.deliver(forward);
        MailServiceHelper.checkNewMail(app, ds, email, true);
        // A third thread proves the forward was stored as a mail of its own.
        runUntil(() -> threads().size() == 3);
    }

    @Test
    public void sendMailGoesOutThroughSmtp() throws Exception {
        ArrayList<Member> to = new ArrayList<>(Arrays.asList(new Member("Bob", "bob@localhost")));
        // A one-element array, because the callback lambda cannot assign a local; it receives the
        // pending message's id.
        long[] pending = new long[1];
        MessageSender.sendMessage(app, email, ds, email, to, new ArrayList<Member>(), new ArrayList<Member>(),
                "Hello Bob", "Hi Bob", "<p>Hi Bob</p>", null, null, new Date(), 0, (id, threadId) -> pending[0] = id);
        // Polls the pending row until the app marks it sent.
        runUntil(() -> ds.getPendingToSendMessage(pending[0]).isSent());

        // Index 0 is the sent mail, as this test delivers nothing else to the server.
        MimeMessage sent = server.greenMail.getReceivedMessages()[0];
        assertEquals("Hello Bob", sent.getSubject());
        assertEquals("bob@localhost", ((InternetAddress) sent.getRecipients(Message.RecipientType.TO)[0]).getAddress());
    }

    @Test
    public void seenMoveAndDeleteChangeTheServersCopy() throws Exception {
        // The Trash mailbox is made on the server before any mail, so the delete below has a
        // folder to move into.
        imap.createMailbox(user, "Trash");
        deliver("bob@localhost", "Lunch", "<1@bob>", null);
        deliver("carol@localhost", "Report", "<2@carol>", null);
        MailServiceHelper.listFolder(app, ds, email);
        MailServiceHelper.checkNewMail(app, ds, email, true);
        runUntil(() -> threads().size() == 2);

        MessageSeenHelper.setMessageSeen(app, ds, email, thread("Lunch").getLatestMessageId(), true);
        // Checks the flag on the server's copy, found by subject, not on the app's copy.
        runUntil(() -> inbox("Lunch").getFlags().contains(Flags.Flag.SEEN));

        long report = thread("Report").getId();
        ThreadActions.deleteThread(app, ds, email, report);
        // Deleting moves the Report mail: Trash goes from 0 to 1 and the inbox keeps only Lunch.
        runUntil(() -> imap.getFolder(user, "Trash").getMessageCount() == 1);
        assertEquals(1, imap.getInbox(user).getMessageCount());
        // deleting it again, as from a screen opened before, changes nothing
        ThreadActions.deleteThread(app, ds, email, report);
        // A condition that is always true still returns only once the task queue is empty, so the
        // second delete has run before the count is checked.
        runUntil(() -> true);
        assertEquals(1, imap.getFolder(user, "Trash").getMessageCount());

        long trashUid = imap.getFolder(user, "Trash").getMessages().get(0).getUid();
        // Removes the moved mail by its UID in Trash; the test expects Trash to end empty.
        MailServiceHelper.deleteMail(app, ds, email, new long[] {trashUid}, "Trash");
        runUntil(() -> imap.getFolder(user, "Trash").getMessageCount() == 0);
    }

    @Test
    public void idleBringsMailDeliveredWhileIdlingIntoTheDatabase() throws Exception {
        // as after a new-mail notification: local push is turned on and IDLE is queued
        LocalPushHelper.recordShowNotification(app, ds, email);
        // Waits until the IDLE thread is actually inside IMAP IDLE, so the next mail arrives while
        // it idles.
        runUntil(MailServiceTest::idling);

        deliver("bob@localhost", "Ping", "<9@bob>", null);
        // No check for new mail is queued here, so only IDLE can bring the mail into the database.
        runUntil(() -> threads().size() == 1);
        assertEquals("Ping", threads().get(0).getSubject());
    }

    private void deliver(String from, String subject, String messageId, String inReplyTo) throws Exception {
        // JavaMail's saveChanges calls updateMessageID, which would replace the set Message-ID
        // with a generated one; the empty override keeps the fixed ids that In-Reply-To refers to.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties())) {
            @Override
            protected void updateMessageID() {
            }
        };
        message.setFrom(new InternetAddress(from));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(email));
        message.setSubject(subject);
        message.setSentDate(new Date());
        message.setText("Body of " + subject);
        message.setHeader("Message-ID", messageId);
        if (inReplyTo != null) {
            message.setHeader("In-Reply-To", inReplyTo);
        }
        user.deliver(message);
    }

    private StoredMessage inbox(String subject) throws Exception {
        // Looks on the server, matching the exact subject; the first match is returned.
        for (StoredMessage message : imap.getInbox(user).getMessages()) {
            if (message.getMimeMessage().getSubject().equals(subject)) {
                return message;
            }
        }
        throw new AssertionError("no " + subject + " in the inbox");
    }

    private List<MessageThread> threads() {
        List<MessageThread> threads = new ArrayList<>();
        // Reloaded from the database on each call, so each poll in runUntil sees the current
        // threads.
        ds.loadThreads(email, threads);
        return threads;
    }

    private MessageThread thread(String subject) {
        for (MessageThread thread : threads()) {
            // endsWith lets "Lunch" also match "Re: Lunch"; the first thread in the order
            // loadThreads gives is returned.
            if (thread.getSubject().endsWith(subject)) {
                return thread;
            }
        }
        throw new AssertionError("no thread " + subject);
    }

    /** True while the service's IDLE thread waits in IMAP IDLE. */
    public static boolean idling() {
        // A thread named with the idle: prefix only counts while some frame of its current stack
        // is IMAPFolder.idle, not merely while the thread exists.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().startsWith("idle:")) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().endsWith("IMAPFolder") && frame.getMethodName().equals("idle")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs the app's MailService starts until the condition holds and the account's task queue is empty. A task queued
     * while the worker was finishing is picked up by the app's own execute_pending_tasks intent.
     */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        AppStart.runServicesUntil(() -> {
            // The condition is tested only on an empty queue. Otherwise the tasks are run and
            // false is returned, so runServicesUntil goes another round.
            if (ds.getNextTask(email) == null) {
                return condition.call();
            }
            MailServiceHelper.executeTasks(app, email);
            return false;
        });
    }
}

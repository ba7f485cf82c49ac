package com.solnerio.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.SolnerioApplication;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.activity.messagelist.MessageListReplyModule;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.Account;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.service.MailService;
import com.wemail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import java.util.function.BooleanSupplier;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/** J4: compose a new mail from the inbox and send it. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

    private MailTestServer server;
    private Account account;

    @Before
    public void setUp() {
        server = new MailTestServer().start();
        account = server.account("alice@localhost");
        AccountHelper.save(RuntimeEnvironment.getApplication(), account);
        SolnerioApplication.getInstance().setActiveAccount(account);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void composeFromTheInboxSendsTheMailWithItsAttachment() throws Exception {
        Activity inbox = AppStart.launch();
        shadowOf(inbox).clickMenuItem(R.id.action_compose);
        View panel = inbox.findViewById(R.id.compose_layout);
        ((EditText) panel.findViewById(R.id.subject)).setText("Lunch");
        ((EditText) panel.findViewById(R.id.content)).setText("At noon?");
        File file = new File(inbox.getFilesDir(), "menu.txt");
        Files.write(file.toPath(), "soup".getBytes());
        panel.findViewById(R.id.attachment_button).performClick();
        shadowOf(inbox).receiveResult(shadowOf(inbox).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        inbox.findViewById(R.id.send_btn).performClick();
        assertEquals(inbox.getString(R.string.no_recipient_warning), ShadowToast.getTextOfLatestToast());

        ((EditText) panel.findViewById(R.id.to)).setText("bob@localhost, carol@localhost");
        inbox.findViewById(R.id.send_btn).performClick();
        runMailService(2);
        MimeMessage got = server.greenMail.getReceivedMessages()[0];
        assertEquals("Lunch", got.getSubject());
        assertEquals(2, got.getAllRecipients().length);
        String whole = GreenMailUtil.getWholeMessage(got);
        assertTrue(whole, whole.contains("At noon?") && whole.contains("filename=menu.txt"));
    }

    @Test
    public void aMailThatCannotGoOutIsKeptAsADraftAndTheUserIsTold() throws Exception {
        Activity inbox = AppStart.launch();
        server.greenMail.getSmtp().stopService();
        shadowOf(inbox).clickMenuItem(R.id.action_compose);
        View panel = inbox.findViewById(R.id.compose_layout);
        ((EditText) panel.findViewById(R.id.to)).setText("bob@localhost");
        ((EditText) panel.findViewById(R.id.subject)).setText("Lunch");
        ((EditText) panel.findViewById(R.id.content)).setText("At noon?");
        inbox.findViewById(R.id.send_btn).performClick();

        NotificationManager notifications = inbox.getSystemService(NotificationManager.class);
        runMailServiceUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        String title = shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString();
        assertEquals(inbox.getResources().getQuantityString(R.plurals.fail_to_send, 1, "Lunch", 1), title);
        ArrayList<SolnerioMessage> drafts = new ArrayList<>();
        new DataSource(inbox).getDraftMessages("alice@localhost", drafts);
        assertEquals("Lunch", drafts.get(0).getSubject());
    }

    @Test
    public void replyAllFromTheConversationAnswersEveryoneAndKeepsASentCopy() throws Exception {
        GreenMailUser alice = server.greenMail.setUser("alice@localhost", MailTestServer.PASSWORD);
        server.greenMail.getManagers().getImapHostManager().createMailbox(alice, "Sent");
        AppConfigHelper.setCustomImapCopySent(RuntimeEnvironment.getApplication(), "alice@localhost", true);
        MimeMessage first = new MimeMessage(GreenMailUtil.getSession(server.greenMail.getSmtp().getServerSetup())) {
            @Override
            protected void updateMessageID() throws MessagingException {
                setHeader("Message-ID", "<plans-1@localhost>");
            }
        };
        first.setFrom("Bob <bob@localhost>");
        first.setRecipients(Message.RecipientType.TO, "alice@localhost");
        first.setRecipients(Message.RecipientType.CC, "carol@localhost");
        first.setSubject("Plans");
        first.setText("Shall we meet?");
        first.saveChanges();
        alice.deliver(first);

        DrawerFragmentActivity inbox = (DrawerFragmentActivity) AppStart.launch();
        DataSource ds = new DataSource(inbox);
        runMailServiceUntil(() -> ds.getThreadIdFromMessageByHeaderMessageId("alice@localhost", "plans-1@localhost") > 0);
        inbox.goToConvThread(MailFolderConst.WEMAIL_INBOX,
                ds.getThreadIdFromMessageByHeaderMessageId("alice@localhost", "plans-1@localhost"), -1);
        Activity conv = AppStart.follow(shadowOf(inbox).getNextStartedActivity());
        conv.findViewById(R.id.reply_all_btn).performClick();
        java.lang.reflect.Field replyModule = conv.getClass().getDeclaredField("mReplyModule");
        replyModule.setAccessible(true);
        View bubble = ((MessageListReplyModule) replyModule.get(conv)).getLayout();
        ((EditText) bubble.findViewById(R.id.content)).setText("Yes, at noon.");
        conv.findViewById(R.id.send_btn).performClick();

        runMailServiceUntil(() -> server.greenMail.getReceivedMessages().length == 3);
        MimeMessage reply = server.greenMail.getReceivedMessages()[2];
        assertEquals("<plans-1@localhost>", reply.getHeader("In-Reply-To", null));
        assertEquals("<plans-1@localhost>", reply.getHeader("References", null));
        assertEquals(2, reply.getAllRecipients().length);
        assertTrue(GreenMailUtil.getBody(reply).contains("Shall we meet?"));
        runMailServiceUntil(() -> sentCopies(alice) == 1);
        assertEquals(1, sentCopies(alice));
        String original = reply.getHeader("In-Reply-To", null).replaceAll("[<>]", "");
        assertEquals(ds.getThreadIdFromMessageByHeaderMessageId("alice@localhost", original),
                ds.getThreadIdFromMessageByHeaderMessageId("alice@localhost", reply.getMessageID().replaceAll("[<>]", "")));
    }

    private int sentCopies(GreenMailUser user) {
        try {
            return server.greenMail.getManagers().getImapHostManager().getFolder(user, "Sent").getMessageCount();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private ServiceController<MailService> service;

    private void runMailService(int mails) {
        runMailServiceUntil(() -> server.greenMail.getReceivedMessages().length >= mails);
    }

    /** Runs the MailService starts the app asked for until the condition holds. */
    private void runMailServiceUntil(BooleanSupplier done) {
        Application app = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline && !done.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && intent.getComponent().getClassName().equals(MailService.class.getName())) {
                System.out.println("MailService " + intent.getStringExtra("action"));
                if (service == null) {
                    service = Robolectric.buildService(MailService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, 1);
            } else {
                server.greenMail.waitForIncomingEmail(200, 100);
            }
        }
    }
}

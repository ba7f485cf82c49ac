package com.solnerio.compose;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.database.DatabaseHelper;
import com.solnerio.model.SolnerioMessage;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/** Bob's mail "Plans" (Message-ID plans-1@localhost) to alice, cc carol, and its conversation on screen. */
class BobsMail {

    /**
     * The app keeps its database helper in a static field; each test starts from an empty database,
     * and with its own AsyncTask thread, so that a task left over from an earlier test holds up none.
     */
    static void freshDatabase() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Delivers Bob's mail, starts the app and opens the conversation as a card tap does. */
    static Activity openConversation(MailTestServer server) throws Exception {
        deliver(server);
        return openConversation((DrawerFragmentActivity) AppStart.launch());
    }

    static void deliver(MailTestServer server) throws Exception {
        GreenMailUser alice = server.greenMail.setUser("alice@localhost", MailTestServer.PASSWORD);
        MimeMessage first = withMessageId(server, "plans-1@localhost");
        first.setFrom("Bob <bob@localhost>");
        first.setRecipients(Message.RecipientType.TO, "alice@localhost");
        first.setRecipients(Message.RecipientType.CC, "carol@localhost");
        first.setSubject("Plans");
        first.setText("Shall we meet?");
        first.saveChanges();
        alice.deliver(first);
    }

    /** A new mail whose Message-ID stays the given one when it is saved. */
    static MimeMessage withMessageId(MailTestServer server, String id) {
        return new MimeMessage(GreenMailUtil.getSession(server.greenMail.getSmtp().getServerSetup())) {
            @Override
            protected void updateMessageID() throws MessagingException {
                setHeader("Message-ID", "<" + id + ">");
            }
        };
    }

    /** Syncs until Bob's mail is stored, then opens its conversation from the inbox. */
    static Activity openConversation(DrawerFragmentActivity inbox) throws Exception {
        DataSource ds = new DataSource(inbox);
        AppStart.runServicesUntil(() -> ds.getThreadIdFromMessageByHeaderMessageId("alice@localhost", "plans-1@localhost") > 0);
        inbox.goToConvThread(MailFolderConst.WEMAIL_INBOX,
                ds.getThreadIdFromMessageByHeaderMessageId("alice@localhost", "plans-1@localhost"), -1);
        Activity conv = AppStart.follow(shadowOf(inbox).getNextStartedActivity());
        // the reply quotes the mail on screen: wait until its content is fetched
        AppStart.runServicesUntil(() -> !messagesOnScreen(conv).isEmpty()
                && ((SolnerioMessage) messagesOnScreen(conv).get(0)).isCompleteFetch());
        return conv;
    }

    static List<?> messagesOnScreen(Activity conv) {
        try {
            Field messages = conv.getClass().getDeclaredField("messages");
            messages.setAccessible(true);
            return messages.get(conv) == null ? Collections.emptyList() : (List<?>) messages.get(conv);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

}

/*
 * Drives the app's compose, reply and forward flows under Robolectric against a local GreenMail
 * server, and checks each mail as the server received it. Each test starts from a fresh database
 * with alice signed in, and ends by ending the process and stopping the server. Tests that answer
 * a mail first load Bob's mail into a conversation through BobsMail, then fill the reply bubble,
 * which replyBubble reaches by reflection, and press send. The server's received messages are read
 * by their arrival index, so each test waits for a count before reading a given index.
 */
package com.solnerio.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.solnerio.AppStart;
import com.solnerio.MailTestServer;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.activity.messagelist.MessageListReplyModule;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.fragment.InboxTest;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.SolnerioMessage;
import com.wemail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Compose a new mail from the inbox and send it. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

    private MailTestServer server;

    @Before
    public void setUp() throws Exception {
        // Comes before the server start and sign-in, so the signed-in account is written into the
        // fresh database.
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
    public void composeFromTheInboxSendsTheMailWithItsAttachment() throws Exception {
        Activity inbox = AppStart.launch();
        shadowOf(inbox).clickMenuItem(R.id.action_compose);
        View panel = inbox.findViewById(R.id.compose_layout);
        ((EditText) panel.findViewById(R.id.subject)).setText("Lunch");
        ((EditText) panel.findViewById(R.id.content)).setText("At noon?");
        // The attachment sits in the app's files directory; its file URI is handed back below as
        // the picker's result.
        File file = new File(inbox.getFilesDir(), "menu.txt");
        Files.write(file.toPath(), "soup".getBytes());
        panel.findViewById(R.id.attachment_button).performClick();
        // Answers the picker that the attachment button started, as if the user had chosen
        // menu.txt.
        shadowOf(inbox).receiveResult(shadowOf(inbox).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        inbox.findViewById(R.id.send_btn).performClick();
        // With no recipient, send is refused with a toast and nothing goes out; the later
        // assertions show the subject, text and attachment are kept.
        assertEquals(inbox.getString(R.string.no_recipient_warning), ShadowToast.getTextOfLatestToast());

        ((EditText) panel.findViewById(R.id.to)).setText("bob@localhost, carol@localhost");
        inbox.findViewById(R.id.send_btn).performClick();
        // GreenMail keeps one received copy per recipient, so two recipients give two messages;
        // both copies are the same mail, so index 0 is enough.
        AppStart.runServicesUntil(() -> server.greenMail.getReceivedMessages().length >= 2);
        MimeMessage got = server.greenMail.getReceivedMessages()[0];
        assertEquals("Lunch", got.getSubject());
        assertEquals(2, got.getAllRecipients().length);
        String whole = GreenMailUtil.getWholeMessage(got);
        // The attachment's file name appears as a filename parameter in the raw MIME text.
        assertTrue(whole, whole.contains("At noon?") && whole.contains("filename=menu.txt"));
    }

    @Test
    public void aMailThatCannotGoOutIsKeptAsADraftAndTheUserIsTold() throws Exception {
        Activity inbox = AppStart.launch();
        // SMTP stops after launch but before sending, so the send fails; the app must then post a
        // notification and keep the mail as a draft.
        server.greenMail.getSmtp().stopService();
        shadowOf(inbox).clickMenuItem(R.id.action_compose);
        View panel = inbox.findViewById(R.id.compose_layout);
        ((EditText) panel.findViewById(R.id.to)).setText("bob@localhost");
        ((EditText) panel.findViewById(R.id.subject)).setText("Lunch");
        ((EditText) panel.findViewById(R.id.content)).setText("At noon?");
        inbox.findViewById(R.id.send_btn).performClick();

        NotificationManager notifications = inbox.getSystemService(NotificationManager.class);
        AppStart.runServicesUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        String title = shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString();
        // The expected title is the plural for one failed mail, formatted with the subject and the
        // count 1.
        assertEquals(inbox.getResources().getQuantityString(R.plurals.fail_to_send, 1, "Lunch", 1), title);
        ArrayList<SolnerioMessage> drafts = new ArrayList<>();
        // Reads alice's drafts straight from the database: the failed mail must be among them.
        new DataSource(inbox).getDraftMessages("alice@localhost", drafts);
        assertEquals("Lunch", drafts.get(0).getSubject());
    }

    @Test
    public void replyAllFromTheConversationAnswersEveryoneAndKeepsASentCopy() throws Exception {
        GreenMailUser alice = server.greenMail.setUser("alice@localhost", MailTestServer.PASSWORD);
        server.greenMail.getManagers().getImapHostManager().createMailbox(alice, "Sent");
        // A Sent folder on the server, plus copy-sent switched on for alice, makes the app append
        // each mail it sends there.
        AppConfigHelper.setCustomImapCopySent(RuntimeEnvironment.getApplication(), "alice@localhost", true);
        Activity conv = openConversationFromBob();
        conv.findViewById(R.id.reply_all_btn).performClick();
        ((EditText) replyBubble(conv).findViewById(R.id.content)).setText("Yes, at noon.");
        conv.findViewById(R.id.send_btn).performClick();

        // Bob's mail and the reply to Bob and Carol; the sent copy, once appended, counts too
        AppStart.runServicesUntil(() -> server.greenMail.getReceivedMessages().length >= 3);
        DataSource ds = new DataSource(conv);
        MimeMessage reply = server.greenMail.getReceivedMessages()[2];
        // Both threading headers point to Bob's mail, whose Message-ID BobsMail.withMessageId
        // keeps fixed.
        assertEquals("<plans-1@localhost>", reply.getHeader("In-Reply-To", null));
        assertEquals("<plans-1@localhost>", reply.getHeader("References", null));
        assertEquals(2, reply.getAllRecipients().length);
        // The reply quotes Bob's text.
        assertTrue(GreenMailUtil.getBody(reply).contains("Shall we meet?"));
        // The append to Sent can land after the delivery, so it gets its own wait.
        AppStart.runServicesUntil(() -> sentCopies(alice) == 1);
        assertEquals(1, sentCopies(alice));
        // Strips the angle brackets to match the stored ids: the reply and Bob's mail must share
        // one thread.
        String original = reply.getHeader("In-Reply-To", null).replaceAll("[<>]", "");
        assertEquals(ds.getThreadIdFromMessageByHeaderMessageId("alice@localhost", original),
                ds.getThreadIdFromMessageByHeaderMessageId("alice@localhost", reply.getMessageID().replaceAll("[<>]", "")));
    }

    @Test
    public void aReplyIsThreadedUnderTheBubbleItAnswers() throws Exception {
        // Bob's mail, then Carol's answer to all, in one conversation
        BobsMail.deliver(server);
        DrawerFragmentActivity inbox = (DrawerFragmentActivity) AppStart.launch();
        DataSource ds = new DataSource(inbox);
        // Bob's mail is stored before Carol's answer is delivered.
        AppStart.runServicesUntil(() -> ds.getThreadIdFromMessageByHeaderMessageId("alice@localhost", "plans-1@localhost") > 0);
        MimeMessage answer = BobsMail.withMessageId(server, "plans-2@localhost");
        answer.setFrom("Carol <carol@localhost>");
        answer.setRecipients(Message.RecipientType.TO, "alice@localhost, bob@localhost");
        answer.setSubject("Re: Plans");
        // In-Reply-To ties Carol's answer to Bob's mail.
        answer.setHeader("In-Reply-To", "<plans-1@localhost>");
        answer.setText("Noon suits me.");
        answer.saveChanges();
        server.greenMail.getUserManager().getUser("alice@localhost").deliver(answer);
        // Pull to refresh makes the app fetch Carol's answer.
        InboxTest.pullToRefresh(inbox);
        AppStart.runServicesUntil(() -> ds.getThreadIdFromMessageByHeaderMessageId("alice@localhost", "plans-2@localhost") > 0);
        Activity conv = BobsMail.openConversation(inbox);
        // Waits for both bubbles, with the second (Carol's) fully fetched, so the reply can quote
        // it.
        AppStart.runServicesUntil(() -> BobsMail.messagesOnScreen(conv).size() == 2
                && ((SolnerioMessage) BobsMail.messagesOnScreen(conv).get(1)).isCompleteFetch());

        // Bob's bubble, Reply all, then Reply in the send bar: the reply answers Carol's, the newest, which it quotes
        pickOnBobsBubble(conv, R.string.reply_all);
        Spinner action = (Spinner) conv.findViewById(R.id.reply_action_spinner);
        action.setSelection(0);
        // Runs a second of main-looper time so the spinner's selection is handled before the text
        // is written.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Count 3: Bob's mail, Carol's answer, and this reply, which goes to Carol alone.
        MimeMessage reply = send(conv, "See you.", 3);
        assertEquals("<plans-2@localhost>", reply.getHeader("In-Reply-To", null));
        assertEquals("carol@localhost", ((InternetAddress) reply.getAllRecipients()[0]).getAddress());

        // Bob's bubble, Reply; the screen is made again (as after the camera): the reply still answers Bob's
        pickOnBobsBubble(conv, R.string.reply);
        Bundle state = new Bundle();
        // Saves the conversation's state and builds a new activity from that bundle with the same
        // intent; the reply target picked on Bob's bubble must survive this.
        new Instrumentation().callActivityOnSaveInstanceState(conv, state);
        Activity again = Robolectric.buildActivity(conv.getClass(), conv.getIntent()).setup(state).get();
        AppStart.runServicesUntil(() -> BobsMail.messagesOnScreen(again).size() >= 2);
        // The fourth message is the reply to Bob.
        reply = send(again, "Yes.", 4);
        assertEquals("<plans-1@localhost>", reply.getHeader("In-Reply-To", null));
    }

    /** Long-presses the first bubble (Bob's) and picks the action in its list. */
    private static void pickOnBobsBubble(Activity conv, int action) {
        // findViewById returns the first bubble in the view tree, which is Bob's, the older mail.
        conv.findViewById(R.id.bubble).performLongClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The long press shows a list dialog; the loop taps each row whose text equals the
        // action's string.
        ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < actions.getCount(); i++) {
            if (conv.getString(action).equals(actions.getItemAtPosition(i))) {
                actions.performItemClick(null, i, i);
            }
        }
    }

    /** Writes the text in the reply, sends it and gives it as the server got it (the count-th mail there). */
    private MimeMessage send(Activity conv, String text, int count) throws Exception {
        ((EditText) replyBubble(conv).findViewById(R.id.content)).setText(text);
        conv.findViewById(R.id.send_btn).performClick();
        AppStart.runServicesUntil(() -> server.greenMail.getReceivedMessages().length >= count);
        return server.greenMail.getReceivedMessages()[count - 1];
    }

    private Activity openConversationFromBob() throws Exception {
        // Delivers Bob's mail, launches the app and returns the conversation once the mail is
        // fully fetched.
        return BobsMail.openConversation(server);
    }

    @Test
    public void forwardFromTheConversationMenuCarriesTheMailToSomeoneElse() throws Exception {
        Activity conv = openConversationFromBob();
        // Forward from the options menu opens the reply bubble, whose To field takes the new
        // recipient.
        shadowOf(conv).clickMenuItem(R.id.action_forward);
        View bubble = replyBubble(conv);
        ((EditText) bubble.findViewById(R.id.to)).setText("dave@localhost");
        ((EditText) bubble.findViewById(R.id.content)).setText("FYI");
        conv.findViewById(R.id.send_btn).performClick();

        // Two messages: Bob's mail and the forward to dave.
        AppStart.runServicesUntil(() -> server.greenMail.getReceivedMessages().length == 2);
        MimeMessage forward = server.greenMail.getReceivedMessages()[1];
        assertEquals("dave@localhost", ((InternetAddress) forward.getAllRecipients()[0]).getAddress());
        String whole = GreenMailUtil.getWholeMessage(forward);
        // The forward keeps the subject and carries Bob's text.
        assertTrue(whole, forward.getSubject().contains("Plans") && whole.contains("Shall we meet?"));
    }

    private View replyBubble(Activity conv) throws Exception {
        // mReplyModule is a private field of the conversation activity; reflection reaches its
        // layout, which holds the reply's fields.
        java.lang.reflect.Field replyModule = conv.getClass().getDeclaredField("mReplyModule");
        replyModule.setAccessible(true);
        return ((MessageListReplyModule) replyModule.get(conv)).getLayout();
    }

    @Test
    public void aVoiceClipRecordedInTheConversationGoesOutAsAnAttachment() throws Exception {
        Activity conv = openConversationFromBob();
        // Opens the voice panel; pressing record makes the activity keep the clip's path in
        // recording_voice_file, which is read below.
        conv.findViewById(R.id.voice_btn).performClick();
        View record = conv.findViewById(R.id.voice_record_button);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        java.lang.reflect.Field clip = conv.getClass().getDeclaredField("recording_voice_file");
        clip.setAccessible(true);
        // Robolectric's MediaRecorder writes nothing: the test speaks into the file.
        Files.write(new File((String) clip.get(conv)).toPath(), "amr".getBytes());
        // Holds the button for 1.6 s of real time; the up event's time of 1600 ms matches.
        Thread.sleep(1600);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 1600, MotionEvent.ACTION_UP, 0, 0, 0));

        AppStart.runServicesUntil(() -> server.greenMail.getReceivedMessages().length == 3);
        String whole = GreenMailUtil.getWholeMessage(server.greenMail.getReceivedMessages()[2]);
        // The clip goes out as a reply to Bob's mail with a .3gp attachment.
        assertTrue(whole, whole.contains("In-Reply-To: <plans-1@localhost>") && whole.contains(".3gp"));
    }

    private int sentCopies(GreenMailUser user) throws Exception {
        // Counts the messages in the user's Sent folder straight from GreenMail's IMAP host
        // manager.
        return server.greenMail.getManagers().getImapHostManager().getFolder(user, "Sent").getMessageCount();
    }
}

/*
 * Checks the IMAP and SMTP clients against a local GreenMail-backed MailTestServer. Before each
 * test, setUp starts the server and builds alice's account; after it, tearDown resets the
 * IMAPClient obtained for her address and stops the server. One test logs in, lists folders and
 * expects a MessagingException once the incoming password is changed. The other sends a message
 * through SMTPClient and reads it back from the server's received messages.
 */
package com.solnerio.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.solnerio.MailTestServer;
import com.solnerio.model.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class MailClientTest {

    private MailTestServer server;
    private Account account;

    @Before
    public void setUp() {
        server = new MailTestServer().start();
        account = server.account("alice@localhost");
    }

    @After
    public void tearDown() {
        // The client is looked up by address, so it is reset here, before the server it talked to
        // goes away.
        IMAPClient.getInstance(account.getEmail()).reset();
        server.stop();
    }

    @Test
    public void imapLogsInListsFoldersAndRejectsAWrongPassword() throws Exception {
        IMAPClient client = IMAPClient.getInstance(account.getEmail());
        // The second argument, 3000, is passed on as the connection test's limit; a good login
        // must make the call return true.
        assertTrue(client.testConnection(account, 3000));
        ArrayList<String> folders = client.getFolderNames(account);
        assertTrue(folders.toString(), folders.contains("INBOX"));

        // Only the incoming password changes, on the same Account object. The next testConnection
        // must throw: if it returns at all, true or false, the assertTrue(false) below fails the
        // test.
        account.setIncomingServerPassword("wrong");
        try {
            client.testConnection(account, 3000);
            assertTrue("a wrong password must not pass", false);
        } catch (javax.mail.MessagingException expected) {
        }
    }

    @Test
    public void smtpSendsAMailThatArrives() throws Exception {
        assertTrue(SMTPClient.getInstance().testConnection(account, 3000));
        MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
        message.setFrom(new InternetAddress(account.getEmail()));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress("bob@localhost"));
        message.setSubject("Hello");
        message.setText("Hi Bob");
        // A one-element array lets the anonymous listener write the id back, since it can only
        // capture effectively final locals.
        final long[] sent = {0};
        SMTPClient.getInstance().sendMail(account, 42, message,
                new com.solnerio.service.listener.OnSendMailFinishListener() {
                    @Override public void onMailSent(long id, MimeMessage mm) { sent[0] = id; }
                    @Override public void onError(long id, com.sun.mail.smtp.SMTPSendFailedException ex) { }
                    @Override public void onError(long id, Exception ex) { }
                });
        // The check comes right after sendMail, so onMailSent must have run before sendMail
        // returned, with 42 passed through. If an onError runs instead, or the callback comes
        // later, sent[0] is still 0.
        assertEquals(42, sent[0]);
        MimeMessage[] received = server.greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Hello", received[0].getSubject());
        // trim drops any line break the body carries around the text.
        assertEquals("Hi Bob", GreenMailUtil.getBody(received[0]).trim());
        assertFalse(received[0].getAllRecipients().length == 0);
    }
}

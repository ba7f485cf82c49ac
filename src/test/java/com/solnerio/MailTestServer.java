/*
 * Runs a GreenMail server pair on loopback and builds accounts that log in to it. account
 * registers the user on GreenMail and reads the ports of the SMTP and IMAP servers, so start must
 * run first; stop shuts down both.
 */
package com.solnerio;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.solnerio.mail.Protocol;
import com.solnerio.mail.SecurityType;
import com.solnerio.mail.ServerInformation;
import com.solnerio.model.Account;

/** An IMAP/SMTP server on loopback for tests (GreenMail), and an account whose servers point at it. */
public class MailTestServer {

    public static final String PASSWORD = "secret";

    /**
     * Dynamic ports replace the fixed test ports, so a port already in use does not block the
     * server.
     */
    public final GreenMail greenMail =
            new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));

    public MailTestServer start() {
        greenMail.start();
        return this;
    }

    public void stop() {
        greenMail.stop();
    }

    public Account account(String email) {
        // The login name and the mail address are both the given email.
        greenMail.setUser(email, email, PASSWORD);
        // The display name is the text before the '@'; an email without one makes substring throw.
        Account account = Account.Builder.newBuilder()
                .fill(email.substring(0, email.indexOf('@')), email, Account.PROVIDER_OTHER_IMAP, Account.PASSWORD, true)
                .setIncomingServer(new ServerInformation(Protocol.IMAP, "127.0.0.1",
                        greenMail.getImap().getPort(), SecurityType.TYPE_NONE))
                .setOutgoingServer(new ServerInformation(Protocol.SMTP, "127.0.0.1",
                        greenMail.getSmtp().getPort(), SecurityType.TYPE_NONE))
                .build();
        // Both servers get the same login and password that GreenMail registered above.
        account.setIncomingServerUsername(email);
        account.setIncomingServerPassword(PASSWORD);
        account.setOutgoingServerUsername(email);
        account.setOutgoingServerPassword(PASSWORD);
        return account;
    }
}

/*
 * Picks the mail server settings for an account from its email address. Addresses ending in
 * "yahoo.co.jp" get the subclass with its own hosts. All others get IMAP over SSL/TLS on 993 and
 * SMTP with STARTTLS on 587.
 */
package com.solnerio.customize.yahoo;

import com.solnerio.mail.MailServerConfig;
import com.solnerio.mail.Protocol;
import com.solnerio.mail.SecurityType;
import com.solnerio.mail.ServerInformation;

public class YahooConfig extends MailServerConfig{
    static String imapHost = "imap.mail.yahoo.com";
    static int imapPort = 993;
    static String smtpHost = "smtp.mail.yahoo.com";
    static int smtpPort = 587;
    static int smtp_sport = 465;

    /**
     * Protected, so outside callers obtain instances through newConfig rather than building server
     * pairs themselves.
     */
    protected YahooConfig(ServerInformation imapServer, ServerInformation smtpServer) {
        super(imapServer, smtpServer);
    }

    public static YahooConfig newConfig(String email) {
        if (isJpAccount(email)) {
            return new YahooJpConfig();
        } else {
            return new YahooConfig(new ServerInformation(Protocol.IMAP, imapHost, imapPort, SecurityType.TYPE_SSL_TLS),
                    new ServerInformation(Protocol.SMTP, smtpHost, smtpPort, SecurityType.TYPE_STARTTLS));
        }
    }

    private static boolean isJpAccount(String email) {
        return email.endsWith("yahoo.co.jp");
    }
}

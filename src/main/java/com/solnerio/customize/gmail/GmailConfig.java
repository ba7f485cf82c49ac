/*
 * Fixed server settings for one mail service: the constructor gives MailServerConfig an IMAP entry
 * using SSL/TLS on port 993 and an SMTP entry using STARTTLS on port 587, taken from the public
 * static fields.
 */
package com.solnerio.customize.gmail;

import com.solnerio.mail.MailServerConfig;
import com.solnerio.mail.Protocol;
import com.solnerio.mail.SecurityType;
import com.solnerio.mail.ServerInformation;

public class GmailConfig extends MailServerConfig {
    /**
     * Public and mutable, and read only when the constructor runs, so changes affect only
     * instances created afterwards.
     */
    public static String imapHost = "imap.gmail.com";
    public static int imapPort = 993;

    public static String smtpHost = "smtp.gmail.com";
    public static int smtpPort = 587;
    public static int smtps_port = 465;

    public GmailConfig() {
        super(new ServerInformation(Protocol.IMAP, imapHost, imapPort, SecurityType.TYPE_SSL_TLS), new ServerInformation(Protocol.SMTP, smtpHost, smtpPort, SecurityType.TYPE_STARTTLS));
    }
}

/*
 * Fixed server settings for one mail service: the constructor hands MailServerConfig an IMAP
 * server on port 993 with SSL/TLS and an SMTP server on port 587 with STARTTLS, built from the
 * static fields.
 */
package com.solnerio.customize.aol;

import com.solnerio.mail.MailServerConfig;
import com.solnerio.mail.Protocol;
import com.solnerio.mail.SecurityType;
import com.solnerio.mail.ServerInformation;

public class AOLConfig extends MailServerConfig {
    /**
     * Package-visible statics read at construction time, so changing them affects only instances
     * created afterwards.
     */
    static String imapHost = "imap.aol.com";
    static int imapPort = 993;
    static String smtpHost = "smtp.aol.com";
    static int smtpPort = 587;
    static int smtp_sport = 465;

    public AOLConfig() {
        super(new ServerInformation(Protocol.IMAP, imapHost, imapPort, SecurityType.TYPE_SSL_TLS), new ServerInformation(Protocol.SMTP, smtpHost, smtpPort, SecurityType.TYPE_STARTTLS));

    }
}

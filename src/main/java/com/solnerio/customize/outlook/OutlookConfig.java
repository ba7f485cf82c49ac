/*
 * Supplies fixed mail server settings: IMAP over SSL/TLS on port 993 and SMTP with STARTTLS on
 * port 587, both passed to the MailServerConfig constructor.
 */
package com.solnerio.customize.outlook;

import com.solnerio.mail.MailServerConfig;
import com.solnerio.mail.Protocol;
import com.solnerio.mail.SecurityType;
import com.solnerio.mail.ServerInformation;

public class OutlookConfig extends MailServerConfig{
    static String imapHost = "imap-mail.outlook.com";
    static int imapPort = 993;
    static String smtpHost = "smtp-mail.outlook.com";
    static int smtpPort = 587;
    static int smtp_sport = 25;

    /**
     * Each instance reads the static host and port fields when it is built, so changing those
     * fields affects only instances created afterwards.
     */
    public OutlookConfig() {
        super(
                new ServerInformation(Protocol.IMAP, imapHost, imapPort, SecurityType.TYPE_SSL_TLS),
                new ServerInformation(Protocol.SMTP, smtpHost, smtpPort, SecurityType.TYPE_STARTTLS));
    }
}

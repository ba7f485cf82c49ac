/*
 * Builds the settings returned by YahooConfig.newConfig for "yahoo.co.jp" addresses, using SSL/TLS
 * for both IMAP on 993 and SMTP on 465.
 */
package com.solnerio.customize.yahoo;

import com.solnerio.mail.Protocol;
import com.solnerio.mail.SecurityType;
import com.solnerio.mail.ServerInformation;

public class YahooJpConfig extends YahooConfig {
    static String imapHost = "imap.mail.yahoo.co.jp";
    static int imapPort = 993;
    static String smtpHost = "smtp.mail.yahoo.co.jp";
    static int smtpPort = 465;

    /**
     * The static fields here hide the parent's fields of the same names, so these host and port
     * values are the ones passed up.
     */
    protected YahooJpConfig() {
        super(
                new ServerInformation(Protocol.IMAP, imapHost, imapPort, SecurityType.TYPE_SSL_TLS),
                new ServerInformation(Protocol.SMTP, smtpHost, smtpPort, SecurityType.TYPE_SSL_TLS));
    }
}

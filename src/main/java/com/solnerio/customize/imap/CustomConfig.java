/*
 * Holds IMAP and SMTP server settings that are fixed at construction, and serves them through both
 * config interfaces. No setters exist, so each getter returns the constructor argument unchanged.
 * SMTP keeps a plain port and a separate SMTPS port.
 */
package com.solnerio.customize.imap;

import com.solnerio.mail.IMAPConfig;
import com.solnerio.mail.SMTPConfig;

public class CustomConfig implements IMAPConfig, SMTPConfig {
    private String imapHost;
    private int imapPort;
    /**
     * Passed through as given; its meaning is decided by whoever reads getIMAPSecurityType.
     */
    private int imapSecurity;

    private String smtpHost;
    private int smtpPort;
    /**
     * Kept apart from smtpPort and returned only by getSMTPSPort.
     */
    private int smtpsPort;
    private int smtpSecurity;

    public CustomConfig(String imapHost, int imapPort, int imapSecurity,
                        String smtpHost, int smtpPort, int smtpsPort, int smtpSecurity) {
        this.imapHost = imapHost;
        this.imapPort = imapPort;
        this.imapSecurity = imapSecurity;
        this.smtpHost = smtpHost;
        this.smtpPort = smtpPort;
        this.smtpsPort = smtpsPort;
        this.smtpSecurity = smtpSecurity;
    }

    @Override
    public String getIMAPHost() {
        return imapHost;
    }

    @Override
    public int getIMAPPort() {
        return imapPort;
    }

    @Override
    public String getSMTPHost() {
        return smtpHost;
    }

    @Override
    public int getSMTPPort() {
        return smtpPort;
    }

    @Override
    public int getSMTPSPort() {
        return smtpsPort;
    }

    @Override
    public int getIMAPSecurityType() {
        return imapSecurity;
    }

    @Override
    public int getSMTPSecurityType() {
        return smtpSecurity;
    }
}

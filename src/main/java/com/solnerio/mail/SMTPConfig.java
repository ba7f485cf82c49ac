/*
 * Read-only access to an SMTP server's host, plain and SMTPS ports, and security type.
 */
package com.solnerio.mail;

public interface SMTPConfig {
    public String getSMTPHost();
    public int getSMTPPort();
    public int getSMTPSPort();
    public int getSMTPSecurityType();
}

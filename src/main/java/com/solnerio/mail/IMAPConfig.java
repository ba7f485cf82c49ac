/*
 * Read-only access to an IMAP server's host, port and security type.
 */
package com.solnerio.mail;

public interface IMAPConfig {
    public String getIMAPHost();
    public int getIMAPPort();
    public int getIMAPSecurityType();
}

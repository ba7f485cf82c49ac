/*
 * Builds JavaMail sessions for IMAP from a security type, an optional timeout and a Gmail flag, or
 * for XOAUTH2 with a token. Each public method turns its arguments into a Properties set through
 * newProperties and passes it to Session.getInstance, so every call gets a new, unshared Session.
 */
package com.solnerio.mail;

import javax.mail.Session;

import java.util.Properties;

public class IMAPSession {

    public static Session getSession(SecurityType securityType) {
        // A timeout of -1 adds no timeout properties, and gmail false keeps the plain imap or
        // imaps key names.
        return getSession(securityType, -1, false);
    }

    public static Session getSession(SecurityType securityType, int timeout, boolean gmail) {
        return Session.getInstance(newProperties(securityType, timeout, gmail));
    }

    public static Session getOAuthSession(String oauthToken, int timeout, boolean gmail) {
        return Session.getInstance(newOAuthProperties(oauthToken, timeout, gmail));
    }

    private static Properties newOAuthProperties(String oauthToken, int timeout, boolean gmail) {
        // Starts from the accept-all SSL setup, then removes its trust-all entry and turns on SASL
        // with XOAUTH2 carrying the token.
        Properties properties = newProperties(SecurityType.TYPE_SSL_TLS_ACCEPT_ALL, timeout, gmail);
        String prefix = gmail ? "mail.gimaps" : "mail.imaps";
        properties.remove(prefix + ".ssl.trust");
        properties.put(prefix + ".sasl.enable", "true");
        properties.put(prefix + ".sasl.mechanisms", "XOAUTH2");
        properties.put(prefix + ".sasl.mechanisms.oauth2.oauthToken", oauthToken);

        return properties;
    }

    private static Properties newProperties(SecurityType securityType, int timeout, boolean gmail) {
        // Secure types pick gimaps for Gmail or imaps otherwise, and anything else uses imap;
        // every key below shares this prefix, e.g. mail.imaps.ssl.enable.
        String protocol = SecurityType.isSecure(securityType) ? (gmail ? "gimaps" : "imaps") : "imap";
        String prefix = "mail." + protocol;

        Properties properties = newBasicProperties(prefix);

        properties.setProperty("mail.store.protocol", protocol);
        if (SecurityType.isSTARTTLS(securityType)) {
            properties.put(prefix + ".starttls.enable", "true");
            properties.put(prefix + ".starttls.required", "true");
        } else if (SecurityType.isSSL(securityType)) {
            properties.put(prefix + ".ssl.enable", "true");
            properties.put(prefix + ".ssl.required", "true");
        }

        if (SecurityType.acceptAll(securityType)) {
            properties.put(prefix + ".ssl.trust", "*");
        }

        // Zero or a negative value leaves the connect and read timeouts unset.
        if (timeout > 0) {
            properties.put(prefix + ".connectiontimeout", timeout);
            properties.put(prefix + ".timeout", timeout);
        }

        return properties;
    }

    private static Properties newBasicProperties(String prefix) {
        Properties properties = new Properties();
        return properties;
    }
}

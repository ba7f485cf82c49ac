/*
 * Names the mail protocols and converts them to and from lowercase strings.
 */
package com.solnerio.mail;

public enum Protocol {

    IMAP, POP3, SMTP, UNKNOWN;

    public static Protocol fromString(String protocol) {
        // Matching ignores case; unrecognized text gives UNKNOWN, and null throws
        // NullPointerException because equalsIgnoreCase is called on it.
        return protocol.equalsIgnoreCase("imap") ? Protocol.IMAP : protocol
                .equalsIgnoreCase("pop3") ? Protocol.POP3 : protocol
                .equalsIgnoreCase("smtp") ? Protocol.SMTP : Protocol.UNKNOWN;
    }

    @Override
    public String toString() {
        // Lowercase names round-trip through fromString, and "unknown" matches nothing there, so
        // it also maps back to UNKNOWN.
        String p;
        switch (this) {
            case IMAP:
                p = "imap";
                break;
            case POP3:
                p = "pop3";
                break;
            case SMTP:
                p = "smtp";
                break;
            default:
                p = "unknown";
                break;
        }
        return p;
    }
}

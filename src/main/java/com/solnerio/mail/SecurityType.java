/*
 * Lists the connection security choices for a mail server, each with a fixed integer id for
 * conversion. Helpers group the values into the SSL, STARTTLS and accept-all families that
 * SMTPClient checks when building properties.
 */
package com.solnerio.mail;

public enum SecurityType {
    TYPE_NONE(0),
    TYPE_SSL_TLS(1),
    TYPE_SSL_TLS_ACCEPT_ALL(2),
    TYPE_STARTTLS(3),
    TYPE_STARTTLS_ACCEPT_ALL(4);

    private int mId;
    SecurityType(int id) {
        mId = id;
    }
    public int toId() {
        return mId;
    }

    /**
     * Unknown ids fall back to TYPE_NONE instead of throwing, so fromId(7) gives TYPE_NONE.
     */
    public static SecurityType fromId(int id) {
        SecurityType type;
        switch(id){
            case 0: type = TYPE_NONE;
            break;
            case 1: type = TYPE_SSL_TLS;
                break;
            case 2: type = TYPE_SSL_TLS_ACCEPT_ALL;
                break;
            case 3: type = TYPE_STARTTLS;
                break;
            case 4: type = TYPE_STARTTLS_ACCEPT_ALL;
                break;
            default:
                type = TYPE_NONE;
                break;
        }
        return type;
    }

    /**
     * Only the SSL/TLS types count as secure; STARTTLS values give false.
     */
    public static boolean isSecure(SecurityType type) {
        return isSSL(type);
    }

    public static boolean isSSL(SecurityType type) {
        return (type == TYPE_SSL_TLS
                || type == TYPE_SSL_TLS_ACCEPT_ALL);
    }

    public static boolean isSTARTTLS(SecurityType type) {
        return (type == TYPE_STARTTLS
                || type == TYPE_STARTTLS_ACCEPT_ALL);
    }

    public static boolean acceptAll(SecurityType type) {
        return ((type == TYPE_SSL_TLS_ACCEPT_ALL
                || type == TYPE_STARTTLS_ACCEPT_ALL));
    }

    /**
     * Matching ignores case, so "ssl" gives TYPE_SSL_TLS. Accept-all variants are never produced,
     * any other text gives TYPE_NONE, and a null argument throws NullPointerException.
     */
    public static SecurityType fromString(String str) {
        if (str.equalsIgnoreCase("STARTTLS"))
            return TYPE_STARTTLS;
        else if (str.equalsIgnoreCase("SSL"))
            return TYPE_SSL_TLS;

        return TYPE_NONE;
    }
}

/*
 * Holds the IMAP system flag names; each Java literal escapes the leading backslash, so the value
 * is, e.g., \Seen.
 */
package com.solnerio.constant;

public class FlagConst {

    // imap flag list
    public static final String ANSWERED = "\\Answered";
    public static final String DELETED = "\\Deleted";
    public static final String DRAFT = "\\Draft";
    public static final String FLAGGED = "\\Flagged";
    public static final String RECENT = "\\Recent";
    public static final String SEEN = "\\Seen";
}

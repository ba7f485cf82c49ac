/*
 * Checked exception with an empty default constructor and a message-taking one.
 */
package com.solnerio.exception;

public class FetchGmailExtraInfoException extends Exception {

    public FetchGmailExtraInfoException() {

    }

    public FetchGmailExtraInfoException(String detailMessage) {
        super(detailMessage);
    }
}

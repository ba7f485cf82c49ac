/*
 * Checked exception; only the message constructor sets the text that getMessage later returns.
 */
package com.solnerio.exception;

public class CannotConnectToSMTPHostException extends Exception {

    public CannotConnectToSMTPHostException() {

    }

    public CannotConnectToSMTPHostException(String detailMessage) {
        super(detailMessage);
    }
}

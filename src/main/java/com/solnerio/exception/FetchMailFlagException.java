/*
 * Checked exception carrying an optional detail message for its callers.
 */
package com.solnerio.exception;

public class FetchMailFlagException extends Exception {

    public FetchMailFlagException() {

    }

    public FetchMailFlagException(String detailMessage) {
        super(detailMessage);
    }
}

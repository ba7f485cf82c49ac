/*
 * Checked exception that callers must catch or declare, optionally carrying a detail message.
 */
package com.solnerio.exception;

public class BackendGuidNotAvailableException extends Exception {

    public BackendGuidNotAvailableException() {

    }

    public BackendGuidNotAvailableException(String detailMessage) {
        super(detailMessage);
    }
}

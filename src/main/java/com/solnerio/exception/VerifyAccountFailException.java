/*
 * Checked exception that stores only an optional detail message and no extra state.
 */
package com.solnerio.exception;

public class VerifyAccountFailException extends Exception {

    public VerifyAccountFailException() {

    }

    public VerifyAccountFailException(String detailMessage) {
        super(detailMessage);
    }
}

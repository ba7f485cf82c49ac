/*
 * Checked exception with an optional detail message, passed to Exception when given.
 */
package com.solnerio.exception;

public class AccountNotFoundException extends Exception {

    public AccountNotFoundException() {

    }

    public AccountNotFoundException(String detailMessage) {
        super(detailMessage);
    }
}

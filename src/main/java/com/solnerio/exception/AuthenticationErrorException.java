/*
 * Checked exception; the no-argument form leaves the detail message null.
 */
package com.solnerio.exception;

public class AuthenticationErrorException extends Exception {

    public AuthenticationErrorException() {

    }

    public AuthenticationErrorException(String detailMessage) {
        super(detailMessage);
    }
}

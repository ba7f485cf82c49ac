/*
 * Checked exception with two constructors: one with no arguments, one whose detail message is
 * forwarded to Exception.
 */
package com.solnerio.exception;

public class CannotConnectToIMAPHostException extends Exception {

    public CannotConnectToIMAPHostException() {

    }

    public CannotConnectToIMAPHostException(String detailMessage) {
        super(detailMessage);
    }
}

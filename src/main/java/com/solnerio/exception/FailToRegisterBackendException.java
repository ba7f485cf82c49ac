/*
 * Checked exception whose second constructor forwards its detail message to the Exception
 * superclass.
 */
package com.solnerio.exception;

public class FailToRegisterBackendException extends Exception {

    public FailToRegisterBackendException() {

    }

    public FailToRegisterBackendException(String detailMessage) {
        super(detailMessage);
    }
}

/*
 * Checked exception subclassing Exception directly, with an optional human-readable detail
 * message.
 */
package com.solnerio.exception;

public class TransformPendingTaskFailException extends Exception {

    public TransformPendingTaskFailException() {

    }

    public TransformPendingTaskFailException(String detailMessage) {
        super(detailMessage);
    }
}

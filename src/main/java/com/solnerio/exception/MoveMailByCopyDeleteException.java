/*
 * Checked exception: either message-less or with a detail message passed to Exception.
 */
package com.solnerio.exception;

public class MoveMailByCopyDeleteException extends Exception {

    public MoveMailByCopyDeleteException() {

    }

    public MoveMailByCopyDeleteException(String detailMessage) {
        super(detailMessage);
    }
}

/*
 * Checked exception with no cause constructor, only an optional detail message.
 */
package com.solnerio.exception;

public class GetUIDValidityFailedException extends Exception {

    public GetUIDValidityFailedException() {

    }

    public GetUIDValidityFailedException(String detailMessage) {
        super(detailMessage);
    }
}

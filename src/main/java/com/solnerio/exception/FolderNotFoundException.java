/*
 * Checked exception; the detail message, when supplied, is stored by Exception.
 */
package com.solnerio.exception;

public class FolderNotFoundException extends Exception {

    public FolderNotFoundException() {

    }

    public FolderNotFoundException(String detailMessage) {
        super(detailMessage);
    }
}

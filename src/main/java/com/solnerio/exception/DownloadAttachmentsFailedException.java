/*
 * Checked exception holding an optional detail message, with no cause or extra fields.
 */
package com.solnerio.exception;

public class DownloadAttachmentsFailedException extends Exception {

    public DownloadAttachmentsFailedException() {

    }

    public DownloadAttachmentsFailedException(String detailMessage) {
        super(detailMessage);
    }
}

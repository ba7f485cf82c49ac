/*
 * Reports attachment download progress, completion with file path and result code, or failure.
 */
package com.solnerio.listener;

public interface OnAttachmentDownloadListener {

    void onDownloadComplete(long attachmentId, String filePath, int result);

    void onDownloading(int progress, int total);

    void onFailed(Exception e);

}

/*
 * Reports each attachment as its download completes, and on failure passes the list given as
 * downloadingList.
 */
package com.solnerio.listener;

import com.solnerio.model.Attachment;

import java.util.List;

public interface OnMultiAttachmentDownloadListener {


    void onDownloadComplete(Attachment attachment);

    void onFailed(List<Attachment> downloadingList, Exception e);

}

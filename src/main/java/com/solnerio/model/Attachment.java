/*
 * Combines an AttachmentInfo record with its owning SolnerioMessage and works out where the
 * attachment's file lives. Most getters read straight from the AttachmentInfo, and setSize and
 * setMimeType write into it. Paths come from SolnerioUtil and ImagePreviewHelper: a local path
 * given at construction takes priority over the computed download path, images also get a preview
 * path, and attachments waiting to be sent use a path keyed by the message's id.
 */
package com.solnerio.model;

import android.text.TextUtils;

import com.solnerio.helper.ImagePreviewHelper;
import com.solnerio.util.SolnerioUtil;

import java.util.Date;

public class Attachment {
    public static final int DOC_TYPE_UNKNOWN = 0;
    public static final int DOC_TYPE_DOCUMENT = 1;
    public static final int DOC_TYPE_IMAGE = 2;
    public static final int DOC_TYPE_OTHER = 3;

    /**
     * Held by reference, not copied, so setSize and setMimeType change the record for every holder
     * of the same AttachmentInfo.
     */
    AttachmentInfo attachmentInfo;
    private SolnerioMessage message;
    /**
     * One of the DOC_TYPE_* codes; stays 0 (DOC_TYPE_UNKNOWN) until setDocType is called.
     */
    private int docType;
    private String localPath;

    public Attachment(SolnerioMessage message, AttachmentInfo info){
        this(message, info, null);
    }

    public Attachment(SolnerioMessage message, AttachmentInfo info, String filePath){
        this.message = message;
        this.attachmentInfo = info;
        // A null filePath leaves localPath null, so getLocalFilePath falls back to the download
        // path.
        if (filePath != null) {
            this.localPath = filePath;
        }
    }

    public String getAccount(){
        return attachmentInfo.account;
    }

    public String getFolder(){
        return attachmentInfo.folder;
    }

    public long getUid(){
        return attachmentInfo.uid;
    }

    public String getPartId(){
        return attachmentInfo.partId;
    }

    public String getName(){
        return attachmentInfo.filename;
    }

    public String getCid() {
        return attachmentInfo.cid;
    }

    public String getInlineURL() {
        return attachmentInfo.url;
    }

    /**
     * Returns null for non-image attachments; the preview path uses the message's account, remote
     * folder and UID rather than the AttachmentInfo's location fields.
     */
    public String getPreviewFilePath(){
        if(SolnerioUtil.isImageFile(this))
            return ImagePreviewHelper.getPreviewImagePath(message.getAccount(), message.getRemoteFolder(),
                message.getUid(), attachmentInfo.filename);
        return null;
    }

    public String getLocalFilePath() {
        // TextUtils.isEmpty treats both null and "" as unset, and either case selects the path
        // built from account, folder, UID and filename.
        return TextUtils.isEmpty(localPath) ? getDownloadFilePath() : localPath;
    }

    public String getPendingToSendLocalFilePath() {
        // Keyed by the message's id, so a message must be set before this is called.
        return SolnerioUtil.getSendingFilePath(attachmentInfo.account, getMessage().getId(), attachmentInfo.filename);
    }

    public String getSenderEmail(){
        return message == null ? null : message.getFrom().getEmail();
    }

    public Date getTime(){
        // A missing message time is returned as Date(0), the epoch, so callers never get a null
        // date; the message itself must be set.
        return message.getTime() == null ? new Date(0) : message.getTime();
    }

    private String getDownloadFilePath() {
        return SolnerioUtil.getDownloadFilePath(attachmentInfo.account, attachmentInfo.folder,
            attachmentInfo.uid, attachmentInfo.filename);
    }

    public SolnerioMessage getMessage() {
        return message;
    }

    public void setMessage(SolnerioMessage message) {
        this.message = message;
    }

    public int getDocType() {
        return docType;
    }

    public void setDocType(int docType) {
        this.docType = docType;
    }

    public long getSize() {
        return attachmentInfo.size;
    }

    /**
     * The int argument is widened into the long size field.
     */
    public void setSize(int size) {
        this.attachmentInfo.size = size;
    }

    public String getMimeType() {
        return attachmentInfo.mimeType;
    }

    public void setMimeType(String attType) {
        this.attachmentInfo.mimeType = attType;
    }

    public boolean isInline() {
        return attachmentInfo.isInline;
    }

    public String getEncoding() {
        return attachmentInfo.encoding;
    }
}

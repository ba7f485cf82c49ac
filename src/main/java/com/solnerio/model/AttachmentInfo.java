/*
 * Plain mutable record for one attachment part: where it is (account, folder, message UID, part
 * id), what it is (filename, size, encoding, MIME type, inline flag), plus a content id and URL.
 */
package com.solnerio.model;

public class AttachmentInfo{

    public String filename;
    public long size;
    public String account;
    public String folder;
    public long uid;
    public String partId;
    public String encoding;
    public String mimeType;
    public boolean isInline;
    public String cid;
    public String url;

    /**
     * Leaves every field null, 0 or false, to be filled by direct field writes.
     */
    public AttachmentInfo() {

    }

    /**
     * Sets everything except cid and url, which stay null.
     */
    public AttachmentInfo(String account, String folder, long uid, String partId, String encoding, String filename,
        long size, String type, boolean isInline){
        this.account = account;
        this.folder = folder;
        this.uid = uid;
        this.filename = filename;
        this.size = size;
        this.mimeType = type;
        this.isInline = isInline;
        this.partId = partId;
        this.encoding = encoding;
    }
}

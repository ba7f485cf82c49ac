/*
 * Mutable set of fields naming a message part to fetch, its sender, and targeFile.
 */
package com.solnerio.model;

public class DownloadInfo{
    public String folder;
    public long uid;
    public String encoding;
    public String mimeType;
    public String partId;
    public String filename;
    public String senderEmail;
    public String targeFile;
}

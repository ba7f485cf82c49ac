/*
 * Mutable holder for one message: sender and recipient Member arrays, a timestamp, subject, text,
 * voice file name and URL, and the MIME Message-ID and In-Reply-To values. Fields are public, so
 * either constructor or direct writes can fill it.
 */
package com.solnerio.model;

public class InstantMessageData {
    public Member[] from;

    public Member[] to;

    public Member[] cc;

    public Member[] bcc;

    public long timestamp;

    public String subject;

    public String content;

    public String voiceFileName;

    public String voiceUrl;

    public String mimeMessageId;

    public String mimeInReplyTo;

    /**
     * Leaves every field null or 0 for field-by-field filling.
     */
    public InstantMessageData() {

    }

    public InstantMessageData(Member[] from, Member[] to, Member[] cc, Member[] bcc, long timestamp,
                              String subject, String content, String voiceFileName, String voiceUrl, String mimeMessageId,
                              String mimeInReplyTo) {
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.timestamp = timestamp;
        this.subject = subject;
        this.content = content;
        this.voiceFileName = voiceFileName;
        this.voiceUrl = voiceUrl;
        this.mimeMessageId = mimeMessageId;
        this.mimeInReplyTo = mimeInReplyTo;
    }
}

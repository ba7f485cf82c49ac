/*
 * Public-field record of one group's latest message: group id, database id, server UID, subject,
 * sender, preview and time, plus an avatar that the constructor does not set. Two shared
 * comparators sort records by that time.
 */
package com.solnerio.model;

import android.graphics.Bitmap;

import java.util.Comparator;
import java.util.Date;

public class GroupInfo {
    public long groupId;
    public Date latestMessageTime;
    public long latestMessageId;
    // id inside database
    public long latestMessageUID;
    // UID from imap server
    public String latestSenderName;
    public String latestSubject;
    public String latestMessagePreview;
    public Bitmap avatar;

    public Date getTime() {
        return latestMessageTime;
    }

    /**
     * The parameter order puts subject before sender_name, unlike the field order; mixing up the
     * two strings would still compile.
     */
    public GroupInfo(long group_id, long message_id, long message_uid, String subject, String sender_name,
                     String message_preview, Date message_time) {
        groupId = group_id;
        latestMessageId = message_id;
        latestMessageUID = message_uid;
        latestSenderName = sender_name;
        latestSubject = subject;
        latestMessagePreview = message_preview;
        latestMessageTime = message_time;
    }

    /**
     * Sorts oldest first by latestMessageTime; a null time makes compareTo throw.
     */
    public static TimeComparator timeComparator = new TimeComparator();

    static class DescTimeComparator implements Comparator<GroupInfo> {
        @Override
        public int compare(GroupInfo p1, GroupInfo p2) {
            // The arguments are swapped so the newest record sorts first.
            return p2.getTime().compareTo(p1.getTime());
        }
    }

    static class TimeComparator implements Comparator<GroupInfo> {
        @Override
        public int compare(GroupInfo p1, GroupInfo p2) {
            return p1.getTime().compareTo(p2.getTime());
        }
    }

    public static DescTimeComparator descTimeComparator = new DescTimeComparator();


}

/*
 * Summary of one message group for display: its type code, members, labels, counters, avatar, and
 * the subject, sender, preview, time and ids of its latest message. updateInfo replaces all six
 * latest-message fields in one call, while the individual setters change one field at a time.
 * Static helpers remove the current user from the member list to build comma-joined email or name
 * text. Two shared comparators order groups by latest message time, oldest first or newest first.
 */
package com.solnerio.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Group {
    /**
     * Codes stored in type; NUM_OF_TYPE is the count of codes 0 to 5, that is 6.
     */
    public static final int TYPE_CONTACT = 0;
    public static final int TYPE_SUBJECT = 1;
    public static final int TYPE_SOCIAL = 2;
    public static final int TYPE_PROMOTION = 3;
    public static final int TYPE_SOCIAL_PROMOTION_SHORTCUT = 4;
    public static final int TYPE_MEMBERS = 5;
    public static final int NUM_OF_TYPE = 6;


    private String account;
    private long id;
    // group's id
    private String latestSubject;
    // subject for subject group
    private String latestSenderName;
    // sender name for contact group
    private String latestMessagePreview;
    // mail preview for both
    private Date latestMessageTime;
    private long latestMessageId;
    // id inside database
    protected long latestMessageUID;
    // UID from imap server
    private Member[] members;
    private String[] labels;
    private int type;
    /**
     * Read through getNewCount; the constructor overwrites the initial 0 and false of these two
     * fields.
     */
    private int contain_new = 0;
    private boolean show_in_archive = false;
    private int unseen_count;

    private Bitmap avatar;

    public Group(String account, long id, int type, long latestMessageId, long latestMessageUID,
                 String latestSubject, String latestSenderName, String latestMessagePreview, Date latestMessageTime,
                 Member[] members, int contain_new, boolean show_in_archive,
                 String[] labels, int unseen_count, Bitmap avatar) {
        this.account = account;
        this.id = id;
        this.type = type;
        this.latestMessageId = latestMessageId;
        this.latestMessageUID = latestMessageUID;
        this.latestSubject = latestSubject;
        this.latestSenderName = latestSenderName;
        this.latestMessagePreview = latestMessagePreview;
        this.latestMessageTime = latestMessageTime;
        this.members = members;
        this.contain_new = contain_new;
        this.show_in_archive = show_in_archive;
        this.labels = labels;
        this.unseen_count = unseen_count;
        this.avatar = avatar;
    }

    /**
     * id is the database id and uid the server UID of the latest message; all six fields change
     * together, so no mix of old and new values is left.
     */
    public void updateInfo(long id, long uid, String subject, String sender, String preview, Date time) {
        latestMessageId = id;
        latestMessageUID = uid;
        latestSubject = subject;
        latestSenderName = sender;
        latestMessagePreview = preview;
        latestMessageTime = time;
    }

    public long getLatestMessageId() {
        return latestMessageId;
    }

    public void setLatestMessageId(long messageId) {
        this.latestMessageId = messageId;
    }

    public Member[] getMembers() {
        return members;
    }

    public Date getTime() {
        return latestMessageTime;
    }

    /**
     * Builds a new list, so the members array is not changed; remove drops only the first element
     * equal to me by Member.equals. Example: [A, me, B] gives [A, B]; a null array gives an empty
     * list.
     */
    public static List<Member> getMemberListWithoutMe(Member[] members, Member me) {
        List<Member> l = new ArrayList<>();

        if(members != null) {
            l.addAll(Arrays.asList(members));
            l.remove(me);
        }
        return l;
    }

    /**
     * Joins the remaining emails with ", ": members A (a@x) and B (b@y) give "a@x, b@y", and no
     * other members gives an empty string.
     */
    public String getMembersEmailWithoutMe(Member me) {
        List<Member> ms = getMemberListWithoutMe(getMembers(), me);

        int N = ms.size();
        String[] emails = new String[N];
        for(int i = 0; i < N; i++) {
            emails[i] = ms.get(i).getEmail();
        }
        return TextUtils.join(", ", emails);
    }

    /**
     * Leaves name formatting and the maxNum limit to Member.getNames, which gets the member list
     * without me.
     */
    public String getMembersNameWithoutMe(Context context, Member me, int maxNum) {
        return Member.getNames(context, getMemberListWithoutMe(getMembers(), me), maxNum);
    }

    public long getId() {
        return id;
    }

    public String getLatestSubject() {
        return latestSubject;
    }

    public void setLatestSubject(String subject) {
        this.latestSubject = subject;
    }

    public String getLatestSenderName() {
        return latestSenderName;
    }

    public void setLatestSenderName(String name) {
        this.latestSenderName = name;
    }

    public String getLatestMessagePreview() {
        return latestMessagePreview;
    }

    public void setLatestMessagePreview(String preview) {
        this.latestMessagePreview = preview;
    }

    public Date getLatestMessageTime() {
        return latestMessageTime;
    }

    public void setLatestMessageTime(Date time) {
        this.latestMessageTime = time;
    }

    public long getLatestMessageUID() {
        return latestMessageUID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Sorts by latestMessageTime, oldest first; both comparators need a non-null time on every
     * group, or compareTo throws.
     */
    public static TimeComparator timeComparator = new TimeComparator();

    public static class DescTimeComparator implements Comparator<Group> {
        /**
         * The constructor is package-private, so outside code uses the shared descTimeComparator
         * instance.
         */
        DescTimeComparator() {}

        @Override
        public int compare(Group p1, Group p2) {
            // The arguments are swapped to reverse the order, so the newest group sorts first.
            return p2.getTime().compareTo(p1.getTime());
        }
    }

    static class TimeComparator implements Comparator<Group> {
        @Override
        public int compare(Group p1, Group p2) {
            return p1.getTime().compareTo(p2.getTime());
        }
    }

    public static DescTimeComparator descTimeComparator = new DescTimeComparator();

    public int getNewCount(){
        return contain_new;
    }

    public boolean isShowInArchive(){
        return show_in_archive;
    }

    public int getUnseenCount() {
        return unseen_count;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public String[] getLabels() {
        return labels;
    }

    public void setAccount(String account) {
        this.account = account;
    }


    public String getAccount() {
        return account;
    }
}

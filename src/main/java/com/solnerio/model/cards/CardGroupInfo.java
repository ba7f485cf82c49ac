/*
 * Summarizes one conversation group for a card list. It is filled mostly from a single database
 * cursor row read by fixed column index, and holds the latest message's id, UID, subject, preview,
 * time and sender, plus members, unseen count, account and an optional avatar bitmap. The two
 * static helpers turn an array of cards into a flat id array or into group ids keyed by account.
 * Threads are not loaded from the cursor: callers append them through addThreads and read the same
 * live list back through getThreads.
 */
package com.solnerio.model.cards;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solnerio.model.Group;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.util.JsonUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardGroupInfo {

    private long id;
    private long latestMessageId;
    private long latestMessageUID;
    private String latestSubject;
    private String latestMessagePreview;
    private String latestSenderName;
    private Date latestMessageTime;
    private Member[] members;
    /**
     * Loaded from column 6 as an int and only read back or replaced through its getter and setter.
     */
    private int contain_new = 0;

    private int groupType;

    private Bitmap avatar;

    private Member from;

    private int unseenCount;

    /**
     * Starts false and changes only through setHasMore.
     */
    private boolean hasMore = false;

    /**
     * Starts empty, grows only through addThreads, and is returned directly by getThreads, so
     * changes made by callers show up here.
     */
    private ArrayList<MessageThread> threads = new ArrayList<MessageThread>();

    private String account;

    /**
     * Copies ids in array order, so groupIds[i] is the id of card[i]. An empty array gives an
     * empty result.
     */
    public static long[] obtainGroupIds(CardGroupInfo[] card) {
        long[] groupIds = new long[card.length];
        int index = 0;
        for (CardGroupInfo cardGroupInfo : card) {
            groupIds[index++] = cardGroupInfo.getId();
        }
        return groupIds;
    }

    /**
     * Groups card ids by account and keeps array order within each account. For example, accounts
     * a, b, a with ids 1, 2, 3 give a→[1, 3] and b→[2]. A null account becomes its own key, since
     * HashMap accepts a null key.
     */
    public static Map<String, List<Long>> obtainAccountIdMapping(CardGroupInfo[] card) {
        Map<String, List<Long>> result = new HashMap<String, List<Long>>();
        for (CardGroupInfo cardGroupInfo : card) {
            String account = cardGroupInfo.getAccount();
            long groupId = cardGroupInfo.getId();
            List<Long> groupIds = result.get(account);
            if (groupIds == null) {
                groupIds = new ArrayList<Long>();
                result.put(account, groupIds);
            }
            groupIds.add(groupId);
        }
        return result;
    }

    /**
     * Expects this column layout: 0 id, 1 group type, 3 serialized members, 4 account, 5 latest
     * message id, 6 contain_new, 9 sender JSON, 11 UID, 12 subject, 13 preview, 14 time in epoch
     * milliseconds, 15 unseen count, 16 avatar blob. latestSenderName is not read here and stays
     * null until its setter is called.
     */
    public CardGroupInfo(Cursor cursor) {
        this.groupType = cursor.getInt(1);
        this.id = cursor.getLong(0);
        this.latestMessageId = cursor.getLong(5);
        this.latestMessageUID = cursor.getLong(11);

        from = JsonUtil.parseFromJson(cursor.getString(9), Member.class);
        this.latestSubject = cursor.getString(12);
        this.latestMessagePreview = cursor.getString(13);
        this.latestMessageTime = new Date(cursor.getLong(14));

        String membersString = cursor.getString(3);
        members = Member.deserializeToMemberArray(membersString);

        this.contain_new = cursor.getInt(6);
        this.unseenCount = cursor.getInt(15);
        this.account = cursor.getString(4);

        // The sender parsed from column 9 is dereferenced, so that column must yield a Member. The
        // avatar is decoded only when the sender's email lacks the given substring and the blob is
        // non-null; otherwise it stays null. BitmapFactory also returns null for bytes it cannot
        // decode.
        if (!from.email.contains("bankofamerica")) {
            byte[] rawData = cursor.getBlob(16);
            if (rawData != null) {
                avatar = BitmapFactory.decodeStream(new ByteArrayInputStream(
                        rawData));
            }
        }
    }

    /**
     * Removes the given member from this card's members through Group.getMemberListWithoutMe, then
     * passes the rest and the limit to Member.getNames to build the display string.
     */
    public String getMembersNameWithoutMe(Context context, Member member, int limit) {
        return Member.getNames(context, Group.getMemberListWithoutMe(getMembers(), member), limit);
    }

    public long getLatestMessageId() {
        return latestMessageId;
    }

    public void setLatestMessageId(long latestMessageId) {
        this.latestMessageId = latestMessageId;
    }

    public long getLatestMessageUID() {
        return latestMessageUID;
    }

    public void setLatestMessageUID(long latestMessageUID) {
        this.latestMessageUID = latestMessageUID;
    }

    public String getLatestSubject() {
        return latestSubject;
    }

    public void setLatestSubject(String latestSubject) {
        this.latestSubject = latestSubject;
    }

    public String getLatestSenderName() {
        return latestSenderName;
    }

    public void setLatestSenderName(String latestSenderName) {
        this.latestSenderName = latestSenderName;
    }

    public String getLatestMessagePreview() {
        return latestMessagePreview;
    }

    public void setLatestMessagePreview(String latestMessagePreview) {
        this.latestMessagePreview = latestMessagePreview;
    }

    public Date getLatestMessageTime() {
        return latestMessageTime;
    }

    public void setLatestMessageTime(Date latestMessageTime) {
        this.latestMessageTime = latestMessageTime;
    }

    public Member[] getMembers() {
        return members;
    }

    public void setMembers(Member[] members) {
        this.members = members;
    }

    public int getContain_new() {
        return contain_new;
    }

    public void setContain_new(int contain_new) {
        this.contain_new = contain_new;
    }

    public Member getFrom() {
        return from;
    }

    public void setFrom(Member from) {
        this.from = from;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public int getGroupType() {
        return groupType;
    }

    public int getUnseenCount() {
        return unseenCount;
    }

    public void setUnseenCount(int unseenCount) {
        this.unseenCount = unseenCount;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Appends without checking for duplicates, so adding the same threads twice lists them twice.
     */
    public void addThreads(List<MessageThread> threads) {
        this.threads.addAll(threads);
    }

    public ArrayList<MessageThread> getThreads() {
        return threads;
    }

    public String getAccount() {
        return account;
    }
}

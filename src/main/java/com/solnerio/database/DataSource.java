package com.solnerio.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.solnerio.CrashReport;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.contentprovider.EmailContentProvider;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;
import com.solnerio.model.Group;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.SocialPromotionShortcutGroup;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class DataSource {
    Context context;
    DatabaseHelper dbHelper;

    /**
     * The cache bits are distinct powers of two, so they can be combined and tested with bitwise
     * operators.
     */
    public static final int CACHE_BIT_MESSAGE_COUNT = 16;
    public static final int CACHE_BIT_LATEST_MESSAGE_CONTAIN_ATTACHMENT = 256;

    public static final int CACHE_BIT_IMPORTANT = 4096;

    public static final int CACHE_BIT_UNSEEN_COUNT =   1;

    private static final String TAG = "DataSource";

    public DataSource(Context context) {
        this.context = context;
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    /**
     * Columns are read by position, so the indices must follow the order of
     * DatabaseHelper.allGroupColumns. Reordering that array breaks every field read here.
     */
    private Group getGroupFromCursor(Cursor cursor, boolean loadAvatar) {
        int type = cursor.getInt(1);
        long groupId = cursor.getLong(0);

        String account = cursor.getString(9);

        //Thread Data
        long latestMessageId = cursor.getLong(10);
        long latestMessageUID = cursor.getLong(2);
        String subject = cursor.getString(3);
        String senderName = cursor.getString(4);
        String preview = cursor.getString(5);

        Date time = new Date(cursor.getLong(6));

        Member[] members = Member.deserializeToMemberArray(cursor.getString(8));

        int contain_new_count = cursor.getInt(11);
        // The column holds the archive folder constant or null (see addGroup), so any non-null
        // value means the group is shown in archive.
        boolean showInArchive = cursor.getString(12) != null;

        String[] labels = JsonUtil.parseFromJson(cursor.getString(13), String[].class);

        Bitmap groupBitmap = null;
        // The avatar blob is decoded only on request, which keeps list loads cheaper. Without it
        // the group's bitmap stays null.
        if (loadAvatar) {
            byte[] avatar = cursor.getBlob(14);
            if (avatar != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(avatar);
                groupBitmap = BitmapFactory.decodeStream(bis);
            }
        }



        // type 4: social/promotion shortcut group
        if (type == 4) {
            // Type 4 rows become SocialPromotionShortcutGroup. That class takes no showInArchive
            // argument, so the column is ignored for them.
            return new SocialPromotionShortcutGroup(account, groupId, type, latestMessageId, latestMessageUID,
                    subject, senderName, preview, time, members, contain_new_count, labels, 0, groupBitmap);
        } else {
            return new Group(account, groupId, type, latestMessageId, latestMessageUID, subject, senderName, preview, time, members, contain_new_count, showInArchive, labels, 0, groupBitmap);
        }
    }

    /**
     * delete a group
     *
     * @param groupId
     */
    public void deleteGroup(long groupId) {
        context.getContentResolver().delete(ContentUris.withAppendedId(EmailContentProvider.GROUPS_CONTENT_URI, groupId), null, null);
    }

    /**
     * Returns the new row id parsed from the inserted URI, or -1 if the insert or the parsing
     * fails. The new-message count always starts at 0.
     */
    public long addGroup(String account, int type,
                         long latest_message_id, long latest_message_uid,
                         String latest_subject, String latest_sender_name, String latest_message_preview,
                         Date latest_message_time, String matcher, Member[] members, boolean showInArchive,
                         String[] labels, Bitmap bitmap) {

        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("latest_message_id", latest_message_id);
        values.put("latest_message_uid", latest_message_uid);
        values.put("latest_subject", latest_subject);
        values.put("latest_sender_name", latest_sender_name);
        values.put("latest_message_preview", latest_message_preview);
        values.put("latest_message_time", latest_message_time.getTime());
        values.put("matcher", matcher);
        values.put("members", Member.serializeToString(members));
        values.put("account", account);
        values.put("new", 0);
        // Archive membership is stored as the archive folder constant or null. getGroupFromCursor
        // treats any non-null value as true.
        values.put("show_in_archive", showInArchive ? MailFolderConst.WEMAIL_ARCHIVE : null);
        values.put("labels", JsonUtil.toJson(labels));

        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the stored bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            values.put("avatar", byteArray);
        }

        long groupId = -1;
        try {
            groupId = Long.valueOf(context.getContentResolver().insert(EmailContentProvider.GROUPS_CONTENT_URI, values).getLastPathSegment());
        } catch (Exception e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
        }

        return groupId;
    }

    public void updateGroupContainNewValue(long groupId, int contain_new) {
        ContentValues values = new ContentValues();
        values.put("new", contain_new);

        context.getContentResolver().update(EmailContentProvider.GROUPS_CONTENT_URI, values, "_id = ? ", new String[]{String.valueOf(groupId)});
    }

    public void incrementGroupContainNewValue(long groupId) {
        // The increment is done by the content provider through this URI path, not by reading and
        // writing the value here.
        context.getContentResolver().update(Uri.parse(EmailContentProvider.GROUPS_CONTENT_URI + "/" + String.valueOf(groupId) + "/incrementNewCount"),
                null, null, null);
    }

    public void updateGroupShowInArchiveValue(long groupId, boolean showInArchive) {
        ContentValues values = new ContentValues();
        values.put("show_in_archive", showInArchive ? MailFolderConst.WEMAIL_ARCHIVE : null);

        context.getContentResolver().update(EmailContentProvider.GROUPS_CONTENT_URI, values, "_id = ? ", new String[]{String.valueOf(groupId)});
    }

    public int updateGroupLabels(long groupId, String[] newLabels) {
        ContentValues values = new ContentValues();
        values.put("labels", JsonUtil.toJson(newLabels));

        return context.getContentResolver().update(EmailContentProvider.GROUPS_CONTENT_URI, values, "_id = ? ", new String[]{String.valueOf(groupId)});
    }

    public int updateGroup(long group_id, long message_id, long mail_uid, String subject,
                           String sender_name, String preview, Date time) {
        // Passing -1 as the type leaves the stored group type unchanged.
        return updateGroup(group_id, message_id, mail_uid, -1, subject, sender_name, preview, time);
    }

    // a negative type leaves the group type unchanged
    public int updateGroup(long group_id, long message_id, long mail_uid, int type, String subject,
                            String sender_name, String preview, Date time) {
        ContentValues values = new ContentValues();

        values.put("latest_message_id", message_id);
        values.put("latest_message_uid", mail_uid);
        values.put("latest_subject", subject);
        if (type >= 0) values.put("type", type);
        values.put("latest_sender_name", sender_name);
        values.put("latest_message_preview", preview);

        values.put("latest_message_time", time.getTime());

        return context.getContentResolver().update(EmailContentProvider.GROUPS_CONTENT_URI, values, "_id = ? ", new String[]{String.valueOf(group_id)});
    }

    /**
     * Renames matching members inside the passed group's own array before saving, so the in-memory
     * group changes too.
     */
    public int updateGroupMemberName(Group group, Member member) {
        ContentValues values = new ContentValues();
        long groupId = group.getId();
        Member[] members = group.getMembers();
        for (Member m: members) {
            if (member.equals(m)) {
                m.name = member.name;
            }
        }

        values.put("members", Member.serializeToString(members));

        return context.getContentResolver().update(EmailContentProvider.GROUPS_CONTENT_URI, values, "_id = ? ", new String[]{String.valueOf(groupId)});
    }

    public int updateGroupType(long groupId, int groupType) {
        ContentValues values = new ContentValues();
        values.put("type", groupType);
        return context.getContentResolver().update(EmailContentProvider.GROUPS_CONTENT_URI, values, "_id = ? ", new String[]{String.valueOf(groupId)});
    }

    /**
     * update group info by MessageThread
     *
     * @param group
     * @param thread
     */
    private void updateGroupInfoByThread(Group group, MessageThread thread) {
        // Copies the thread's latest message data onto the group so the list shows the thread
        // state for the chosen folder.
        group.updateInfo(thread.getLatestMessageId(), thread.getLatestMessageUid(), thread.getSubject(),
                thread.getLatestSenderName(), thread.getPreview(), thread.getTime());
    }

    /**
     * Unlike updateGroupInfoByThread, the latest message UID is not copied here.
     */
    private void updateSocialPromotionShortcutGroupInfoByThread(SocialPromotionShortcutGroup group, MessageThread thread) {
        group.setLatestMessageId(thread.getLatestMessageId());
        group.setLatestSubject(thread.getSubject());
        group.setLatestSenderName(thread.getLatestSenderName());
        group.setLatestMessagePreview(thread.getPreview());
        group.setLatestMessageTime(thread.getTime());
    }

    /**
     * Note: may return empty list;
     *
     * @param accountName
     * @param groups
     * @param type
     * @param limit
     * @return number of groups added
     */
    public int loadGroups(String accountName, List<Group> groups, int[] type, String folder, long beforeTime, boolean loadAvatar, int limit) {
        int groupCount = 0;

        ArrayList<Integer> types = new ArrayList<>();
        for (int aType : type) {
            types.add(aType);
        }

        // Type values are ints, so joining them straight into the IN list produces valid SQL.
        // beforeTime is exclusive, which allows paging by passing the oldest time already shown.
        Cursor cursor = dbHelper.selectWhereOrderByWithLimit("table_group", DatabaseHelper.allGroupColumns,
                "type IN ( " + TextUtils.join(",", types) + " ) AND account = ? AND latest_message_time < ? ",
                new String[]{accountName, String.valueOf(beforeTime)}, "latest_message_time DESC", limit);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ArrayList<Group> groupArrayList = new ArrayList<>();

                while (!cursor.isAfterLast()) {
                    Group group = getGroupFromCursor(cursor, loadAvatar);

                    if (group.getType() == 4) {
                        SocialPromotionShortcutGroup spsg = (SocialPromotionShortcutGroup) group;
                        MessageThread messageThread = getLatestThreadByGroupId(accountName, folder, spsg.getLatestSocialPromotionGroupId());
                        if (messageThread != null) {
                            updateSocialPromotionShortcutGroupInfoByThread(spsg, messageThread);

                            groupArrayList.add(spsg);
                            groupCount++;
                        }
                    } else {
                        MessageThread messageThread = getLatestThreadByGroupId(accountName, folder, group.getId());
                        if (messageThread != null) {
                            updateGroupInfoByThread(group, messageThread);
                            groupArrayList.add(group);
                            groupCount++;
                        } else {
                            // group has no messages in the folder, so it is skipped
                            LogUtil.e(TAG, "Message Thread == null");
                        }
                    }

                    cursor.moveToNext();
                }

                // Sorting again is needed because thread data replaced each group's latest time,
                // so the database order by the stored time may no longer hold.
                Collections.sort(groupArrayList, Group.descTimeComparator);

                // Groups are appended, so the caller's existing entries are kept.
                groups.addAll(groupArrayList);
            }

            cursor.close();
        }

        return groupCount;
    }

    /**
     * Sums unseen_count over threads whose labels contain the inbox folder, counting only groups
     * of type 2 or 3 in that account whose own labels also contain the inbox folder. Returns -1
     * when the account is unknown or no row comes back.
     */
    public int getSPTotalUnreadCount(String account) {
        int totalUnseen = -1;

        String subSql = "table_group JOIN ("
                + "SELECT group_id,unseen_count, SUM(unseen_count) AS group_unseen_count FROM table_thread WHERE labels LIKE ?  GROUP BY group_id"
                + ") AS t  ON (table_group.type = 2 AND table_group._id = t.group_id) OR ("
                + "table_group.type = 3 AND table_group._id = t.group_id) ";

        Account accountInfo = AccountHelper.getAccount(context, account);
        if (accountInfo != null) {
            String inboxFolder = MailFolderConst.getProviderDefaultFolderMapping(
                    accountInfo.getProvider(), MailFolderConst.WEMAIL_INBOX);
            // Wrapping in % turns the LIKE into a substring match inside the stored labels text.
            inboxFolder = "%" + inboxFolder + "%";
            String groupWhere = "table_group.account = ?  AND table_group.labels LIKE ? ";
            // Argument order follows placeholder order in the final SQL. The first inbox pattern
            // binds the subquery's LIKE, then the account and the group labels LIKE from the where
            // clause.
            String[] args = new String[] {inboxFolder, accountInfo.getEmail(), inboxFolder};

            Cursor totalCursor = dbHelper.selectSumWhere(subSql, "group_unseen_count", "total_group_unseen_count",
                    groupWhere, args);

            if (totalCursor != null) {
                if (totalCursor.moveToFirst()) {
                    totalUnseen = totalCursor.getInt(totalCursor.getColumnIndex("total_group_unseen_count"));
                }
                totalCursor.close();
            }
        }

        return totalUnseen;
    }

    public Group getGroupByGroupId(long groupId) {
        Group group = null;
        Cursor cursor = dbHelper.selectWhere("table_group", DatabaseHelper.allGroupColumns, "_id = ? ", new String[]{String.valueOf(groupId)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                group = getGroupFromCursor(cursor, true);
            }
            cursor.close();
        }

        return group;
    }

    /**
     * Returns null, not an empty array, when the account has no group of that type.
     */
    public long[] findGroupIdByType(String account, int type) {
        long[] groupId = null;
        Cursor cursor = dbHelper.selectWhere("table_group", new String[]{"_id"}, "account = ? AND type = ? ", new String[]{account, String.valueOf(type)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                groupId = new long[cursor.getCount()];
                int index = 0;
                while (!cursor.isAfterLast()) {
                    groupId[index] = cursor.getLong(0);
                    cursor.moveToNext();
                    index++;
                }
            }
            cursor.close();
        }

        return groupId;
    }

    /**
     * Returns the first matching group id, or -1 if none exists.
     */
    public long findGroupIdByDomain(String account, String matcher) {
        long groupId = -1;

        Cursor cursor = dbHelper.selectWhere("table_group", new String[]{"_id"},
                "account = ? AND matcher = ? ",
                new String[]{account, matcher});

        if (cursor != null) {
            if (cursor.moveToFirst())
                groupId = cursor.getLong(0);
            cursor.close();
        }

        return groupId;
    }

    /**
     * The int matcher is compared as its decimal string form. Returns -1 if nothing matches.
     */
    public long findGroupIdByContact(String account, int matcher, int group_type) {
        long groupId = -1;

        Cursor cursor = dbHelper.selectWhere("table_group", new String[]{"_id"},
                "account = ? AND type = ? AND matcher = ? ",
                new String[]{account, String.valueOf(group_type), String.valueOf(matcher)});

        if (cursor != null) {
            if (cursor.moveToFirst())
                groupId = cursor.getLong(0);
            cursor.close();
        }

        return groupId;
    }

    /**
     * Builds one OR'd clause per account with four arguments each (email, type 0, type 5,
     * matcher). For two accounts that is 2 × 4 = 8 arguments in the same order as the clauses.
     */
    public long[] getUnifiedSelfNoteGroupId(List<Member> myAccounts) {

        String selection;

        if (myAccounts.size() > 1)
            selection = "(account = ? AND (type = ? OR type = ? ) AND matcher = ? ) ";
        else
            selection = "(account = ? AND (type = ? OR type = ? ) AND matcher = ? ) ";

        for (int i = 1; i < myAccounts.size(); i++)
            selection += " OR (account = ? AND (type = ? OR type = ? ) AND matcher = ? ) ";
        long[] selfNoteGroupId = null;
        String[] selectionArgs = new String[myAccounts.size() * 4];

        HashSet<Member> memberHashSet;

        for (int i = 0; i < myAccounts.size(); i++) {
            Member member = myAccounts.get(i);
            selectionArgs[i * 4] = member.getEmail();
            selectionArgs[i * 4 + 1] = String.valueOf(0);
            selectionArgs[i * 4 + 2] = String.valueOf(5);

            memberHashSet = new HashSet<>(1);
            memberHashSet.add(member);

            selectionArgs[i * 4 + 3] = String.valueOf(memberHashSet.hashCode());
        }

        Cursor cursor = dbHelper.selectWhere("table_group", new String[]{"_id"},
                selection, selectionArgs);

        if (cursor != null) {
            // Rewinding to -1 lets moveToNext visit the first row. The cursor position then
            // doubles as the array index.
            cursor.moveToPosition(-1);
            selfNoteGroupId = new long[cursor.getCount()];
            while (cursor.moveToNext()) {
                selfNoteGroupId[cursor.getPosition()] = cursor.getLong(0);
                DebugLogger.d("selfnote groupId = " + cursor.getLong(0));
            }
            cursor.close();
        }

        // Never returns null. An absent cursor yields an empty array.
        if (selfNoteGroupId == null)
            selfNoteGroupId = new long[0];

        return selfNoteGroupId;
    }

    /**
     * Subject groups are type 1 rows whose matcher is the subject text. Returns -1 when absent.
     */
    public long findSubjectGroupId(String account, String subject) {
        long groupId = -1;
        Cursor cursor = dbHelper.selectWhere("table_group", new String[]{"_id"},
                "account = ? AND type = ? AND matcher = ? ",
                new String[]{account, String.valueOf(1), subject});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                groupId = cursor.getLong(0);
            }
            cursor.close();
        }

        return groupId;
    }

    //select UID order by UID desc
    public long[] getLatestMessageUIDs(String account, int threshold) {
        long[] messageUIDs = null;

        Cursor cursor = dbHelper.selectWhereOrderByWithLimit("table_message", new String[]{"mail_uid"},
                "account = ? AND mail_uid >= 0 ",
                new String[]{account}, "mail_uid DESC", threshold);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                messageUIDs = new long[cursor.getCount()];
                int index = 0;
                while (!cursor.isAfterLast()) {
                    messageUIDs[index] = cursor.getLong(0);
                    cursor.moveToNext();
                    index++;
                }
            }
            cursor.close();
        }

        return messageUIDs;
    }

    /**
     * Same as the account-wide version but restricted to one folder. It also returns null when
     * nothing matches.
     */
    public long[] getLatestMessageUIDs(String account, String folder, int threshold) {
        long[] messageUIDs = null;

        Cursor cursor = dbHelper.selectWhereOrderByWithLimit("table_message", new String[]{"mail_uid"},
                "account = ? AND folder = ? AND mail_uid >= 0 ",
                new String[]{account, folder}, "mail_uid DESC", threshold);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                messageUIDs = new long[cursor.getCount()];
                int index = 0;
                while (!cursor.isAfterLast()) {
                    messageUIDs[index] = cursor.getLong(0);
                    cursor.moveToNext();
                    index++;
                }
            }
            cursor.close();
        }

        return messageUIDs;
    }


    /**
     * Returns the larger of the newest UID in table_message and, when requested, in
     * table_tempmsg_mapping. The result is -1 when neither has a row with a non-negative UID.
     */
    public long getLatestMessageUID(String account, String folder, boolean withKeepAliveMails) {
        long latestMsgUID = -1;
        Cursor cursor = dbHelper.selectWhereOrderByWithLimit("table_message", new String[]{"mail_uid"},
                "account = ? AND folder = ? AND mail_uid >= 0 ",
                new String[]{account, folder}, "mail_uid DESC", 1);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                latestMsgUID = cursor.getLong(0);
            }
            cursor.close();
        } else {
            LogUtil.e(TAG, "getLatestMessageUID - cursor = null");
        }

        long latestTempMsgUID = -1;
        if (withKeepAliveMails) {
            Cursor tempCursor = dbHelper.selectWhereOrderByWithLimit("table_tempmsg_mapping",
                    new String[]{"mail_uid"},
                    "account = ? AND folder = ? AND mail_uid >= 0 ",
                    new String[]{account, folder},
                    "mail_uid DESC", 1);

            if (tempCursor != null) {
                if (tempCursor.moveToFirst()) {
                    latestTempMsgUID = tempCursor.getLong(0);
                }
                tempCursor.close();
            } else {
                LogUtil.e(TAG, "getLatestMessageUID - tempCursor = null!!!!!!!!!!!!!");
            }
        }

        // Picks the maximum so a keep-alive entry newer than any stored message still counts. For
        // example, message 120 and temp 125 give 125.
        if (latestMsgUID > latestTempMsgUID) {
            latestTempMsgUID = latestMsgUID;
        }
        LogUtil.d(TAG, "getLatestMessageUID - " + folder + "|" + latestTempMsgUID);

        return latestTempMsgUID;
    }

    /**
     * Label matching is a substring LIKE, so a label contained in a longer label also matches.
     * Returns null when nothing matches.
     */
    public long[] getMessageUIDByLabel(String account, String label) {
        long[] messageUIDs = null;

        Cursor cursor = dbHelper.selectWhereOrderBy("table_message", new String[]{"mail_uid"},
                "account = ? AND labels LIKE ? ",
                new String[]{account, "%" + label + "%"}, "mail_uid DESC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                messageUIDs = new long[cursor.getCount()];
                int index = 0;
                while (!cursor.isAfterLast()) {
                    messageUIDs[index] = cursor.getLong(0);
                    cursor.moveToNext();
                    index++;
                }
            }
            cursor.close();
        }

        return messageUIDs;
    }

    /**
     * Returns -1 when the folder holds no messages for the account.
     */
    public long getLatestMessageTime(String account, String folder) {
        long ts = -1;
        Cursor cursor = dbHelper.selectWhereOrderByWithLimit("table_message", new String[]{"time"},
                "account = ? AND folder = ? ",
                new String[]{account, folder}, "time DESC", 1);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ts = cursor.getLong(0);
            }
            cursor.close();
        }

        return ts;
    }

    /**
     * get load old mail last message uid
     *
     * @param account
     * @return
     */
    public long getLoadOldMailLastMessageUID(String account, String folder, int requestCode) {
        // Returns -1 when no sync record exists for this account, folder and request code.
        DebugLogger.d("getLoadOldMailLastMessageUID " + account + " folder " + folder + " requestCode " + requestCode);
        long uid = -1;
        Cursor cursor = dbHelper.selectWhere("table_sync_record", new String[]{"load_old_mail_last_uid"},
                "account = ? AND folder = ? AND request_code = ? ",
                new String[]{account, folder, String.valueOf(requestCode)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uid = cursor.getLong(0);
            }
            cursor.close();
        }

        return uid;
    }

    /**
     * get load old mail back date
     *
     * @param account
     * @return
     */
    public Date getLoadOldMailLastMessageTime(String account, int requestCode) {
        // Returns null when no record exists. This overload ignores the folder and uses the first
        // matching row.
        Date lastMessageTime = null;
        Cursor cursor = dbHelper.selectWhere("table_sync_record", new String[]{"load_old_mail_last_time"},
                "account = ? AND request_code = ? ",
                new String[]{account, String.valueOf(requestCode)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                lastMessageTime = new Date(cursor.getLong(0));
            }
            cursor.close();
        }

        return lastMessageTime;
    }

    public Date getLoadOldMailLastMessageTime(String account, String folder, int requestCode) {
        Date lastMessageTime = null;
        Cursor cursor = dbHelper.selectWhere("table_sync_record", new String[]{"load_old_mail_last_time"},
                "account = ? AND folder = ? AND request_code = ? ",
                new String[]{account, folder, String.valueOf(requestCode)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                lastMessageTime = new Date(cursor.getLong(0));
            }
            cursor.close();
        }

        return lastMessageTime;
    }

}

/*
 * Stores and queries the mail data in SQLite (groups, threads, messages, pending-to-send messages
 * with their attachments, folders, sync records and two task queues) through DatabaseHelper and,
 * for some writes, EmailContentProvider URIs. Rows link upward: attachments to messages by
 * message_id, messages to threads by thread_id, threads to groups by group_id, so message writes
 * recompute the thread's cached columns and then signal group observers. Pending-to-send
 * attachments are stored under the negated message id. A message awaiting a server uid passes
 * through table_tempmsg_mapping, and pending tasks hold message ids until
 * transformPendingTaskToTask resolves them to uids.
 */
package com.solnerio.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.contentprovider.EmailContentProvider;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.event.EventDispatcher;
import com.solnerio.exception.TransformPendingTaskFailException;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.GroupingHelper;
import com.solnerio.helper.MessageHelper;
import com.solnerio.helper.NotificationHelper;
import com.solnerio.logging.ChannelLogger;
import com.solnerio.logging.config.ConfigKeys;
import com.solnerio.mail.task.CheckNewMailTaskArgument;
import com.solnerio.mail.task.DeleteMailTaskArgument;
import com.solnerio.mail.task.FetchMailContentTaskArgument;
import com.solnerio.mail.task.FlagTaskArgument;
import com.solnerio.mail.task.IdleTaskArgument;
import com.solnerio.mail.task.InitializedFlaggedFlagTaskArgument;
import com.solnerio.mail.task.LabelTaskArgument;
import com.solnerio.mail.task.LoadMailByContactTaskArgument;
import com.solnerio.mail.task.LoadMailByLabelTaskArgument;
import com.solnerio.mail.task.LoadOldMailTaskArgument;
import com.solnerio.mail.task.MoveMailTaskArgument;
import com.solnerio.mail.task.SendMailTaskArgument;
import com.solnerio.mail.task.SyncFoldersTaskArgs;
import com.solnerio.mail.task.Task;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.model.AttachmentInfo;
import com.solnerio.model.Group;
import com.solnerio.model.MailFolder;
import com.solnerio.model.MailHeader;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.PendingNewUidMessage;
import com.solnerio.model.SocialPromotionShortcutGroup;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.service.controller.ResultIntentHelper;
import com.solnerio.util.CustomImapUtil;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.MailFolderHelper;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import com.solnerio.constant.AppConst;

/**
 * Simple database manager class to abstract all DB calls.
 */
public class DataSource {
    /**
     * Source of the content resolver for every provider-backed write, and passed to the account,
     * folder-mapping and notification helpers that need a context.
     */
    Context context;
    /**
     * Helper obtained from DatabaseHelper.getInstance; every table read or write that does not go
     * through a content URI uses it.
     */
    DatabaseHelper dbHelper;

    /**
     * Bit masks for the cachedValueToUpdate argument of updateThreadCachedValue: 16 is 0x10
     * (message_count) and 256 is 0x100 (latest_message_contain_attachment). Combine them with OR,
     * e.g. 16 | 256 = 272 recomputes both.
     */
    public static final int CACHE_BIT_MESSAGE_COUNT = 16;
    public static final int CACHE_BIT_LATEST_MESSAGE_CONTAIN_ATTACHMENT = 256;

    /**
     * 4096 is 0x1000, the bit that recomputes the thread's important column.
     */
    public static final int CACHE_BIT_IMPORTANT = 4096;

    /**
     * 1 is the 0x1 bit for unseen_count; a negative mask recomputes all four cached columns and 0
     * recomputes none.
     */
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
     * Builds a Group from a table_group row read by position (0 id, 1 type, 2 latest uid, 3
     * subject, 4 sender name, 5 preview, 6 time, 8 members, 9 account, 10 latest message id, 11
     * new count, 12 archive marker, 13 labels, 14 avatar). Any change to the order of
     * DatabaseHelper.allGroupColumns must be mirrored in these indexes.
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
        // A group counts as shown in archive when column 12 holds any non-null value; addGroup and
        // updateGroupShowInArchiveValue write either the archive folder constant or NULL there.
        boolean showInArchive = cursor.getString(12) != null;

        String[] labels = JsonUtil.parseFromJson(cursor.getString(13), String[].class);

        Bitmap groupBitmap = null;
        // The avatar blob is decoded only when asked for; with loadAvatar false, or no blob, the
        // group gets a null bitmap. BitmapFactory.decodeStream also yields null for bytes it
        // cannot decode.
        if (loadAvatar) {
            byte[] avatar = cursor.getBlob(14);
            if (avatar != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(avatar);
                groupBitmap = BitmapFactory.decodeStream(bis);
            }
        }



        // type 4: social/promotion shortcut group
        if (type == 4) {
            // Both branches pass 0 after labels; only the plain Group constructor receives
            // showInArchive.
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
        // No selection is passed; the row is addressed by the id appended to the groups URI.
        context.getContentResolver().delete(ContentUris.withAppendedId(EmailContentProvider.GROUPS_CONTENT_URI, groupId), null, null);
    }

    /**
     * Inserts a table_group row through the provider and returns the id parsed from the returned
     * URI's last segment, or -1 if the insert or the parsing throws. Members are serialized with
     * Member.serializeToString, labels stored as JSON, the new count starts at 0, and a non-null
     * bitmap is stored as a PNG blob.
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
        // Writes the archive folder constant when true and SQL NULL when false; getGroupFromCursor
        // only tests the column for null.
        values.put("show_in_archive", showInArchive ? MailFolderConst.WEMAIL_ARCHIVE : null);
        values.put("labels", JsonUtil.toJson(labels));

        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 does not change the stored bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            values.put("avatar", byteArray);
        }

        long groupId = -1;
        try {
            // A null URI from insert throws NullPointerException here and a non-numeric last
            // segment throws NumberFormatException; both land in the catch below and leave groupId
            // at -1.
            groupId = Long.valueOf(context.getContentResolver().insert(EmailContentProvider.GROUPS_CONTENT_URI, values).getLastPathSegment());
        } catch (Exception e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
        }

        return groupId;
    }

    /**
     * Overwrites the group's new column with the given value; incrementGroupContainNewValue adds
     * one instead of setting it.
     */
    public void updateGroupContainNewValue(long groupId, int contain_new) {
        ContentValues values = new ContentValues();
        values.put("new", contain_new);

        context.getContentResolver().update(EmailContentProvider.GROUPS_CONTENT_URI, values, "_id = ? ", new String[]{String.valueOf(groupId)});
    }

    /**
     * Sends an update with no values to the path GROUPS_CONTENT_URI/<id>/incrementNewCount, e.g.
     * group 42 gives .../42/incrementNewCount; the change itself is made by the provider's
     * handling of that path.
     */
    public void incrementGroupContainNewValue(long groupId) {
        context.getContentResolver().update(Uri.parse(EmailContentProvider.GROUPS_CONTENT_URI + "/" + String.valueOf(groupId) + "/incrementNewCount"),
                null, null, null);
    }

    public void updateGroupShowInArchiveValue(long groupId, boolean showInArchive) {
        ContentValues values = new ContentValues();
        values.put("show_in_archive", showInArchive ? MailFolderConst.WEMAIL_ARCHIVE : null);

        context.getContentResolver().update(EmailContentProvider.GROUPS_CONTENT_URI, values, "_id = ? ", new String[]{String.valueOf(groupId)});
    }

    /**
     * Replaces the whole labels JSON, so a caller adding or removing one label must pass the
     * complete new array. Returns the number of rows updated, 0 when no group has the id.
     */
    public int updateGroupLabels(long groupId, String[] newLabels) {
        ContentValues values = new ContentValues();
        values.put("labels", JsonUtil.toJson(newLabels));

        return context.getContentResolver().update(EmailContentProvider.GROUPS_CONTENT_URI, values, "_id = ? ", new String[]{String.valueOf(groupId)});
    }

    /**
     * Passes type -1, so the group's type column keeps its current value.
     */
    public int updateGroup(long group_id, long message_id, long mail_uid, String subject,
                           String sender_name, String preview, Date time) {
        return updateGroup(group_id, message_id, mail_uid, -1, subject, sender_name, preview, time);
    }

    // a negative type leaves the group type unchanged
    public int updateGroup(long group_id, long message_id, long mail_uid, int type, String subject,
                            String sender_name, String preview, Date time) {
        // Writes the group's latest-message columns; time must be non-null since getTime is called
        // on it unconditionally.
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
     * Renames every entry of group.getMembers() that equals member by Member.equals, then writes
     * that array back as the serialized members column. Returns the number of rows updated.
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
        // Copies the thread's latest id, uid, subject, sender name, preview and time into the
        // group, so the group shows its newest thread in the current folder rather than the values
        // stored in table_group.
        group.updateInfo(thread.getLatestMessageId(), thread.getLatestMessageUid(), thread.getSubject(),
                thread.getLatestSenderName(), thread.getPreview(), thread.getTime());
    }

    /**
     * Unlike updateGroupInfoByThread, the latest uid is not copied into shortcut groups.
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
        // Reads up to limit groups of the given types older than beforeTime, newest first, and
        // keeps only those with a latest thread in folder. Each kept group's display fields are
        // replaced from that thread and the survivors are re-sorted, because thread times may
        // differ from the stored group times. Returns how many groups were appended to groups.
        int groupCount = 0;

        // The types are joined into the SQL text, e.g. {0, 1, 5} gives type IN ( 0,1,5 ); an empty
        // array gives an empty IN list.
        ArrayList<Integer> types = new ArrayList<>();
        for (int aType : type) {
            types.add(aType);
        }

        Cursor cursor = dbHelper.selectWhereOrderByWithLimit("table_group", DatabaseHelper.allGroupColumns,
                "type IN ( " + TextUtils.join(",", types) + " ) AND account = ? AND latest_message_time < ? ",
                new String[]{accountName, String.valueOf(beforeTime)}, "latest_message_time DESC", limit);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ArrayList<Group> groupArrayList = new ArrayList<>();

                while (!cursor.isAfterLast()) {
                    Group group = getGroupFromCursor(cursor, loadAvatar);

                    // Shortcut groups take their thread from the group id returned by
                    // getLatestSocialPromotionGroupId, not from their own id; when that group has
                    // no thread in folder, the shortcut is dropped without a log line.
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

                // Ordering uses Group.descTimeComparator on the refreshed times; the SQL ORDER BY
                // only decided which rows fell inside limit.
                Collections.sort(groupArrayList, Group.descTimeComparator);

                groups.addAll(groupArrayList);
            }

            cursor.close();
        }

        return groupCount;
    }

    /**
     * Sums unseen_count over threads whose labels contain the account's mapped inbox folder, for
     * the account's groups of type 2 or 3 whose own labels also contain it. Returns -1 when the
     * account is unknown or the sum query yields no row.
     */
    public int getSPTotalUnreadCount(String account) {
        int totalUnseen = -1;

        // The subquery groups matching threads by group_id and sums their unseen counts per group;
        // the join attaches those sums to type 2 and type 3 groups, and selectSumWhere then totals
        // group_unseen_count into total_group_unseen_count.
        String subSql = "table_group JOIN ("
                + "SELECT group_id,unseen_count, SUM(unseen_count) AS group_unseen_count FROM table_thread WHERE labels LIKE ?  GROUP BY group_id"
                + ") AS t  ON (table_group.type = 2 AND table_group._id = t.group_id) OR ("
                + "table_group.type = 3 AND table_group._id = t.group_id) ";

        Account accountInfo = AccountHelper.getAccount(context, account);
        if (accountInfo != null) {
            String inboxFolder = MailFolderConst.getProviderDefaultFolderMapping(
                    accountInfo.getProvider(), MailFolderConst.WEMAIL_INBOX);
            // Wrapping the mapped name in % lets it match anywhere inside the labels JSON of both
            // threads and groups.
            inboxFolder = "%" + inboxFolder + "%";
            String groupWhere = "table_group.account = ?  AND table_group.labels LIKE ? ";
            // The arguments follow the placeholders in the order they appear in subSql and then
            // groupWhere: the thread labels LIKE, the account, the group labels LIKE.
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

    /**
     * Loads one group including its avatar, or null when no row has that id.
     */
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
     * Returns every group id of that type for the account, or null (not an empty array) when there
     * is none.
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
     * Looks up a group by matcher text for the account whatever its type; returns the first match
     * or -1.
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
     * The integer matcher is compared as its decimal string; getUnifiedSelfNoteGroupId computes
     * such matchers as hash codes of one-member sets. Returns the first id or -1.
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
     * Finds the type 0 or type 5 groups whose matcher equals the hash of a set holding just one of
     * the given members, with one clause per member OR-ed together. Each member supplies four
     * arguments, e.g. two members give eight: email, "0", "5", hash, then the same for the second.
     * Returns an empty array, never null, when nothing matches.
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

            // The hashCode of a one-element HashSet equals the element's own hashCode, since a Set
            // hashes to the sum of its elements; the stored matcher must have been computed the
            // same way.
            selectionArgs[i * 4 + 3] = String.valueOf(memberHashSet.hashCode());
        }

        Cursor cursor = dbHelper.selectWhere("table_group", new String[]{"_id"},
                selection, selectionArgs);

        if (cursor != null) {
            // Position -1 makes the first moveToNext land on row 0, so getPosition indexes the
            // array from 0 up to getCount - 1.
            cursor.moveToPosition(-1);
            selfNoteGroupId = new long[cursor.getCount()];
            while (cursor.moveToNext()) {
                selfNoteGroupId[cursor.getPosition()] = cursor.getLong(0);
                DebugLogger.d("selfnote groupId = " + cursor.getLong(0));
            }
            cursor.close();
        }

        if (selfNoteGroupId == null)
            selfNoteGroupId = new long[0];

        return selfNoteGroupId;
    }

    /**
     * Looks for a type 1 group whose matcher equals subject exactly; returns the first id or -1.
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
        // Returns up to threshold uids of the account across all folders, largest first, or null
        // when none exist. The mail_uid >= 0 filter leaves out the negative temporary uids that
        // setMsgAsPendingNewUid assigns.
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
     * Folder-limited variant; null when the folder has no message with a non-negative uid.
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
     * Returns the larger of the highest non-negative uid in table_message for the folder and, when
     * withKeepAliveMails is true, the highest uid for the folder in table_tempmsg_mapping. E.g.
     * 120 in messages and 135 in the mapping gives 135; with nothing in either it returns -1,
     * which deleteMessage and updatePendingNewUidMessageMapping read as an empty folder.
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

        // latestTempMsgUID ends up holding the maximum; it is -1 only when both sources are empty,
        // or the mapping was not read and the message table has no row.
        if (latestMsgUID > latestTempMsgUID) {
            latestTempMsgUID = latestMsgUID;
        }
        LogUtil.d(TAG, "getLatestMessageUID - " + folder + "|" + latestTempMsgUID);

        return latestTempMsgUID;
    }

    /**
     * Returns uids of the account's messages whose labels text contains label (pattern %label%),
     * largest first, or null when none match.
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
     * Time in milliseconds of the newest message in the folder, or -1 when the folder has none.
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
        // Reads the back-fill uid marker of the (account, folder, requestCode) row in
        // table_sync_record; -1 when that row does not exist. Once the row exists,
        // setLoadOldMailLastMessageInfo only ever lowers this value.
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
        // Matches account and request code only, ignoring folder, and takes the first row when
        // several folders share the code; null when no row exists.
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

    /**
     * Folder-specific variant: the stored back-fill time of the exact (account, folder,
     * requestCode) row, or null.
     */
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

	/**
	 * Records how far back loading old mail has reached. The first call inserts a row with both
	 * markers; later calls update each marker separately and only where the new value is smaller.
	 * E.g. stored time 1000 and uid 500 with new values 800 and 520 move the time to 800 but keep
	 * uid 500.
	 */
	public void setLoadOldMailLastMessageInfo(String account, String folderName, int loadOldMailRequestCode, long uid, Date d) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("account", account);
		contentValues.put("folder", folderName);
		contentValues.put("request_code", loadOldMailRequestCode);

		// The copies are taken before the marker columns are added, so each update below writes
		// only its own marker plus the three key columns.
		ContentValues contentValuesUid = new ContentValues(contentValues);
		ContentValues contentValuesTime = new ContentValues(contentValues);

		contentValues.put("load_old_mail_last_uid", uid);
		contentValues.put("load_old_mail_last_time", d.getTime());

		long insertId = -1;

		try {
			// With CONFLICT_IGNORE a conflicting row is not inserted and the returned id is not
			// positive, which sends control into the update branch below.
			insertId = dbHelper.insertWithOnConflict("table_sync_record", contentValues, SQLiteDatabase.CONFLICT_IGNORE);
			DebugLogger.d("setLoadOldMailLastMessageInfo insert id " + insertId);
		} catch (Exception e) {
			CrashReport.logHandledException(e);
			LogUtil.printStackTrace(e);
		}

		// the row already exists: only move the markers further back
		if (insertId <= 0) {
			contentValuesUid.put("load_old_mail_last_uid", uid);
			contentValuesTime.put("load_old_mail_last_time", d.getTime());

			// The extra load_old_mail_last_time > ? condition restricts the update to moving the
			// marker back; an equal or later time updates zero rows. The uid update below applies
			// the same rule.
			int noOfRowTime = dbHelper.updateWhere("table_sync_record", 
					"account = ? AND folder = ? AND request_code = ? AND load_old_mail_last_time > ? ",
					new String[] { account, folderName, String.valueOf(loadOldMailRequestCode), String.valueOf(d.getTime()) }, contentValuesTime);

			int noOfRowUid = dbHelper.updateWhere("table_sync_record", 
					"account = ? AND folder = ? AND request_code = ? AND load_old_mail_last_uid > ? ",
					new String[] { account, folderName, String.valueOf(loadOldMailRequestCode), String.valueOf(uid) }, contentValuesUid);

			DebugLogger.d("setLoadOldMailLastMessageInfo update no. row time " + noOfRowTime + ": " + d.getTime() + " no. row uid "
					+ noOfRowUid + " : " + uid);

			// Group observers are notified only on this update path; a first insert sends no
			// notification.
			context.getContentResolver().notifyChange(EmailContentProvider.GROUPS_CONTENT_URI, null);
			notifyGroups();
		}
	}

	
	/**
	 * Removes every sync record of the folder whatever its request code, clearing all its
	 * back-fill markers.
	 */
	public void deleteSyncRecord(String account, String foldername) {
		int deleted = dbHelper.deleteWhere("table_sync_record", 
				"account = ? AND folder = ? ",
				new String[] { account, foldername });
		LogUtil.e("DataSource", "deleteSyncRecord|deleted:" + deleted + "|a:" + account + "|f:" + foldername);
	}


	/**
	 * Returns the time of the oldest message in the folder whose content, sender, recipients or
	 * subject contain every keyword, or null when none matches. Each keyword adds a six-way OR
	 * group and the groups are AND-ed, e.g. two keywords need 2 × 6 + 2 = 14 arguments.
	 */
	public Date getLastMessageTimeByKeyword(String account, String foldername, String[] filterKeywords) {
		Cursor cursor = null;
		String selectString = null;
		String[] selectionArgs = null;
		// With an empty keyword array, selectString and selectionArgs stay null, so the query has
		// no filter and returns the oldest message in table_message across every account and
		// folder.
		if (filterKeywords.length > 0) {
			String filterString = " (  content like ?  OR send_from like ?  OR send_to like ?  OR send_cc like ?  OR send_bcc like ?  OR subject like ?  )  ";
			for (int i = 1; i < filterKeywords.length; i++) {
				filterString += " AND  (  content like ?  OR send_from like ?  OR send_to like ?  OR send_cc like ?  OR send_bcc like ?  OR subject like ?  )  ";
			}

			selectString = "account = ?  AND folder = ?  AND  ( " + filterString + " )  GROUP BY table_message._id";

			// six "like" placeholders per keyword, after account and folder
			selectionArgs = new String[filterKeywords.length * 6 + 2];
			selectionArgs[0] = account;
			selectionArgs[1] = foldername;
			for (int i = 0; i < filterKeywords.length; i++) {
				for (int j = 0; j < 6; j++) {
					selectionArgs[i * 6 + 2 + j] = "%" + filterKeywords[i] + "%";
				}
			}
		}

		// time ASC with limit 1 picks the earliest match; mail_uid is read only for the log line.
		cursor = dbHelper.selectWhereOrderByWithLimit("table_message",
				new String[] {
						"mail_uid",
						"time" }, 
						selectString,
						selectionArgs, 
						"time ASC", 1);

		Date offSetDate = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				long uid = cursor.getLong(cursor.getColumnIndex("mail_uid"));
				offSetDate = new Date(cursor.getLong(cursor.getColumnIndex("time")));
				DebugLogger.d("getLastMessageTimeByKeyword u:" + uid + " " + offSetDate.toString());
			}
			cursor.close();
		}
		return offSetDate;
	}


	/**
	 * Builds a SolnerioMessage from a row by column name, so it accepts any projection holding
	 * these columns, including the UNION of table_message and table_pending_message. Content and
	 * HTML stay empty strings unless loadContent is set. Attachments are loaded and set on the
	 * message only when loadAttachmentData is true, with isPreviewAttachmentData passed on as
	 * includeInline.
	 */
	private SolnerioMessage getMessageFromCursor(Cursor cursor, boolean loadContent, boolean loadAttachmentData,
			boolean isPreviewAttachmentData) {
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));

		String fromString = cursor.getString(cursor.getColumnIndex("send_from"));
		Member[] fromMember = Member.deserializeToMemberArray(fromString);

		String toString = cursor.getString(cursor.getColumnIndex("send_to"));
		Member[] toMember = Member.deserializeToMemberArray(toString);

		String ccString = cursor.getString(cursor.getColumnIndex("send_cc"));
		Member[] ccMember = Member.deserializeToMemberArray(ccString);

		String bccString = cursor.getString(cursor.getColumnIndex("send_bcc"));
		Member[] bccMember = Member.deserializeToMemberArray(bccString);

		String subject = cursor.getString(cursor.getColumnIndex("subject"));

		String plainContent = "";
		if (loadContent) {
			plainContent = cursor.getString(cursor.getColumnIndex("content"));
		}

		// Any seen value other than 1 reads as unseen.
		boolean seen = cursor.getInt(cursor.getColumnIndex("seen")) == 1 ? true : false;

		// flagged keeps its raw int: the status updaters write 0 or 1, and
		// resetMessageImportantStatus writes -1, the value loadUninitializedFlagMessageId looks
		// for.
		int flagged = cursor.getInt(cursor.getColumnIndex("flagged"));

		Date timestamp = new Date(cursor.getLong(cursor.getColumnIndex("time")));

		int type = cursor.getInt(cursor.getColumnIndex("type"));

		long uid = cursor.getLong(cursor.getColumnIndex("mail_uid"));

		String htmlContent = "";
		if (loadContent) {
			htmlContent = cursor.getString(cursor.getColumnIndex("html_content"));
		}

		int status = cursor.getInt(cursor.getColumnIndex("status"));

		String vendorJson = cursor.getString(cursor.getColumnIndex("vendor_specific"));

		String headerJson = cursor.getString(cursor.getColumnIndex("headers"));

		MailHeader[] headers = JsonUtil.parseFromJson(headerJson, MailHeader[].class);

		String remoteFolder = cursor.getString(cursor.getColumnIndex("folder"));

		String labelsJson = cursor.getString(cursor.getColumnIndex("labels"));
		String[] labels = JsonUtil.parseFromJson(labelsJson, String[].class);

		String accountName = cursor.getString(cursor.getColumnIndex("account"));
		int fetchStatus = cursor.getInt(cursor.getColumnIndex("fetch_status"));
		SolnerioMessage msg = new SolnerioMessage(id, threadId, fromMember, toMember, ccMember, bccMember, headers, subject,
				plainContent, htmlContent, seen, flagged, timestamp, type, uid, null,
				JsonUtil.parseFromJson(vendorJson, GmailExtraInfo.class), status, 
				remoteFolder, labels, accountName, fetchStatus);
		if (loadAttachmentData) {
			getAttachmentsByMessage(msg, isPreviewAttachmentData);
		}
		return msg;
	}

	/**
	 * Turns a joined message-plus-attachment cursor into one Attachment per row. The message of
	 * each row is built once per _id and reused, so attachments of the same message share one
	 * SolnerioMessage; rows with a non-empty file_path also get that path. The cursor is not
	 * closed here; _loadAttachmentsBase closes it.
	 */
	public List<Attachment> getAttachmentsFromCursor(Cursor cursor, boolean isPreviewAttachmentData) {
		HashMap<Long, SolnerioMessage> msgIdMsgMap = new HashMap<Long, SolnerioMessage>();
		List<Attachment> attlist = new ArrayList<Attachment>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				LogUtil.e("DataSource", "getAttachmentsFromCursor: " + cursor.getCount());
				for (int i = 0; i < cursor.getCount(); i++) {
					long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
					String filePath = cursor.getString(cursor.getColumnIndex("file_path"));

					SolnerioMessage msg;
					if (msgIdMsgMap.containsKey(messageId)) {
						msg = msgIdMsgMap.get(messageId);
					} else {
						// Building the message also loads all of its attachments through
						// getAttachmentsByMessage, once per distinct message.
						msg = getMessageFromCursor(cursor, false, true, isPreviewAttachmentData);
						msgIdMsgMap.put(messageId, msg);
					}
					AttachmentInfo attInfo = getAttachmentInfoFromCursor(cursor);
					if (!TextUtils.isEmpty(filePath)) {
						Attachment att = new Attachment(msg, attInfo, filePath);
						attlist.add(att);
					} else {
						Attachment att = new Attachment(msg, attInfo);
						attlist.add(att);
					}
					cursor.moveToNext();
				}
			}
		}

		return attlist;

	}

	/**
	 * Appends, newest first, the _id of each message in the thread whose flagged column is -1, the
	 * value resetMessageImportantStatus writes. The values appended are _id values.
	 */
	public void loadUninitializedFlagMessageId(String account, List<Long> uidsWithoutFlag, long threadId) {
		String[] columns = new String[] { "_id" };
		
		String selectString = "account = ? AND thread_id = ? AND flagged = ? ";
		
		String[] selectionArgs = new String[] { account, 
				String.valueOf(threadId), 
				String.valueOf(-1) };
		
		Cursor cursor = dbHelper.selectWhereOrderBy("table_message", 
				columns, selectString, selectionArgs, "time DESC");
		
		if (cursor != null) {
			while (cursor.moveToNext()) {
				uidsWithoutFlag.add(cursor.getLong(0));
			}
			cursor.close();
		}
	}

	/**
	 * Counts the account's messages with status 0 or 7 and fetch_status other than 2;
	 * updateMessageContent writes fetch_status 2, so a message leaves this count once its content
	 * is stored.
	 */
	public int loadIncompleteMessageCount(String account) {
		String[] columns = new String[] { "COUNT(*) " };
		String selectString = "account = ? AND status IN (?, ?) AND fetch_status != ? ";

		String[] selectionArgs = new String[] { account, String.valueOf(0),
				String.valueOf(7),
				String.valueOf(2) };

		Cursor cursor = dbHelper.selectWhere("table_message", columns, 
				selectString, selectionArgs);
		int response = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				response = cursor.getInt(0);
			}
			cursor.close();
		}

		return response;
	}

	/**
	 * Appends up to count ids of the rows counted by loadIncompleteMessageCount, newest first, so
	 * a caller can size a batch with the count and then read it here.
	 */
	public void loadIncompleteMessageId(String account, List<Long> uidsIncomplete, int count) {
		String[] columns = new String[] { "_id" };
		String selectString = "account = ? AND status IN (?, ?) AND fetch_status != ? ";

		String[] selectionArgs = new String[] { account, String.valueOf(0),
				String.valueOf(7),
				String.valueOf(2) };

		Cursor cursor = dbHelper.selectWhereOrderByWithLimit("table_message", columns, 
				selectString, selectionArgs, "time DESC", count);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				uidsIncomplete.add(cursor.getLong(0));
			}
			cursor.close();
		}
	}


	/**
	 * Lists the folder's messages of the given type plus the account's pending-to-send messages of
	 * that type in any folder, newest first, each with attachments. UNION drops rows that are
	 * identical in every selected column.
	 */
	public void loadMessages(String account, String folder, List<SolnerioMessage> msgs, int type, boolean loadContent) {

		String columns[] = (loadContent) ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;
		String columnStr = android.text.TextUtils.join(", ", columns);
		String pendingColumnStr = "table_pending_message." + android.text.TextUtils.join(", table_pending_message.",
				columns);

		// Both halves select the same column list, so table_pending_message must carry every
		// column in that list for the UNION to work.
		String selectString = "SELECT " + columnStr
				+ " FROM table_message"
				+ " WHERE account = ? AND folder = ? AND type = ? "
				+ " UNION "
				+ " SELECT " + columnStr
				+ " FROM table_pending_message"
				+ " WHERE account = ? AND type = ? "
				+ " ORDER BY time DESC";
		String[] whereArgs = new String[] { account, folder, String.valueOf(type)
										, account, String.valueOf(type) };
		
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(selectString, whereArgs);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				SolnerioMessage msg = getMessageFromCursor(cursor, loadContent, true, false);
				msgs.add(msg);
			}
			cursor.close();
		}
	}


	/**
	 * The map is keyed by mail_uid and holds message_id. The uids are joined straight into the IN
	 * list rather than bound, and an empty array yields "IN ()".
	 */
	public HashMap<Long, Long> getPendingNewUidsToMsgIdsMap(String account, String foldername, long[] uids) {
		// uids with no mapping row are simply absent, so the map can be smaller than uids.length.
		Cursor cursor;
        cursor = dbHelper.selectWhere("table_tempmsg_mapping",
                                        new String[] {"message_id", "mail_uid"},
                                        "account = ? AND folder = ? AND mail_uid IN (" + TextUtils.join(",", ArrayUtils.toObject(uids)) +  ") ",
                                        new String[] { account, foldername });

		HashMap<Long, Long> uidToMsgIdMap = new HashMap<Long, Long>();
		
		if(cursor != null){
			while (cursor.moveToNext()) {
				Long msgId = cursor.getLong(cursor.getColumnIndex("message_id"));
				uidToMsgIdMap.put(cursor.getLong(cursor.getColumnIndex("mail_uid")), msgId);
			}
			cursor.close();
		}
			
		return uidToMsgIdMap;
	}


    /**
     * Maps message ids to server uids for a folder, first from table_tempmsg_mapping and then, for
     * ids still missing, from table_message rows with status 0. Returns null unless each id was
     * found. The result is read from the HashMap's values, so its order follows the map's
     * iteration, not the order of msgIds.
     */
    public long[] getUidsByMsgIds(String account, String foldername, long[] msgIds) {
        Cursor cursor;
        // uid column can have negative value as long as -messageId
        HashMap<Long, Long> msgIdToUidMap = new HashMap<Long, Long>();
        cursor = dbHelper.selectWhere("table_tempmsg_mapping",
                new String[] {"message_id", "mail_uid"},
                "account = ? AND folder = ? AND message_id IN (" + TextUtils.join(",", ArrayUtils.toObject(msgIds)) +  ") ",
                new String[] { account, foldername });

        if(cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("message_id"));
                long mail_uid = cursor.getLong(cursor.getColumnIndex("mail_uid"));
                msgIdToUidMap.put(id, mail_uid);
                DebugLogger.i("getUidsByMsgIds|a:" + account + "m: " + id +
                        " found in TEMPMSG table... adding u:" + mail_uid + "f:" + foldername);
                LogReport.i("getUidsByMsgIds", "a:" + account + "m: " + id +
                        " found in TEMPMSG table... adding u:" + mail_uid + "f:" + foldername);
            }
            cursor.close();
        }


        // The message-table pass runs only when the mapping did not cover every id; it does not
        // filter by folder and requires status 0.
        if (msgIdToUidMap.size() < msgIds.length) {

            // not all of the msgs have been created
            // find them in message table, and copy their uid and msg id
            cursor = dbHelper.selectWhere("table_message",
                    new String[] {"_id", "mail_uid"},
                    "account = ? AND _id IN (" + TextUtils.join(",", ArrayUtils.toObject(msgIds)) + ") AND status = ?",
                    new String[] { account, String.valueOf(0)});

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    // should never happen, was already checked above, but just to make sure, can't have duplicates
                    if(msgIdToUidMap.containsKey(id)){
                        DebugLogger.e("getUidsByMsgIds|a:" + account + "m: " + id +
                                " already appears in TEMPMSG table... skipping. This shouldnt' happen though.");
                        LogReport.e("getUidsByMsgIds",  "|a:" + account + "m: " + id +
                                " already appears in TEMPMSG table... skipping. This shouldnt' happen though.");
                        continue;
                    }
                    long mail_uid = cursor.getLong(cursor.getColumnIndex("mail_uid"));
                    msgIdToUidMap.put(id, mail_uid);
                    DebugLogger.i("getUidsByMsgIds|a:" + account + "m: " + id +
                            " found in MSG table... adding u:" + mail_uid  + "f:" + foldername);
                    LogReport.i("getUidsByMsgIds", "a:" + account + "m: " + id +
                            " found in MSG table... adding u:" + mail_uid  + "f:" + foldername);
                }
                cursor.close();
            }
        }

        // Duplicates in msgIds also produce a mismatch, since the map holds each id once; e.g. {7,
        // 7} gives a map of size 1 and a null result.
        if(msgIdToUidMap.size() != msgIds.length){

            DebugLogger.e("getUidsByMsgIds " + "a:" + account +
                    "|size mismatch msgIdToUidMap.size:" + msgIdToUidMap.size() +
                    "|msgIds.size" + msgIds.length);
            LogReport.e("getUidsByMsgIds",  "a:" + account +
                    "|size mismatch msgIdToUidMap.size:" + msgIdToUidMap.size() +
                    "|msgIds.size" + msgIds.length);
            return null;
        }
        else{
            Long[] uids = msgIdToUidMap.values().toArray(new Long[msgIds.length]);
            return ArrayUtils.toPrimitive(uids);
        }
    }

	// just like getUidsByMsgIds except for folder... could be refactored
	public PendingNewUidMessage[] getPendingNewUidMsgsByMsgIds(String account, long[] msgIds) {
		// Same two-stage lookup as getUidsByMsgIds but across all folders, returning each
		// message's id, uid and folder. Returns null unless every requested id resolved; element
		// order follows the HashMap, not msgIds.
		Cursor cursor;
		// uid column can have negative value as long as -messageId
		HashMap<Long, PendingNewUidMessage> msgIdToTempMsgMap = new HashMap<Long, PendingNewUidMessage>();
        LogReport.i("getPendingNewUidMsgsByMsgIds", "|a:" + account + "m:" + Arrays.toString(msgIds));
		cursor = dbHelper.selectWhere("table_tempmsg_mapping",
				new String[] {"message_id", "mail_uid", "folder"},
				"account = ? AND message_id IN (" + TextUtils.join(",", ArrayUtils.toObject(msgIds)) +  ") ",
				new String[] { account });

		if(cursor != null) {
			while (cursor.moveToNext()) {
				long messageId = cursor.getLong(cursor.getColumnIndex("message_id"));
				long mail_uid = cursor.getLong(cursor.getColumnIndex("mail_uid"));
				String folder = cursor.getString(cursor.getColumnIndex("folder"));
				PendingNewUidMessage ptmp = new PendingNewUidMessage(messageId, mail_uid, folder);
				msgIdToTempMsgMap.put(messageId, ptmp);
				LogReport.i("getPendingNewUidMsgsByMsgIds", "a:" + account + "m: " + messageId +
						" found in TEMPMSG table... adding u:" + mail_uid + "f:" + folder);
			}
			cursor.close();
		}


		if (msgIdToTempMsgMap.size() < msgIds.length) {

			// not all of the msgs have been created
			// find them in message table, and copy their uid and msg id
			cursor = dbHelper.selectWhere("table_message",
                    new String[] {"_id", "mail_uid", "folder"},
                    "account = ? AND _id IN (" + TextUtils.join(",", ArrayUtils.toObject(msgIds)) + ") AND status = ? ",
                    new String[] { account, String.valueOf(0)});

			if (cursor != null) {
				while (cursor.moveToNext()) {
					long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
					// should never happen, was already checked above, but just to make sure, can't have duplicates
					if (msgIdToTempMsgMap.containsKey(messageId)) {
                                LogReport.e("getPendingNewUidMsgsByMsgIds", "a:" + account + "m: " + messageId +
                                                " already appears in TEMPMSG table... skipping. This shouldnt' happen though.");
						continue;
					}
					long mail_uid = cursor.getLong(cursor.getColumnIndex("mail_uid"));
					String folder = cursor.getString(cursor.getColumnIndex("folder"));
					PendingNewUidMessage ptmp = new PendingNewUidMessage(messageId, mail_uid, folder);
					msgIdToTempMsgMap.put(messageId, ptmp);
					LogReport.i("getPendingNewUidMsgsByMsgIds", "a:" + account + "m: " + messageId +
									" found in MSG table... adding u:" + mail_uid + "f:" + folder);
				}
				cursor.close();
			}
		}

		if(msgIdToTempMsgMap.size() != msgIds.length){
            LogReport.e("getPendingNewUidMsgsByMsgIds", "a:" +
							account +
							"|size mismatch msgIdToTempMsgMap.size:" + msgIdToTempMsgMap.size() +
							"|msgIds.size" + msgIds.length);
			return null;
		}
		else{
			return msgIdToTempMsgMap.values().toArray(new PendingNewUidMessage[msgIds.length]);
		}
	}


	/**
	 * Puts a message into the pending-new-uid state: records its current uid and remote folder in
	 * table_tempmsg_mapping, then sets its mail_uid to the negated id and status to 5. E.g.
	 * message 42 with uid 900 in folder A gives mapping (42, 900, A) and mail_uid -42. An insert
	 * failure is only logged, and the message update still runs.
	 */
	public void setMsgAsPendingNewUid(String account, SolnerioMessage msg) {

		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("message_id", msg.getId());
		values.put("mail_uid", msg.getUid());
		values.put("folder", msg.getRemoteFolder());

		long inserted = 0;
		try {
			inserted = dbHelper.insert("table_tempmsg_mapping", values);
		} catch (Exception e) {
			LogUtil.printStackTrace(e);
		}
        LogReport.i("moveMail", "setMsgAsPendingNewUid|a:" + account +
                "|inserted:" + inserted + "|m:" + msg.getId()  +
                "|u:" + msg.getUid() + "|f:" + msg.getRemoteFolder());
		// the message keeps -id as a temporary uid until the real one is known
		values = new ContentValues();
		// -id differs for every message and, being negative, is left out by the mail_uid >= 0
		// queries such as getLatestMessageUID.
		values.put("mail_uid", -msg.getId());
		values.put("status", 5);
		long updated = dbHelper.updateWhere("table_message", 
                "account =? AND _id =? ", 
                new String[] { account, String.valueOf(msg.getId()) }, 
                values);
        LogReport.i("moveMail", "setMsgAsPendingNewUid|a:" + account +
                "|updated:" + updated + "|m:" + msg.getId()  +
                "|u:" + msg.getUid() + "|f:" + msg.getRemoteFolder());
	}


	/**
	 * Ends the pending-new-uid cycle for an account: for each mapping row it copies the mapped uid
	 * back into the message and sets status 0, copies uid and folder into that message's
	 * attachments, and finally deletes the processed mapping rows.
	 */
	public void updatePendingNewUidMsgToInSync(String account) {

        // get all of the msgs that are waiting for a uid

        Cursor cursor = dbHelper.selectWhere("table_tempmsg_mapping",
                                    DatabaseHelper.allTempMsgMappingColumns,
                                    "account = ? ", new String[] { account });

        long[] msgIds = null;
        long[] oldUids = null;
        String[] folders = null;
		if (cursor != null) {
            // The three arrays are filled in parallel, so index i always describes one mapping
            // row.
            if(cursor.moveToFirst()) {
                        msgIds = new long[cursor.getCount()];
                        oldUids = new long[cursor.getCount()];
                        folders = new String[cursor.getCount()];
                        for (int i = 0; !cursor.isAfterLast(); i++) {
                            msgIds[i] = cursor.getLong(cursor.getColumnIndex("message_id"));
                            oldUids[i] = cursor.getLong(cursor.getColumnIndex("mail_uid"));
                            folders[i] = cursor.getString(cursor.getColumnIndex("folder"));
                            cursor.moveToNext();
                        }
                    }
			cursor.close();
		}

        if(msgIds != null) {
            // update msg status to be in sync

            for (int i = 0; i < msgIds.length; i++) {
                ContentValues values = new ContentValues();
                values.put("mail_uid", oldUids[i]);
                values.put("status", 0);

                // Only a message still at status 5 whose folder already equals the mapping folder
                // is changed; otherwise nothing is updated here, yet the attachment step and the
                // delete below still run for that row.
                long updated = dbHelper.updateWhere("table_message",
                        "account =? AND _id =? AND folder =? AND status =?"
                        , new String[]{account, String.valueOf(msgIds[i]),
                        folders[i], String.valueOf(5) }, values);
                LogReport.d("moveMail", "updatePendingNewUidMsgToInSync|a:" + account + "|updated:" + updated +
                        "|m:" + msgIds[i] + "|u:" + oldUids[i] + "|f:" + folders[i] );

            }

            // update all the attachment belonging to the msg
            for (int i = 0; i < msgIds.length; i++) {

                ContentValues values = new ContentValues();
                values.put("mail_uid", oldUids[i]);
                values.put("folder", folders[i]);
                // Attachments are matched by message_id alone, so they take the mapped uid and
                // folder whatever folder they held before.
                long updated = dbHelper.updateWhere("table_attachment",
                        "account =? AND message_id =? "
                        , new String[]{account, String.valueOf(msgIds[i])}, values);
                LogReport.i("moveMail", "updatePendingNewUidMsgToInSync|a:" + account + "|updated attachment:" + updated +
                        "|m:" + msgIds[i] + "|u:" + oldUids[i] + "|f:" + folders[i]);
            }

            // all the msgs and att has been updated with correct uid and folder, remove the pending info row

            String[] deleteArgs = new String[folders.length + 1];
            deleteArgs[0] = account;
            System.arraycopy(folders, 0, deleteArgs, 1, folders.length);
            // Ids and uids are joined into the SQL while folders are bound, one ? each, e.g. three
            // rows give folder IN (?,?,?) with the account plus three folders as arguments. Each
            // IN list tests its column on its own, not as row tuples.
            dbHelper.deleteWhere("table_tempmsg_mapping",
                    "account = ? AND message_id IN (" + TextUtils.join(",", ArrayUtils.toObject(msgIds)) + ") AND mail_uid IN ("
                            + TextUtils.join(",", ArrayUtils.toObject(oldUids)) + ") AND folder IN ("
                            + TextUtils.join(",", Collections.nCopies(folders.length, "?")) + ")",
                    deleteArgs);

        }
    }

	/**
	 * Adds a mapping row with the message's current uid and folder without changing the message
	 * row, unlike setMsgAsPendingNewUid; an insert failure is only logged.
	 */
	public void addToTempMessageTable(String account, SolnerioMessage msg) {
		ContentValues cv = new ContentValues();
		cv.put("account", account);
		cv.put("message_id", msg.getId());
		cv.put("mail_uid", msg.getUid());
		cv.put("folder", msg.getRemoteFolder());
		try {
			dbHelper.insert("table_tempmsg_mapping", cv);
		} catch (Exception e) {
			LogUtil.printStackTrace(e);
		}
	}

	/**
	 * Deletes the account's mapping rows for the given message ids, joined inline; errors are
	 * logged and not rethrown.
	 */
	public void deleteFromTempMessageTable(String account, long[] messageIds) {
		try {
			String query = "account = ? AND message_id IN ("
					+ TextUtils.join(",", ArrayUtils.toObject(messageIds)) + ")";
			String[] parameter = { account };
			dbHelper.deleteWhere("table_tempmsg_mapping", query, parameter);
		} catch (Exception e) {
			LogUtil.printStackTrace(e);
		}
	}

	/**
	 * After a move, rewrites each mapping row from (oldUids[i], oldFolder) to (newUids[i],
	 * newFolder), so the arrays must align index for index. result[i] is the number of rows
	 * updated for index i, 0 when no mapping matched. If oldFolder then has no message with a
	 * non-negative uid, its sync record is deleted.
	 */
	public int[] updatePendingNewUidMessageMapping(String account,
			long[] messageIds, long[] oldUids, String oldFolder,
			long[] newUids, String newFolder) {

		int[] result = new int[messageIds.length];
		for (int i = 0; i < messageIds.length; i++) {
			ContentValues cv = new ContentValues();
			cv.put("mail_uid", newUids[i]);
			cv.put("folder", newFolder);

			String query = "account =? AND message_id =? AND mail_uid =? AND folder =?";
			String[] parameter = { account, String.valueOf(messageIds[i]),
					String.valueOf(oldUids[i]), oldFolder };
			result[i] = dbHelper.updateWhere("table_tempmsg_mapping",
					query, parameter, cv);
			LogReport
					.i("moveMail",
							"updateMsg a:" + account + "|r:" + result[i] + "|m:"
									+ messageIds[i] + "|oldu:" + oldUids[i]
									+ "|newu:" + newUids[i] + "|oldf:" + oldFolder
									+ "|newf:" + newFolder);

		}
		// false leaves the mapping table out, so only table_message decides whether oldFolder
		// counts as empty.
		long lastUid = getLatestMessageUID(account, oldFolder, false);
		if (lastUid == -1) {
			LogUtil.e("DataSource", "updateMsg|reset sync record|a:" + account
					+ "|f:" + oldFolder);
			deleteSyncRecord(account, oldFolder);
		}
		return result;
	}

	/**
	 * Loads, oldest first, the stored and pending messages newer than lastLoadedTime in every
	 * thread of the group; nothing is loaded when the group has no thread.
	 */
	public void loadMessagesInGroup(String account,
			List<SolnerioMessage> msgList, long groupId, long lastLoadedTime,
			boolean fullContentReq) {
        long[] threadIds = findThreadIdByGroupId(groupId);
        if (threadIds != null && threadIds.length > 0) {
            // Thread ids are joined into the SQL text, e.g. (12, 15, 20), and the same list is
            // used in both halves of the UNION.
            String threadIdsStr = "(" + TextUtils.join(", ", ArrayUtils.toObject(threadIds)) + ")";
            String[] columns_no_raw_data = fullContentReq ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;
            String str1 = TextUtils.join(", ", columns_no_raw_data);
            String str2 = TextUtils.join(", table_pending_message.", columns_no_raw_data);
            str2 = "table_pending_message." + str2;
            String query = "SELECT " + str1 +
                    " FROM table_message" +
                    " WHERE account = ?" +
                    " AND time > ?" +
                    " AND thread_id IN " + threadIdsStr +
                    " UNION " +
                    " SELECT " + str1 +
                    " FROM table_pending_message" +
                    " WHERE account = ?" +
                    " AND time > ?" +
                    " AND thread_id IN " + threadIdsStr +
                    " ORDER BY time" +
                    " ASC ";
            // Four arguments: account and time for the table_message half, then the same pair for
            // the pending half.
            String parameters[] = {account,
                    String.valueOf(lastLoadedTime),
                    account,
                    String.valueOf(lastLoadedTime)};
            _loadMessages(account, msgList, query, parameters, fullContentReq);
        }
    }

	/**
	 * Returns literal SQL on the labels column selecting what belongs to labelAlias for the
	 * provider code. Inbox, social-promotion and sent share one condition; any other alias is
	 * matched as its JSON string, e.g. Work becomes labels LIKE '%"Work"%', so only a whole quoted
	 * label matches. Single quotes are doubled to keep the literal valid. Unknown providers yield
	 * an empty string.
	 */
	private String getLabelCriteria(int provider, String account,
			String labelAlias) {
		String labelCriteria = "";
		switch (provider) {
		case 0:
			if (labelAlias.equals(MailFolderConst.WEMAIL_INBOX)
					|| labelAlias
							.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)
					|| labelAlias.equals(MailFolderConst.WEMAIL_SENT)) {
				// These provider 0 patterns contain a backslash before the label name; without an
				// ESCAPE clause LIKE treats the backslash as an ordinary character.
				labelCriteria = "labels LIKE '%\\Inbox%'"
						+ " AND labels NOT LIKE '%\\Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
				labelCriteria = "labels NOT LIKE '%\\Inbox%'"
						+ " AND labels NOT LIKE '%\\Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_TRASH)) {
				labelCriteria = "labels LIKE '%\\Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ALL_MAIL)) {
				labelCriteria = "labels NOT LIKE '%\\Trash%'";
			} else {
				labelCriteria = "labels LIKE '%" + JsonUtil.toJson(labelAlias).replace("'", "''")
						+ "%'";
			}
			break;
		case 1:
			if (labelAlias.equals(MailFolderConst.WEMAIL_INBOX)
					|| labelAlias
							.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)
					|| labelAlias.equals(MailFolderConst.WEMAIL_SENT)) {
				labelCriteria = "(labels LIKE '%Inbox%' OR labels LIKE '%Sent%')"
						+ " AND labels NOT LIKE '%Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
				labelCriteria = "labels NOT LIKE '%Inbox%'"
						+ " AND labels NOT LIKE '%Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_TRASH)) {
				labelCriteria = "labels LIKE '%Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ALL_MAIL)) {
				labelCriteria = "labels NOT LIKE '%Trash%'";
			} else {
				labelCriteria = "labels LIKE '%" + JsonUtil.toJson(labelAlias).replace("'", "''")
						+ "%'";
			}
			break;
		case 2:
			if (labelAlias.equals(MailFolderConst.WEMAIL_INBOX)
					|| labelAlias
							.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)
					|| labelAlias.equals(MailFolderConst.WEMAIL_SENT)) {
				labelCriteria = "(labels LIKE '%Inbox%' OR labels LIKE '%Sent%')"
						+ " AND labels NOT LIKE '%Deleted%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
				labelCriteria = "labels NOT LIKE '%Inbox%'"
						+ " AND labels NOT LIKE '%Deleted%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_TRASH)) {
				labelCriteria = "labels LIKE '%Deleted%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ALL_MAIL)) {
				labelCriteria = "labels NOT LIKE '%Deleted%'";
			} else {
				labelCriteria = "labels LIKE '%" + JsonUtil.toJson(labelAlias).replace("'", "''")
						+ "%'";
			}
			break;
		case 3:
			if (labelAlias.equals(MailFolderConst.WEMAIL_INBOX)
					|| labelAlias
							.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)
					|| labelAlias.equals(MailFolderConst.WEMAIL_SENT)) {
				labelCriteria = "(labels LIKE '%INBOX%' OR labels LIKE '%Sent%')"
						+ " AND labels NOT LIKE '%Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
				labelCriteria = "labels NOT LIKE '%INBOX%'"
						+ " AND labels NOT LIKE '%Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_TRASH)) {
				labelCriteria = "labels LIKE '%Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ALL_MAIL)) {
				labelCriteria = "labels NOT LIKE '%Trash%'";
			} else {
				labelCriteria = "labels LIKE '%" + JsonUtil.toJson(labelAlias).replace("'", "''")
						+ "%'";
			}
			break;
		// Provider 5 takes folder names from the account's custom IMAP mapping, adding the sent
		// and trash parts only when the mapping has them. It has no all-mail branch, so that alias
		// falls through to the JSON-label match.
		case 5:
			CustomImapUtil.CustomImapFolderMapping mapping = CustomImapUtil
					.getFolderMappingObj(context, account);
			if (labelAlias.equals(MailFolderConst.WEMAIL_INBOX)
					|| labelAlias.equals(MailFolderConst.WEMAIL_SENT)) {
				labelCriteria = "(labels LIKE '%" + mapping.inbox.replace("'", "''") + "%' ";
				if (mapping.hasSent()) {
					labelCriteria += "OR labels LIKE '%" + mapping.sent.replace("'", "''") + "%'";
				}
				labelCriteria += ")";
				if (mapping.hasTrash()) {
					labelCriteria += " AND labels NOT LIKE '%" + mapping.trash.replace("'", "''")
							+ "%' ";
				}
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_TRASH)) {
				// Without a trash folder the condition is the literal 0, which SQL treats as
				// false, so the trash view matches nothing.
				labelCriteria = mapping.hasTrash() ? "labels LIKE '%" + mapping.trash.replace("'", "''") + "%'" : "0";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
				labelCriteria = "(labels NOT LIKE '%" + mapping.inbox.replace("'", "''") + "%' ";
				if (mapping.hasTrash()) {
					labelCriteria += " AND labels NOT LIKE '%" + mapping.trash.replace("'", "''")
							+ "%' ";
				}
				labelCriteria += ")";
			} else {
				labelCriteria = "labels LIKE '%" + JsonUtil.toJson(labelAlias).replace("'", "''")
						+ "%'";
			}
			break;
		default:
			LogUtil.e("DataSource",
					"getLabelCriteria is not supported for p:" + provider);
			break;
		}

		return labelCriteria;
	}

	/**
	 * Loads the account's self-note messages newer than lastLoadedTime, oldest first, from the
	 * threads of its self-note group, filtered by getSelfNoteLabelCriteria for the account's
	 * provider in both UNION halves.
	 */
	public void loadSelfNotes(Account account, String labelAlias,
			List<SolnerioMessage> msgList, long lastLoadedTime,
			boolean fullContentReq) {
		long groupId = SolnerioUtil.getSelfNoteGroupId(this, account);
		long[] threadIds = findThreadIdByGroupId(groupId);
		if (threadIds != null && threadIds.length > 0) {
            String threadIdsStr = "("
                    + TextUtils.join(", ", ArrayUtils.toObject(threadIds))
                    + ")";
            String[] columns_no_raw_data = fullContentReq ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;
            String str1 = TextUtils.join(", ", columns_no_raw_data);
            String str2 = TextUtils.join(", table_pending_message.", columns_no_raw_data);
            str2 = "table_pending_message." + str2;
            String labelCriteria = getSelfNoteLabelCriteria(
					account.getProvider(), labelAlias);

			LogUtil.e("DataSource", "load self note!!!!!!! - labelCriteria: " + labelCriteria);
            LogUtil.e("DataSource", "load self note!!!!!!! - threadIdStr: " + threadIdsStr);
            // An empty criterion, as for a provider outside 0 to 3, adds no filter instead of a
            // dangling AND.
            if(!TextUtils.isEmpty(labelCriteria)){
				labelCriteria = " AND " + labelCriteria;
			}
			String query = "SELECT "
					+ str1
					+ " FROM table_message"
					+ " WHERE account = ?"
					+ " AND time > ?"
					+ " AND thread_id IN "
					+ threadIdsStr
					+ labelCriteria
					+ " UNION "
					+ " SELECT "
					+ str1
					+ " FROM table_pending_message"
					+ " WHERE account = ?"
					+ " AND time > ?"
					+ " AND thread_id IN "
					+ threadIdsStr
					+ labelCriteria
					+ " ORDER BY time"
					+ " ASC ";
			String parameters[] = { account.getEmail(),
					String.valueOf(lastLoadedTime), account.getEmail(),
					String.valueOf(lastLoadedTime) };
			_loadMessages(account.getEmail(), msgList, query, parameters,
					fullContentReq);
		}
	}

	/**
	 * Loads self notes of several accounts at once: threads come from all their self-note groups
	 * and the label filter ORs the provider 0 to 3 spellings, so no account filter is applied.
	 * Returns the group ids looked up, even when no thread was found.
	 */
	public long[] loadUnifiedSelfNotes(List<Account> accounts,
			String labelAlias, List<SolnerioMessage> msgList,
			long lastLoadedTime, boolean fullContentReq) {
		long[] groupId = SolnerioUtil.getUnifiedSelfNoteGroupId(this, accounts);
		long[] threadIds = findThreadIdsByGroupIds(groupId);
		if (threadIds != null && threadIds.length > 0) {
			String threadIdsStr = "("
					+ TextUtils.join(", ", ArrayUtils.toObject(threadIds))
					+ ")";
            String[] columns_no_raw_data = fullContentReq ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;
            String str1 = TextUtils.join(", ", columns_no_raw_data);
            String str2 = TextUtils.join(", table_pending_message.", columns_no_raw_data);
            str2 = "table_pending_message." + str2;
            String labelCriteria = getUnifiedSelfNoteLabelCriteria(labelAlias);
			if(!TextUtils.isEmpty(labelCriteria)){
				labelCriteria = " AND " + labelCriteria;
			}
			String query = "SELECT "
					+ str1
					+ " FROM table_message"
					+ " WHERE time > ?"
					+ " AND thread_id IN "
					+ threadIdsStr
					+ labelCriteria
					+ " UNION "
					+ " SELECT "
					+ str1
					+ " FROM table_pending_message"
					+ " WHERE time > ?"
					+ " AND thread_id IN "
					+ threadIdsStr
					+ labelCriteria
					+ " ORDER BY time"
					+ " ASC ";
			// Only the two time placeholders are bound; thread ids and label conditions are
			// inline.
			String parameters[] = { String.valueOf(lastLoadedTime),
					String.valueOf(lastLoadedTime) };
			// Uses the overload without an account, since the result spans several accounts.
			_loadMessages(msgList, query, parameters, fullContentReq);
		}
		return groupId;
	}

	/**
	 * ORs together the self-note label criteria of providers 0 to 3, so that
	 * label spellings of every provider (e.g. \Sent and Sent) match.
	 */
	private String getUnifiedSelfNoteLabelCriteria(String labelAlias) {
		// E.g. the sent alias gives ((labels LIKE '%\Sent%' AND ...) OR (labels LIKE '%Sent%' AND
		// ...) OR ...), four parenthesised parts in all.
		String labelCriteria = "(";
		labelCriteria += "( "
				+ getSelfNoteLabelCriteria(0, labelAlias) + " )";
		labelCriteria += " OR ( "
				+ getSelfNoteLabelCriteria(1, labelAlias) + " )";
		labelCriteria += " OR ( "
				+ getSelfNoteLabelCriteria(2, labelAlias) + " )";
		labelCriteria += " OR ( "
				+ getSelfNoteLabelCriteria(3, labelAlias) + " )";
		labelCriteria += ") ";
		return labelCriteria;
	}

	/**
	 * Like getLabelCriteria but for self notes: the inbox and social-promotion aliases also take
	 * sent mail, while the sent alias takes only the sent label. Provider 5 and unknown providers
	 * get an empty string.
	 */
	private String getSelfNoteLabelCriteria(int provider, String labelAlias) {
		String labelCriteria = "";
		switch (provider) {
		case 0:
			if (labelAlias.equals(MailFolderConst.WEMAIL_INBOX)
					|| labelAlias
							.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
				labelCriteria = "( labels LIKE '%\\Inbox%' OR labels LIKE '%\\Sent%' )"
						+ " AND labels NOT LIKE '%\\Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_SENT)) {
				labelCriteria = "labels LIKE '%\\Sent%'"
						+ " AND labels NOT LIKE '%\\Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
				labelCriteria = "labels NOT LIKE '%\\Inbox%'"
						+ " AND labels NOT LIKE '%\\Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_TRASH)) {
				labelCriteria = "labels LIKE '%\\Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ALL_MAIL)) {
				labelCriteria = "labels NOT LIKE '%\\Trash%'";
			} else {
				labelCriteria = "labels LIKE '%" + JsonUtil.toJson(labelAlias).replace("'", "''")
						+ "%'";
			}
			break;
		case 1:
			if (labelAlias.equals(MailFolderConst.WEMAIL_INBOX)
					|| labelAlias
							.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
				labelCriteria = "( labels LIKE '%Inbox%' OR labels LIKE '%Sent%' )"
						+ " AND labels NOT LIKE '%Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_SENT)) {
				labelCriteria = "labels LIKE '%Sent%'"
						+ " AND labels NOT LIKE '%Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
				labelCriteria = "labels NOT LIKE '%Inbox%'"
						+ " AND labels NOT LIKE '%Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_TRASH)) {
				labelCriteria = "labels LIKE '%Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ALL_MAIL)) {
				labelCriteria = "labels NOT LIKE '%Trash%'";
			} else {
				labelCriteria = "labels LIKE '%" + JsonUtil.toJson(labelAlias).replace("'", "''")
						+ "%'";
			}
			break;
		case 2:
			if (labelAlias.equals(MailFolderConst.WEMAIL_INBOX)
					|| labelAlias
							.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
				labelCriteria = "( labels LIKE '%Inbox%' OR labels LIKE '%Sent%' )"
						+ " AND labels NOT LIKE '%Deleted%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_SENT)) {
				labelCriteria = "labels LIKE '%Sent%'"
						+ " AND labels NOT LIKE '%Deleted%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
				labelCriteria = "labels NOT LIKE '%Inbox%'"
						+ " AND labels NOT LIKE '%Deleted%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_TRASH)) {
				labelCriteria = "labels LIKE '%Deleted%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ALL_MAIL)) {
				labelCriteria = "labels NOT LIKE '%Deleted%'";
			} else {
				labelCriteria = "labels LIKE '%" + JsonUtil.toJson(labelAlias).replace("'", "''")
						+ "%'";
			}
			break;
		case 3:
			if (labelAlias.equals(MailFolderConst.WEMAIL_INBOX)
					|| labelAlias
							.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
				labelCriteria = "( labels LIKE '%INBOX%' OR labels LIKE '%Sent%' )"
						+ " AND labels NOT LIKE '%Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_SENT)) {
				labelCriteria = "labels LIKE '%Sent%'"
						+ " AND labels NOT LIKE '%Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
				labelCriteria = "labels NOT LIKE '%INBOX%'"
						+ " AND labels NOT LIKE '%Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_TRASH)) {
				labelCriteria = "labels LIKE '%Trash%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ALL_MAIL)) {
				labelCriteria = "labels NOT LIKE '%Trash%'";
			} else {
				labelCriteria = "labels LIKE '%" + JsonUtil.toJson(labelAlias).replace("'", "''")
						+ "%'";
			}
			break;
		default:
			LogUtil.e("DataSource",
					"getSelfNoteLabelCriteria is not supported for p:"
							+ provider);
			break;
		}

		return labelCriteria;
	}

	/**
	 * The non-trash condition used for all mail, or an empty string for a provider other than 0 to
	 * 3.
	 */
	public static String getAllMailLabelCriteria(int provider) {
		String labelCriteria = "";
		switch (provider) {
		case 0:
			labelCriteria = "labels NOT LIKE '%\\Trash%'";
			break;
		case 1:
			labelCriteria = "labels NOT LIKE '%Trash%'";
			break;
		case 2:
			labelCriteria = "labels NOT LIKE '%Deleted%'";
			break;
		case 3:
			labelCriteria = "labels NOT LIKE '%Trash%'";
			break;
		default:
			LogUtil.e("DataSource",
					"getAllMailLabelCriteria is not supported for p:"
							+ provider);
			break;
		}

		return labelCriteria;
	}

	/**
	 * Returns an open cursor over recent messages sent by any of the accounts, each joined with
	 * its thread's group id, newest first; the caller must close it. A limit of 0 or less adds no
	 * LIMIT clause.
	 */
	public Cursor getLoadRecentMessagesCursor(String[] accounts, int limit) {
		String select = TextUtils.join(", ", new String[] {
				"table_message.send_from",
				"table_message.send_to",
				"table_message.send_cc",
				"table_message.send_bcc",
				"table_message.account",
				"table_message.time",
				"table_thread.group_id" });
		String[] whereClauses = new String[accounts.length];
		// Each account adds a clause requiring the sender text to end with "||" plus the account,
		// e.g. accounts A and B give two OR-ed clauses and the four arguments A, %||A, B, %||B.
		Arrays.fill(whereClauses, "("
				+ "table_message.account = ? "
				+ " AND "
				+ "table_message.send_from LIKE ? " + ")");
		String query = "SELECT "
				+ select
				+ " FROM table_message"
				+ " JOIN table_thread"
				+ " ON table_message.thread_id"
				+ " = table_thread._id"
				+ " WHERE "
				+ TextUtils.join(" OR ", whereClauses)
				+ " ORDER BY table_message.time DESC ";

		if (limit > 0) {
			query += " LIMIT " + limit;
		}
		String[] args = new String[accounts.length * 2];
		int index = 0;
		for (String account : accounts) {
			args[index++] = account;
			args[index++] = "%||" + account;
		}

		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery(query, args);
		// getCount makes the query run before the cursor is handed back.
		DebugLogger.d("getLoadRecentMessagesCursor!!! - count: "
				+ cursor.getCount());
		return cursor;
	}

	/**
	 * Counts messages of all given accounts together; the accounts array itself serves as the bind
	 * arguments, one per clause.
	 */
	public int getMessageCount(String[] accounts) {
		int count = 0;
		String[] whereClauses = new String[accounts.length];
		Arrays.fill(whereClauses, "table_message.account = ?");
		String accountWhereClause = TextUtils.join(" OR ", whereClauses);
		String query = "select count(*) from table_message"
				+ " where " + accountWhereClause;
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery(query, accounts);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	/**
	 * Adds groupId to the member's list, creating the list on first use and skipping a group
	 * already present, so each list holds distinct ids.
	 */
	private void addToGroupIdListMap(Member member, long groupId,
			Map<Member, ArrayList<Long>> memberGroupMap) {
		if (!memberGroupMap.containsKey(member)) {
			memberGroupMap.put(member, new ArrayList<Long>());
		}

		List<Long> ids = memberGroupMap.get(member);
		if (!ids.contains(groupId)) {
			ids.add(groupId);
		}
	}

    // Recipients are only scored when the sender is one of the given addresses;
    // such messages weigh five times as much.
    public void loadRecentMembersFromCursor(final String[] ignoredEmailAddresses, final Cursor queryCursor,
                                            final Map<Member, Integer> recentEmailScoreMap,
                                            final Map<Member, ArrayList<Long>> recentEmailGroupIdListMap) {
        // Scores one cursor row, which must already be positioned. Senders not in
        // ignoredEmailAddresses get the row's group recorded; if a sender is one of those
        // addresses, each other recipient gains points added to any existing total. With score 5 a
        // To recipient gains 2 × 5 = 10 and a Cc or Bcc recipient 1 × 5 = 5.
        int score = 1;
        boolean ignored = false;
        int profileScore = 5, toScore = 2, ccScore = 1, bccScore = 1;
        Member[] recentEmailFromMembers = Member.deserializeToMemberArray(queryCursor.getString(queryCursor.getColumnIndex("send_from")));
        Member[] recentEmailToMembers = Member.deserializeToMemberArray(queryCursor.getString(queryCursor.getColumnIndex("send_to")));
        Member[] recentEmailCCMembers = Member.deserializeToMemberArray(queryCursor.getString(queryCursor.getColumnIndex("send_cc")));
        Member[] recentEmailBCCMembers = Member.deserializeToMemberArray(queryCursor.getString(queryCursor.getColumnIndex("send_bcc")));
        long groupId = queryCursor.getLong(queryCursor.getColumnIndex("group_id"));
        int toScoreTotal, ccScoreTotal, bccScoreTotal;

        if (recentEmailFromMembers != null) {
            for (Member member : recentEmailFromMembers) {
                // The loop stops at the first ignored sender, so senders listed after it are not
                // recorded in the group map.
                if (member.containIn(ignoredEmailAddresses)) {
                    ignored = true;
                    score = profileScore;
                    break;
                } else {
                    addToGroupIdListMap(member, groupId, recentEmailGroupIdListMap);
                }
            }
        }
        // When no sender is ignored, no recipient is scored or recorded.
        if (ignored) {
            if (recentEmailToMembers != null) {
                toScoreTotal = toScore * score;
                for (Member recentEmailToMember : recentEmailToMembers) {
                    if (!recentEmailToMember.containIn(ignoredEmailAddresses)) {
                        if (!recentEmailScoreMap.containsKey(recentEmailToMember)) {
                            recentEmailScoreMap.put(recentEmailToMember, toScoreTotal);
                        } else {
                            recentEmailScoreMap.put(recentEmailToMember, recentEmailScoreMap.get(recentEmailToMember) + toScoreTotal);
                        }
                        addToGroupIdListMap(recentEmailToMember, groupId, recentEmailGroupIdListMap);
                    }
                }
            }
            if (recentEmailCCMembers != null) {
                ccScoreTotal = ccScore * score;
                for (Member recentEmailCCMember : recentEmailCCMembers) {
                    if (!recentEmailCCMember.containIn(ignoredEmailAddresses)) {
                        if (!recentEmailScoreMap.containsKey(recentEmailCCMember)) {
                            recentEmailScoreMap.put(recentEmailCCMember, ccScoreTotal);
                        } else {
                            recentEmailScoreMap.put(recentEmailCCMember, recentEmailScoreMap.get(recentEmailCCMember) + ccScoreTotal);
                        }
                        addToGroupIdListMap(recentEmailCCMember, groupId, recentEmailGroupIdListMap);
                    }
                }
            }
            if (recentEmailBCCMembers != null) {
                bccScoreTotal = bccScore * score;
                for (Member recentEmailBCCMember : recentEmailBCCMembers) {
                    if (!recentEmailBCCMember.containIn(ignoredEmailAddresses)) {
                        if (!recentEmailScoreMap.containsKey(recentEmailBCCMember)) {
                            recentEmailScoreMap.put(recentEmailBCCMember, bccScoreTotal);
                        } else {
                            recentEmailScoreMap.put(recentEmailBCCMember, recentEmailScoreMap.get(recentEmailBCCMember) + bccScoreTotal);
                        }
                        addToGroupIdListMap(recentEmailBCCMember, groupId, recentEmailGroupIdListMap);
                    }
                }
            }
        }
    }

    /**
     * Returns the folder's message with this id, or the pending message with the same id,
     * whichever the UNION yields first by ascending time; null when neither exists. The pending
     * half is not filtered by folder.
     */
    public SolnerioMessage loadMessage(final String accountHash, final String folder, final long messageId, boolean withContent) {
        List<SolnerioMessage> messageList = new ArrayList<SolnerioMessage>();

        String[] projResults = withContent ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;
        String projection = TextUtils.join(", ", projResults);
        String projectionPendingMessage = "table_pending_message." + TextUtils.join(", table_pending_message.", projResults);

        _loadMessages(accountHash, messageList, "SELECT " + projection + " FROM table_message WHERE account = ? AND folder = ? AND _id = ? " +
                " UNION " +
                " SELECT " + projection + " FROM table_pending_message WHERE account = ? AND _id = ? "
                + " ORDER BY time ASC", new String[]{accountHash, folder, String.valueOf(messageId), accountHash, String.valueOf(messageId)}, withContent);
        return messageList.isEmpty() ? null : messageList.get(0);
    }

    /**
     * Folder-free variant: the stored or pending message with this id for the account, or null.
     */
    public SolnerioMessage loadMessage(final String accountHash, final long messageId, boolean withContent) {
        List<SolnerioMessage> messageList = new ArrayList<SolnerioMessage>();

        String[] projResults = withContent ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;
        String projection = TextUtils.join(", ", projResults);
        String projectionPendingMessage = "table_pending_message." + TextUtils.join(", table_pending_message.", projResults);

        _loadMessages(accountHash, messageList, "SELECT " + projection + " FROM table_message WHERE account = ? AND _id = ? " +
                " UNION " +
                " SELECT " + projection + " FROM table_pending_message WHERE account = ? AND _id = ? "
                + " ORDER BY time ASC", new String[]{accountHash, String.valueOf(messageId), accountHash, String.valueOf(messageId)}, withContent);
        return messageList.isEmpty() ? null : messageList.get(0);
    }

    /**
     * Reads table_message only; ids are joined into the SQL and there is no ORDER BY, so result
     * order is whatever SQLite returns.
     */
    public List<SolnerioMessage> loadMessagesByMessageIds(final String accountHash, List<Long> messageIds, boolean withContent) {
        List<SolnerioMessage> messageList = new ArrayList<SolnerioMessage>();
        String query = "SELECT " + TextUtils.join(", ", withContent ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent) +
                " FROM table_message" +
                " WHERE account" +
                " = ? AND _id" +
                " IN (" + TextUtils.join(",", messageIds) + ") ";
        String[] selectionArgs = new String[]{accountHash};
        _loadMessages(accountHash, messageList, query, selectionArgs, withContent);

        return messageList;
    }


    /**
     * Loads the thread's messages in the folder plus the thread's pending messages, oldest first.
     */
    public void loadMessages(final String accountHash, final String folder, final List<SolnerioMessage> messageList, final long threadId, boolean withContent) {
        String[] projResults = withContent ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;
        String projection = TextUtils.join(", ", projResults);
        String projectionPendingMessage = "table_pending_message." + TextUtils.join(", table_pending_message.", projResults);

        _loadMessages(accountHash, messageList, "SELECT " + projection + " FROM table_message WHERE account = ? AND folder = ? AND thread_id = ? " +
                " UNION " +
                " SELECT " + projection + " FROM table_pending_message WHERE account = ? AND thread_id = ? "
                + " ORDER BY time ASC", new String[]{accountHash,folder, String.valueOf(threadId), accountHash, String.valueOf(threadId)}, withContent);
    }

    /**
     * Scans the thread's messages newest first and returns the first one not from the account; if
     * all are from it, returns the newest, and null for an empty thread. Attachments are loaded
     * but content is not.
     */
    public SolnerioMessage loadLatestIncomingMessageInThread(final String accountHash, long threadId) {
        List<SolnerioMessage> messageList = new ArrayList<SolnerioMessage>();
        _loadMessages(accountHash, messageList, "SELECT " + TextUtils.join(", ", DatabaseHelper.allMessageWithoutRawColumnsWithoutContent) + " FROM table_message WHERE "
                + "account"
                + " = ? AND "
                + "thread_id"
                + " = ?"
                + " ORDER BY "
                + "time"
                + " DESC", new String[]{accountHash, String.valueOf(threadId)}, false);
        if (messageList != null && messageList.size() > 0) {
            for (int i = 0, size = messageList.size(); i < size; i++) {
                SolnerioMessage message = messageList.get(i);
                if (!message.isFromMe(accountHash)) {
                    return message;
                }
            }
            return messageList.get(0);
        }
        return null;
    }

    /**
     * Loads every message of the thread in any folder plus its pending messages, oldest first.
     */
    public void loadMessages(final String accountHash, final List<SolnerioMessage> messageList, final long threadId, boolean withContent) {
        String[] projResults = withContent ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;
        String projection = TextUtils.join(", ", projResults);
        String projectionPendingMessage = "table_pending_message." + TextUtils.join(", table_pending_message.", projResults);

        String select = "SELECT " + projection + " FROM table_message WHERE account = ?" +
                " AND thread_id = ? " +
                " UNION " +
                " SELECT " + projection + " FROM table_pending_message WHERE account = ?" +
                " AND thread_id = ? " + " ORDER BY time ASC";

        String[] values = new String[]{accountHash, String.valueOf(threadId), accountHash, String.valueOf(threadId)};

        _loadMessages(accountHash, messageList, select, values, withContent);
    }

    /**
     * Runs a raw query whose columns include everything getMessageFromCursor reads and appends
     * each row with attachments loaded. accountHash is not used; the caller's SQL and values
     * decide what is read.
     */
    public void _loadMessages(final String accountHash, final List<SolnerioMessage> messageList, String select, String[] values, boolean withContent) {
        Cursor queryCursor = dbHelper.getReadableDatabase().rawQuery(select, values);
        if (queryCursor != null) {
            while (queryCursor.moveToNext()) {
                messageList.add(getMessageFromCursor(queryCursor, withContent, true, false));
            }
            queryCursor.close();
        }
    }

    /**
     * Account-free variant for results that span several accounts.
     */
    public void _loadMessages(final List<SolnerioMessage> messageList, String select, String[] values, boolean withContent) {
        Cursor queryCursor = dbHelper.getReadableDatabase().rawQuery(select, values);
        if (queryCursor != null) {
            while (queryCursor.moveToNext()) {
                messageList.add(getMessageFromCursor(queryCursor, withContent, true, false));
            }
            queryCursor.close();
        }
    }

    /**
     * Loads every message of the folder with full content and attachments; deleteFolder uses it to
     * find the messages to remove.
     */
    public void loadMessagesByFolder(final String accountHash, final String folder, List<SolnerioMessage> messageList) {
        String[] projectionResults = DatabaseHelper.allMessageWithoutRawColumns;
        Cursor cursor = dbHelper.selectWhere("table_message", projectionResults, "account = ? AND folder = ? ", new String[]{accountHash, folder});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                messageList.add(getMessageFromCursor(cursor, true, true, false));
            }
            cursor.close();
        }
    }

    /**
     * Substring match on the labels JSON, with full content and no ordering.
     */
    public void loadMessagesByLabel(final String accountHash, final String label, List<SolnerioMessage> messageList) {
        String[] projectionResults = DatabaseHelper.allMessageWithoutRawColumns;
        Cursor cursor = dbHelper.selectWhere("table_message", projectionResults, "account = ? AND labels LIKE ? ", new String[]{accountHash, "%" + label + "%"});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                messageList.add(getMessageFromCursor(cursor, true, true, false));
            }
            cursor.close();
        }
    }

    /**
     * The array values are compared with mail_uid and joined into the SQL; matches are returned in
     * database order with attachments.
     */
    public void loadMessagesByUid(String accountHash, String folder, List<SolnerioMessage> messageList, long[] messageIds, boolean withContent) {
        List<Long> uids = new ArrayList<Long>();

        String[] projResults = (withContent) ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;

        uids.clear();
        for (long uid : messageIds) {
            uids.add(uid);
        }
        Cursor cursor = dbHelper.selectWhere("table_message", projResults, "account = ? AND folder = ? AND mail_uid IN (" + TextUtils.join(",", uids)
                + ") ", new String[]{accountHash, folder});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                messageList.add(getMessageFromCursor(cursor, withContent, true, false));
            }
            cursor.close();
        }
    }

    /**
     * Matches vendor_specific_thread_id, which addMessage fills from GmailExtraInfo.gthread_id;
     * content columns are always selected but read only when withContent is true.
     */
    public void loadMessagesByGmailThreadId(String accountHash, String folder, List<SolnerioMessage> messageList, long gmailThreadId, boolean withContent) {
        String[] projResults = DatabaseHelper.allMessageWithoutRawColumns;
        Cursor cursor = dbHelper.selectWhere("table_message", projResults, "account = ? AND folder = ? AND vendor_specific_thread_id = ? ",
                new String[]{accountHash, folder, String.valueOf(gmailThreadId)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                messageList.add(getMessageFromCursor(cursor, withContent, true, false));
            }
            cursor.close();
        }
    }

    /**
     * Binds id for table_message and -id for table_pending_message, so one call can find either
     * kind; the first UNION row wins, with content and attachments loaded.
     */
    public SolnerioMessage getMessageByMessageId(long messageId) {
        SolnerioMessage message = null;
        String[] projResults = DatabaseHelper.allMessageWithoutRawColumns;
        String projection = TextUtils.join(", ", projResults);

        String select = "SELECT " + projection + " FROM table_message WHERE _id = ? " +
                " UNION " +
                " SELECT " + projection + " FROM table_pending_message WHERE _id = ? ";
        String[] values = new String[]{String.valueOf(messageId), String.valueOf(-messageId)};  // the id of the pending message is negative
        Cursor queryCursor = dbHelper.getReadableDatabase().rawQuery(select, values);
        if (queryCursor != null) {
            if (queryCursor.moveToFirst()) {
                message = getMessageFromCursor(queryCursor, true, true, false);

            }
            queryCursor.close();
        }
        return message;
    }

    /**
     * Builds AttachmentInfo by column name, so it accepts a table_attachment row or any join
     * holding its columns.
     */
    private AttachmentInfo getAttachmentInfoFromCursor(Cursor cursor) {
        String account = cursor.getString(cursor.getColumnIndex("account"));
        String folder = cursor.getString(cursor.getColumnIndex("folder"));
        long messageUid = cursor.getLong(cursor.getColumnIndex("mail_uid"));
        String attachmentId = cursor.getString(cursor.getColumnIndex("attachment_part_id"));
        String attachmentName = cursor.getString(cursor.getColumnIndex("file_name"));
        long attachmentSize = cursor.getLong(cursor.getColumnIndex("size"));
        String attachmentMimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
        boolean isInline = cursor.getInt(cursor.getColumnIndex("is_inline")) > 0 ? true : false;
        String encoding = cursor.getString(cursor.getColumnIndex("encoding"));
        return new AttachmentInfo(account, folder, messageUid, attachmentId, encoding, attachmentName, attachmentSize, attachmentMimeType, isInline);
    }

    /**
     * Loads the message's attachments, sets them on the message and returns them; returns null and
     * leaves the message as it was when none exist. In-sync, pending-new-uid, unassigned and
     * instant messages are looked up by their id, anything else by the negated id, matching how
     * pending-to-send attachments are stored. Without includeInline only rows with is_inline 0 are
     * read.
     */
    public Attachment[] getAttachmentsByMessage(SolnerioMessage message, boolean includeInline) {
        Attachment[] ret = null;
        Map<Long, Attachment> uidMap = new HashMap<Long, Attachment>();
        ArrayList<Attachment> attchments = null;
        String selection = "";
        String[] selectionArgs = null;
        Cursor cursor = null;
        long messageId = 0;

        if (message.isInSync() || message.isPendingNewUid() || message.isUnassigned() || message.isInstantMessage()) {
            messageId = message.getId();
        } else {
            messageId = -message.getId();
        }

        if (includeInline) {
            selectionArgs = new String[]{"" + messageId};
            selection = "message_id = ? ";
        } else {
            selectionArgs = new String[]{"" + messageId, "0"};
            selection = "message_id = ? AND is_inline = ? ";
        }

        cursor = dbHelper.selectWhere("table_attachment", null, selection, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    if (attchments == null)
                        attchments = new ArrayList<Attachment>();
                    // In-sync and pending-new-uid messages get no local path; others get the
                    // string at position 4 of table_attachment as the local URI, so that column's
                    // position must not change.
                    if (message.isInSync() || message.isPendingNewUid()) {
                        attchments.add(new Attachment(message, getAttachmentInfoFromCursor(cursor)));
                    } else {
                        String localURI = cursor.getString(4);
                        attchments.add(new Attachment(message, getAttachmentInfoFromCursor(cursor), localURI));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        if (attchments != null) {
            ret = new Attachment[attchments.size()];
            ret = attchments.toArray(ret);
            message.setAttachments(ret);
        }

        return ret;
    }

    /**
     * Returns the _id of the message with this uid in the folder; -1 means no such message is
     * stored.
     */
    public long isMessageInDb(String accoutnHashed, String folderName, long messageUid) {
        long ret = -1;
        Cursor cursor = dbHelper.selectWhere("table_message", new String[]{"_id"}, "account = ? AND folder = ? AND mail_uid"
                + " = ? ", new String[]{accoutnHashed, folderName, String.valueOf(messageUid)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getLong(0);
            }
            cursor.close();

        }
        return ret;
    }
    
    /**
     * Builds notification previews for the account's new unseen messages and, when a list is
     * given, appends the distinct thread ids they belong to.
     */
    public CharSequence[] getLatestNewMessageNotificationPreview(Context context, String account, boolean includeGroup, ArrayList<Long> unreadMessageThreadIds) {
        PreviewCallback callback = new  PreviewCallback();
        iterateLatestNewMessageNotification(context, account, includeGroup, callback);
        if(unreadMessageThreadIds != null) {
            unreadMessageThreadIds.addAll(callback.getThreadIdList());
        }
        return callback.getPreviews();
    }
    
    /**
     * The reference time is that of the newest seen message, so only unseen messages at or after
     * it count; with no seen message it is 0 and every unseen message qualifies. Messages in the
     * trash folder are excluded, and for provider 0 the message must also carry the inbox label.
     * The callback hears when the query ran, each kept row, and the cursor closing.
     */
    private void iterateLatestNewMessageNotification(Context context, String account, boolean includeGroup, CursorCallback callback) {
        int type = AccountHelper.getAccountProvider(context, account);
        long referTime = 0;
        Cursor cursor = dbHelper.selectWhereOrderByWithLimit("table_message", new String[]{"time"},
                "account = ? AND seen = ? ", new String[]{account, "1"}, "time DESC", 1);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                referTime = cursor.getLong(0);
            }
            cursor.close();
        }

        String messageSql = " WHERE table_message.account = ? "
                + " AND table_message.seen = ? " + " AND table_message.time >= ? " + " AND table_message.folder <> ? ";
        if (type == 0) { // if it is gmail
            messageSql += " AND table_message.labels LIKE ? ";
        }

        // With includeGroup the query joins thread and group so each row's group type can be
        // checked; otherwise it reads table_message alone.
        String msgSql = (includeGroup ? "SELECT table_message._id,table_message.send_from," + "table_message.subject,table_message.time," + "table_message.thread_id,"
                + "table_group._id,table_group.type FROM table_message" + " INNER JOIN table_thread ON table_message.thread_id = table_thread._id"
                + " INNER JOIN table_group"
                + " ON table_thread.group_id = table_group._id" + messageSql + " ORDER BY "
                + "table_message.time DESC" : "SELECT table_message._id,table_message.send_from,table_message.subject,table_message.time," + "table_message.thread_id FROM table_message" + messageSql
                + " ORDER BY table_message.time DESC");

        String trashMailbox = MailFolderHelper.getProviderDefaultFolderMapping(context, type, account, MailFolderConst.WEMAIL_TRASH);
        if (trashMailbox == null) trashMailbox = ""; // a custom IMAP account may have no trash folder
        String[] values = null;
        // Provider 0 needs a fifth argument for the inbox LIKE placeholder added above.
        if (type == 0) {
            values = new String[]{account, "0", String.valueOf(referTime), trashMailbox,
                    "%" + MailFolderConst.getProviderDefaultFolderMapping(type, MailFolderConst.WEMAIL_INBOX) + "%"};
        } else {
            values = new String[]{account, "0", String.valueOf(referTime), trashMailbox};
        }

        Cursor queryCursor = dbHelper.getReadableDatabase().rawQuery(msgSql, values);
        if (queryCursor != null) {
            if (callback != null) {
                callback.onQuery();
            }
            if (queryCursor.moveToFirst()) {
                ArrayList<CharSequence> previewList = new ArrayList<CharSequence>();
                // continue inside do-while jumps to the while test, so moveToNext still runs for a
                // skipped row.
                do {
                    if (includeGroup) {
                        long iType = queryCursor.getLong(queryCursor.getColumnIndex("type"));
                        // messages of these group types are skipped
                        if (iType == 3L || iType == 2L) {
                            continue;
                        }
                    }
                    if (callback != null) {
                        callback.onCursorIterating(queryCursor);
                    }
                } while (queryCursor.moveToNext());

            }
            queryCursor.close();
            if (callback != null) {
                callback.onCursorClosed();
            }
        }
    }

    /**
     * Inserts a message through the provider, recomputes the cached columns of threadId and adds
     * its attachments inside one non-exclusive transaction. Returns the new id, or -1 when an
     * SQLException occurs before the id is read; such an exception ends the transaction without
     * marking it successful. The status argument is written to the type column and providerType to
     * the status column.
     */
    public long addMessage(String accountId, String folder, long uid, Member[] from, Member[] to, Member[] cc, Member[] bcc, MailHeader[] headers, String subject, String content, String html, List<AttachmentInfo> attachments, boolean isSeen, Date date, int status,
            long threadId,String[] labels , Object vendorSpecific, int providerType, int fetchStatus, boolean isFlagged) {
        long messageId = -1;
        try {
            getDbHelper().getWritableDatabase().beginTransactionNonExclusive();

            String fromAddr = null, toAddr = null, ccAddr = null, bccAddr = null;
            ContentValues messageValues = new ContentValues();
            fromAddr = Member.serializeToString(from);
            toAddr = Member.serializeToString(to);
            ccAddr = Member.serializeToString(cc);
            bccAddr = Member.serializeToString(bcc);
            messageValues.put("send_from", fromAddr);
            messageValues.put("send_to", toAddr);
            messageValues.put("send_cc", ccAddr);
            messageValues.put("send_bcc", bccAddr);

            messageValues.put("subject", subject);
            messageValues.put("content", content);
            messageValues.put("html_content", html);
            messageValues.put("seen", isSeen);
            messageValues.put("time", date.getTime());
            messageValues.put("type", status);
            messageValues.put("labels", JsonUtil.toJson(labels));

            messageValues.put("thread_id", threadId);

            messageValues.put("mail_uid", uid);
            messageValues.put("flagged", isFlagged);
            // Only GmailExtraInfo vendor data is stored; any other vendor object adds no columns.
            if(vendorSpecific != null) {
                if(vendorSpecific instanceof GmailExtraInfo){
                    GmailExtraInfo gmailInfo = (GmailExtraInfo) vendorSpecific;
                    messageValues.put("vendor_specific", JsonUtil.toJson(gmailInfo));
                    messageValues.put("vendor_specific_id", gmailInfo.gmessage_id);
                    messageValues.put("vendor_specific_thread_id", gmailInfo.gthread_id);
                }
            }
            messageValues.put("account", accountId);
            messageValues.put("status", providerType);
            messageValues.put("headers", JsonUtil.toJson(headers));
            messageValues.put("folder", folder);
            messageValues.put("fetch_status", fetchStatus);

            Uri retUri = context.getContentResolver().insert(EmailContentProvider.MESSAGES_CONTENT_URI, messageValues);
            LogUtil.d("DataSource", "Before _updateThreadCachedValue ");
            _updateThreadCachedValue(threadId);
            LogUtil.d("DataSource", "after _updateThreadCachedValue ");
            // A null URI or non-numeric segment throws an unchecked exception that is not caught
            // here; finally still ends the transaction.
            messageId = Long.valueOf((retUri.getLastPathSegment()));
            if (attachments != null) {
                for (AttachmentInfo info : attachments) {
                    addAttachment(info, messageId);
                }
            }
            getDbHelper().getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            CrashReport.logHandledException(e);
        } finally {
            getDbHelper().getWritableDatabase().endTransaction();
        }
        return messageId;

    }

    /**
     * Callback order for iterateLatestNewMessageNotification: onQuery once before iterating,
     * onCursorIterating for each kept row, onCursorClosed once after the cursor is closed.
     */
    private interface CursorCallback {
        public void onQuery();
        public void onCursorIterating(Cursor cursor);
        public void onCursorClosed();
    }

	/**
	 * Overwrites every column of the message through the provider, writes groupId into thread_id
	 * and recomputes that thread's cached columns, then inserts the given attachments, all in one
	 * transaction. Existing attachment rows are not removed first. Returns msgId whether or not
	 * the update changed a row.
	 */
	public long updateMessage(long msgId, String account, String folder, long uid,
			Member[] sendFrom, Member[] sendTo,
			Member[] sendCC, Member[] sendBCC,
			MailHeader[] mailHeaders,
			String subject, String plainText, String htmlText,
			List<AttachmentInfo> attachmentInfos,
			boolean seen, Date date, int type, long groupId,
			String[] labels, Object vendorSpecific, int flag, int fetchStatus, boolean isFlagged) {
		try { 
			getDbHelper().getWritableDatabase().beginTransactionNonExclusive();
			String sendFromString = Member.serializeToString(sendFrom);
			String sendToString = Member.serializeToString(sendTo);
			String sendCCString = Member.serializeToString(sendCC);
			String sendBCCString = Member.serializeToString(sendBCC);
			ContentValues initialValues = new ContentValues();
			initialValues.put("send_from", sendFromString);
			initialValues.put("send_to", sendToString);
			initialValues.put("send_cc", sendCCString);
			initialValues.put("send_bcc", sendBCCString);
			initialValues.put("subject", subject);
			initialValues.put("content", plainText);
			initialValues.put("html_content", htmlText);
			initialValues.put("seen", seen);
			initialValues.put("time", date.getTime());
			initialValues.put("type", type);
			initialValues.put("labels", JsonUtil.toJson(labels));
			initialValues.put("thread_id", groupId);
			initialValues.put("mail_uid", uid);
			initialValues.put("flagged", isFlagged);
			
			if (vendorSpecific instanceof GmailExtraInfo) {
				GmailExtraInfo gmailInfo = (GmailExtraInfo) vendorSpecific;
				initialValues.put("vendor_specific", JsonUtil.toJson(gmailInfo));
				initialValues.put("vendor_specific_id", gmailInfo.gmessage_id);
				initialValues.put("vendor_specific_thread_id", gmailInfo.gthread_id);
			} 
			initialValues.put("account", account);
			initialValues.put("status", flag);
			initialValues.put("headers", JsonUtil.toJson(mailHeaders));
			initialValues.put("folder", folder);
			initialValues.put("fetch_status", fetchStatus);
			context.getContentResolver().update(EmailContentProvider.MESSAGES_CONTENT_URI,
					initialValues, "_id = ? ",
					new String[] { String.valueOf(msgId) });
			LogUtil.d("DataSource", "Before _updateThreadCachedValue ");
			_updateThreadCachedValue(groupId);
			LogUtil.d("DataSource", "after _updateThreadCachedValue ");
			if (attachmentInfos != null) {
				for (AttachmentInfo i : attachmentInfos) {
					addAttachment(i, msgId);
				}
			}
			getDbHelper().getWritableDatabase().setTransactionSuccessful();
		} catch (SQLException se) {
			CrashReport.logHandledException(se);
		} finally {
			getDbHelper().getWritableDatabase().endTransaction();
		}
		return msgId;
	}




	/**
	 * Adds one attachment row, then recomputes all cached columns of the thread passed as groupId.
	 */
	public void addAttachmentAndUpdateThreadIndicator(AttachmentInfo attachmentInfo, long messageId, long groupId) {
		addAttachment(attachmentInfo, messageId);
		_updateThreadCachedValue(groupId);
	}

	/**
	 * Inserts an attachment row for messageId through the provider, with doc_type guessed by
	 * MessageHelper from the info; no file path is stored, unlike addPendingToSendAttachment.
	 */
	private void addAttachment(AttachmentInfo attachmentInfo, long messageId) {
		ContentValues values = new ContentValues();
		values.put("account", attachmentInfo.account);
		values.put("folder", attachmentInfo.folder);
		values.put("mail_uid", attachmentInfo.uid);
		if (attachmentInfo.isInline) {}
		values.put("attachment_part_id", attachmentInfo.partId);
		values.put("message_id", messageId);
		if (attachmentInfo.isInline) {}
		values.put("file_name", attachmentInfo.filename);
		values.put("mime_type", attachmentInfo.mimeType);
		values.put("is_inline", attachmentInfo.isInline ? 1 : 0);
		values.put("size", attachmentInfo.size);
		values.put("doc_type",
				MessageHelper.guessAttachmentDocType(attachmentInfo));
		values.put("encoding", attachmentInfo.encoding);
		context.getContentResolver().insert(EmailContentProvider.ATTACHMENTS_CONTENT_URI, values);
	}


	/**
	 * Stores an attachment of a pending-to-send message including its local file path; callers
	 * pass the negated message id. No size, MIME type or doc type is written.
	 */
	private void addPendingToSendAttachment(String account, String folder, long mailUid, String partId, String filename, String filePath, long messageId, boolean isInline, String encoding) {
		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("folder", folder);
		values.put("mail_uid", mailUid);
		values.put("attachment_part_id", partId);
		values.put("message_id", messageId);
		values.put("file_name", filename);
		values.put("file_path", filePath);
		values.put("is_inline", isInline ? 1 : 0);
		values.put("encoding", encoding);
		context.getContentResolver().insert(EmailContentProvider.ATTACHMENTS_CONTENT_URI, values);
	}


	/**
	 * Updates labels and Gmail data of every message of the account whose vendor_specific_id
	 * equals gMessageId, through the helper; a null info is only logged.
	 */
	public void updateMessageGmailInfo(String account, long gMessageId, GmailExtraInfo info) {
		if (info == null) {
			LogUtil.e("DataSource", "GmailExtraInfo == null in DataSource updateMessageGmailInfo");
		} else {
			ContentValues initialValues = new ContentValues();
			initialValues.put("labels", JsonUtil.toJson(info.labels));
			initialValues.put("vendor_specific", JsonUtil.toJson(info));
			initialValues.put("vendor_specific_id", info.gmessage_id);
			initialValues.put("vendor_specific_thread_id", info.gthread_id);
			dbHelper
					.updateWhere(
							"table_message",
							"account =? AND vendor_specific_id =? ",
									new String[] { account, String.valueOf(gMessageId) }, initialValues);
		}
	}



	/**
	 * Sets flagged to 1 or 0 for all listed messages in one provider update and recomputes each
	 * distinct thread once; the HashSet drops repeats, e.g. threads [5, 5, 9] cause two
	 * recomputations.
	 */
	public void updateMessageImportantStatus(ArrayList<Long> messageIds,
			ArrayList<Long> threadIds,
			boolean flagged) {
		ContentValues initialValues = new ContentValues();
		HashSet<Long> uniqueThreadIds = new HashSet<Long>(threadIds);
		initialValues.put("flagged", flagged ? 1 : 0);
		// Ids are joined inline, e.g. (3, 8, 11).
		String messageIdsString = "(" + TextUtils.join(", ", messageIds) + ")";
		context.getContentResolver().update(EmailContentProvider.MESSAGES_CONTENT_URI,
				initialValues, "_id IN " + messageIdsString, null);
		for (Long threadId : uniqueThreadIds) {
			_updateThreadCachedValue(threadId);
		}
	}



	/**
	 * Single-message variant: only flagged changes, and the thread's cached important column is
	 * not recomputed.
	 */
	public void updateMessageImportantStatus(long messageId, long groupId, boolean flagged) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("flagged", flagged ? 1 : 0);
		context.getContentResolver().update(EmailContentProvider.MESSAGES_CONTENT_URI,
				initialValues, "_id = ? ",
				new String[] { String.valueOf(messageId) });
	}

	/**
	 * Sets flagged to -1 for the listed messages, the value loadUninitializedFlagMessageId
	 * selects, and recomputes each distinct thread.
	 */
	public void resetMessageImportantStatus(ArrayList<Long> messageIds,
			ArrayList<Long> threadIds) {
		ContentValues initialValues = new ContentValues();
		HashSet<Long> uniqueThreadIds = new HashSet<Long>(threadIds);
		initialValues.put("flagged", -1);
		String messageIdsString = "(" + TextUtils.join(", ", messageIds) + ")";
		context.getContentResolver().update(EmailContentProvider.MESSAGES_CONTENT_URI,
				initialValues, "_id IN " + messageIdsString, null);
		for (Long threadId : uniqueThreadIds) {
			_updateThreadCachedValue(threadId);
		}
	}




	/**
	 * Sets seen for all listed messages and recomputes each distinct thread, which recounts its
	 * unseen_count.
	 */
	public void updateMessageSeenStatus(ArrayList<Long> messageIds,
			ArrayList<Long> threadIds, boolean seen) {
		ContentValues initialValues = new ContentValues();
		HashSet<Long> uniqueThreadIds = new HashSet<Long>(threadIds);
		initialValues.put("seen", seen ? 1 : 0);
		String messageIdsString = "(" + TextUtils.join(", ", messageIds) + ")";
		context.getContentResolver().update(EmailContentProvider.MESSAGES_CONTENT_URI,
				initialValues, "_id IN " + messageIdsString, null);
		for (Long threadId : uniqueThreadIds) {
			_updateThreadCachedValue(threadId);
		}
	}



	/**
	 * Single-message variant without the thread recomputation, so unseen_count is not recounted
	 * here.
	 */
	public void updateMessageSeenStatus(long messageId, long groupId, boolean seen) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("seen", seen ? 1 : 0);
		context.getContentResolver().update(EmailContentProvider.MESSAGES_CONTENT_URI,
				initialValues, "_id = ? ",
				new String[] { String.valueOf(messageId) });
	}

	/**
	 * Replaces the labels inside the message's GmailExtraInfo and writes them to every row sharing
	 * its Gmail message id; a message without Gmail data is only logged.
	 */
	public void updateMessageLabel(String account, SolnerioMessage msg, String[] labels) {
		GmailExtraInfo gmailExtraInfo = msg.getGmailExtraInfo();
		if (gmailExtraInfo != null) {
			gmailExtraInfo.labels = labels;
			updateMessageGmailInfo(account, msg.getGmailExtraInfo().gmessage_id, gmailExtraInfo);
		} else {
			LogUtil.e("DataSource", "GmailExtraInfo == null in DataSource updateMessageLabel");
		}
	}

	/**
	 * Sets folder and labels JSON on one table_message row through the helper, with no thread
	 * recomputation.
	 */
	public void updateFolderAndLabelByMessageId(String account, long messageId, String folder,
			String[] labels) {
		ContentValues cv = new ContentValues();
		cv.put("folder", folder);
		cv.put("labels", JsonUtil.toJson(labels));
		dbHelper.updateWhere("table_message", "account = ? AND _id = ? ",
				new String[] { account, String.valueOf(messageId) }, cv);
	}

	/**
	 * Same for several messages; ids are joined inline into the IN list.
	 */
	public void updateFolderAndLabelByMessageIds(String account,
			List<Long> messageIds,
			String folder,
			String[] labels) {
		ContentValues cv = new ContentValues();
		cv.put("folder", folder);
		cv.put("labels", JsonUtil.toJson(labels));
		String idsSplitedByComma = TextUtils.join(",", messageIds);
		String whereClause = "account = ? AND _id IN (" + idsSplitedByComma + ") ";
		dbHelper.updateWhere("table_message",
				whereClause,
				new String[] { account }, cv);
	}

	/**
	 * Moves one message to another thread. With updateThreadCache only the new thread is
	 * recomputed; the thread it left keeps its cached values.
	 */
	public void updateMessageThreadId(long messageId, long threadId, boolean updateThreadCache) {
		String tableName;
		// A negative message id refers to a pending-to-send message
		if (messageId >= 0L) {
			tableName = "table_message";
		} else {
			tableName = "table_pending_message";
			messageId = -messageId;
		}
		ContentValues cv = new ContentValues();
		cv.put("thread_id", threadId);
		dbHelper.updateWhere(tableName, "_id =? ",
				new String[] { String.valueOf(messageId) }, cv);
		if (updateThreadCache) {
			_updateThreadCachedValue(threadId);
		}
	}

	/**
	 * Stores fetched content, sets fetch_status 2 so the message leaves
	 * loadIncompleteMessageCount, writes encoding into the type column, and recomputes the thread.
	 */
	public void updateMessageContent(long messageId, long threadId, String content,
			String htmlContent, int encoding) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("content", content);
		initialValues.put("html_content", htmlContent);
		initialValues.put("fetch_status", 2);
		initialValues.put("type", encoding);
		context.getContentResolver().update(EmailContentProvider.MESSAGES_CONTENT_URI,
				initialValues, "_id = ? ",
				new String[] { String.valueOf(messageId) });
		_updateThreadCachedValue(threadId);
	}



	/**
	 * Deletes the message by id through the provider, clears the folder's sync record if the
	 * folder is left with no non-negative uid, and recomputes the message's thread. A null remote
	 * folder skips only the sync check.
	 */
	public void deleteMessage(String account, SolnerioMessage msg) {
		context.getContentResolver().delete(
				ContentUris.withAppendedId(EmailContentProvider.MESSAGES_CONTENT_URI, msg.getId()),
				null, null);
		if (msg.getRemoteFolder() != null) {
			if (getLatestMessageUID(account, msg.getRemoteFolder(), false) == -1) {
				LogUtil.e("DataSource", "deleteMessage|reset sync record" + "|a:" + account + "|f:" + msg.getRemoteFolder()); 
				deleteSyncRecord(account, msg.getRemoteFolder()); 
			}
		}
		if (msg.getRemoteFolder() == null) {
			DebugLogger.e("msg.getRemoteFolder() == null!!!!!!!!!!!!!!!!!!!!!!!");
		} 
		_updateThreadCachedValue(msg.getThreadId());
	}

	/**
	 * Deletes the thread row through the provider; messages are not touched here.
	 */
	public void deleteThread(String account, long threadId) {
		context.getContentResolver().delete(
				ContentUris.withAppendedId(EmailContentProvider.THREADS_CONTENT_URI,
						threadId), null, null);
	}



	/**
	 * Writes group_id on the table_message row with this id.
	 */
	public void updateThreadGroupId(long messageId, long groupId) {
		ContentValues cv = new ContentValues();
		cv.put("group_id", groupId);
		dbHelper.updateWhere("table_message", "_id =? ",
				new String[] { String.valueOf(messageId) }, cv);
	}
	// pending message


	public long addDraftMessage(String account,
			Member[] sendFrom,
			Member[] sendTo,
			Member[] sendCC,
			Member[] sendBCC,
			MailHeader[] headers,
			String subject,
			String plainContent,
			String htmlContent,
			List<Attachment> attachments,
			List<Attachment> inlineAttachments,
			Date time,
			long uid,
			long groupId,
			int type,
			String[] labels,
			Object vendorSpecific,
			int status) {
		// Drafts are stored as pending-to-send messages; every argument is passed through
		// unchanged and the new pending id, or -1, is returned.
		return addPendingToSendMessage(account,
				sendFrom,
				sendTo,
				sendCC,
				sendBCC,
				headers,
				subject,
				plainContent,
				htmlContent,
				attachments,
				inlineAttachments,
				time,
				uid,
				groupId,
				type,
				labels,
				vendorSpecific,
				status);
	}

	/**
	 * Newest pending message whose mail_uid is AppConst.DRAFT_UID_VALUE and whose thread_id is -1.
	 */
	public SolnerioMessage getDraftMessage() {
		return getPendingToSendMessageByUid(AppConst.DRAFT_UID_VALUE);
	}

	/**
	 * Newest status 9 or 10 pending message of the thread for the account.
	 */
	public SolnerioMessage getDraftMessage(long threadId, String account) {
		return getPendingToSendMessageByThreadId(threadId, account);
	}

	public void getDrafts(String account) {

	}

	/**
	 * Rewrites a pending message and replaces all its attachments: rows stored under -msgId are
	 * deleted, then the new regular and inline attachments are inserted under -msgId. labels and
	 * mail_uid keep their values. Returns the number of rows updated.
	 */
	public int updatePendingToSendMessage(long msgId, String account,
			Member[] sendFrom, Member[] sendTo,
			Member[] sendCC, Member[] sendBCC,
			MailHeader[] mailHeaders,
			String subject, String plainText, String htmlText,
			List<Attachment> newAttachments,
			List<Attachment> newInlineAttachments,
			Date date, long groupId, int type, Object vendorSpecific, int flag) {

		String sendFromString = Member.serializeToString(sendFrom);
		String sendToString = Member.serializeToString(sendTo);
		String sendCCString = Member.serializeToString(sendCC);
		String sendBCCString = Member.serializeToString(sendBCC);

		ContentValues initialValues = new ContentValues();
		initialValues.put("send_from", sendFromString);
		initialValues.put("send_to", sendToString);
		initialValues.put("send_cc", sendCCString);
		initialValues.put("send_bcc", sendBCCString);
		initialValues.put("subject", subject);
		initialValues.put("content", plainText);
		initialValues.put("html_content", htmlText);
		if (vendorSpecific instanceof GmailExtraInfo) {
			GmailExtraInfo gmailInfo = (GmailExtraInfo) vendorSpecific;
			initialValues.put("vendor_specific", JsonUtil.toJson(gmailInfo));
			initialValues.put("vendor_specific_id", gmailInfo.gmessage_id);
			initialValues.put("vendor_specific_thread_id", gmailInfo.gthread_id);
		}
		initialValues.put("time", date.getTime());
		initialValues.put("account", account);
		initialValues.put("thread_id", groupId);
		initialValues.put("status", flag);
		initialValues.put("headers", JsonUtil.toJson(mailHeaders));
		initialValues.put("type", type);
		initialValues.put("fetch_status", 2);

		deletePendingToSendAttachment(msgId);

		if (newAttachments != null) {

			for (Attachment i : newAttachments) {
				addPendingToSendAttachment(i.getAccount(),
						i.getFolder(),
						i.getUid(),
						i.getPartId(),
						i.getName(),
						i.getLocalFilePath(),
						-msgId,
						false, i.getEncoding());
			}
		}
		if (newInlineAttachments != null) {

			for (Attachment i : newInlineAttachments) {
				addPendingToSendAttachment(i.getAccount(),
						i.getFolder(),
						i.getUid(),
						i.getPartId(),
						i.getName(),
						i.getLocalFilePath(),
						-msgId,
						true, i.getEncoding());
			}
		}

		return dbHelper.updateById("table_pending_message", msgId, initialValues);
	}

	/**
	 * Inserts a pending-to-send message with fetch_status 2 and stores its attachments under the
	 * negated new id, e.g. row 17 gets attachments with message_id -17. Returns the id, or -1 when
	 * anything throws; rows written before the exception stay.
	 */
	public long addPendingToSendMessage(String account,
			Member[] sendFrom, Member[] sendTo,
			Member[] sendCC, Member[] sendBCC,
			MailHeader[] mailHeaders, String subject, String plainText, String htmlText,
			List<Attachment> newAttachments,
			List<Attachment> newInlineAttachments,
			Date date, long uid, long threadId, int type, String[] labels, Object vendorSpecific,
			int flag) {
		long res = -1;
		String sendFromString = Member.serializeToString(sendFrom);
		String sendToString = Member.serializeToString(sendTo);
		String sendCCString = Member.serializeToString(sendCC);
		String sendBCCString = Member.serializeToString(sendBCC);

		ContentValues initialValues = new ContentValues();
		initialValues.put("send_from", sendFromString);
		initialValues.put("send_to", sendToString);
		initialValues.put("send_cc", sendCCString);
		initialValues.put("send_bcc", sendBCCString);
		initialValues.put("subject", subject);
		initialValues.put("content", plainText);
		initialValues.put("html_content", htmlText);
		initialValues.put("labels", JsonUtil.toJson(labels));
		if (vendorSpecific instanceof GmailExtraInfo) {
			GmailExtraInfo gmailInfo = (GmailExtraInfo) vendorSpecific;
			initialValues.put("vendor_specific", JsonUtil.toJson(gmailInfo));
			initialValues.put("vendor_specific_id", gmailInfo.gmessage_id);
			initialValues.put("vendor_specific_thread_id", gmailInfo.gthread_id);
		}
		initialValues.put("time", date.getTime());
		initialValues.put("account", account);
		initialValues.put("mail_uid", uid);
		initialValues.put("thread_id", threadId);
		initialValues.put("status", flag);
		initialValues.put("headers", JsonUtil.toJson(mailHeaders));
		initialValues.put("type", type);
		initialValues.put("fetch_status", 2);

		try {
			res = dbHelper.insert("table_pending_message", initialValues);
			if (newAttachments != null) {
				for (Attachment i : newAttachments) {
					addPendingToSendAttachment(i.getAccount(),
							i.getFolder(),
							i.getUid(),
							i.getPartId(),
							i.getName(),
							i.getLocalFilePath(),
							-res,
							false, i.getEncoding());
				}
			}
			if (newInlineAttachments != null) {
				for (Attachment i : newInlineAttachments) {
					addPendingToSendAttachment(i.getAccount(),
							i.getFolder(),
							i.getUid(),
							i.getPartId(),
							i.getName(),
							i.getLocalFilePath(),
							-res,
							true, i.getEncoding());
				}
			}
		} catch (Exception e) {
			CrashReport.logHandledException(e);
			LogUtil.printStackTrace(e);
			res = -1;
		}
		return res;
	}


	/**
	 * Newest pending message whose time equals this value exactly.
	 */
	public SolnerioMessage getPendingToSendMessageByTimestamp(long time) {
		return _getPendingToSendMessage("time = ? ",
				new String[] { String.valueOf(time) });
	}

	public SolnerioMessage getPendingToSendMessage(long id) {
		return _getPendingToSendMessage("_id = ? ",
				new String[] { String.valueOf(id) });
	}

	public SolnerioMessage getPendingToSendMessageByThreadId(long threadId, String account) {
		return _getPendingToSendMessage(
				"thread_id = ? and account = ? AND (status = "
						+ String.valueOf(9)
						+ " OR status = "
						+ String.valueOf(10) + ")",
						new String[] { String.valueOf(threadId), account });
	}

	/**
	 * Also requires thread_id -1, so only drafts with no thread are found.
	 */
	public SolnerioMessage getPendingToSendMessageByUid(long uid) {
		return _getPendingToSendMessage("mail_uid = ? AND thread_id = ? ",
				new String[] { String.valueOf(uid), String.valueOf(-1L) });
	}

	/**
	 * Counts the account's pending messages with status 4, the status
	 * updateAllPendingSendMessagesToFail writes.
	 */
	public int getFailToSendMessageCount(String account) {
		int count = 0;
		Cursor response = dbHelper.selectWhere(
				"table_pending_message", new String[] { " count(*) " },
				"account = ? AND status = ?",
				new String[] { account, String.valueOf(4) });
		if (response != null) {
			if (response.moveToFirst()) {
				count = response.getInt(0);
			}
			response.close();
		}
		return count;
	}


	/**
	 * Collects the account's pending message ids with any of the statuses, oldest first; a
	 * non-null uid is compared with thread_id. E.g. statuses {9, 10} and uid 33 give status IN
	 * (?,?) AND thread_id = ? with arguments account, "9", "10", "33". Returns null when nothing
	 * matches.
	 */
	private long[] getMessageIdsFromPendingToSendTable(String account, int[] statuses,
			Long uid) {
		long[] messageIds = null;
		String[] filters = new String[statuses.length];
		Arrays.fill(filters, "?");
		String where = "account = ?  AND status IN  (" + TextUtils.join(",", filters) + ") ";
		ArrayList<String> args = new ArrayList<String>();
		args.add(account);
		for (int i : statuses) {
			args.add(String.valueOf(i));
		}
		if (uid != null) {
			where += " AND thread_id = ? ";
			args.add(String.valueOf(uid));
		}
		Cursor cursor = dbHelper.selectWhereOrderBy("table_pending_message",
				new String[] { "_id" }, where, args.toArray(new String[args.size()]),
				"time ASC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				messageIds = new long[cursor.getCount()];
				int i = 0;
				while (!cursor.isAfterLast()) {
					messageIds[i] = cursor.getLong(0);
					cursor.moveToNext();
					i++;
				}
			}
			cursor.close();
		}
		return messageIds;
	}

	/**
	 * Statuses 1 and 4; updateAllPendingSendMessagesToFail turns 1 into 4.
	 */
	public long[] getPendingToSendMessageIds(String account) {

		return getMessageIdsFromPendingToSendTable(account, new int[] {
				1, 4 }, null);
	}

	/**
	 * Statuses 9 and 10, the same pair getPendingToSendMessageByThreadId and deleteDraftInThread
	 * use.
	 */
	public long[] getDraftMessageIds(String account) {
		return getMessageIdsFromPendingToSendTable(account, new int[] {
				9, 10 }, null);
	}

	public long[] getDraftMessageIds(String account, long uid) {
		return getMessageIdsFromPendingToSendTable(account, new int[] {
				9, 10 }, new Long(uid));
	}

	/**
	 * Fills solnerioMsgs with drafts (mail_uid equal to the draft value) newest first, for one
	 * account or, with an empty account, for all. The list is cleared only when the query returns
	 * a cursor; each entry carries its time and non-inline attachments.
	 */
	public void getDraftMessages(String account, ArrayList<SolnerioMessage> solnerioMsgs) {
		String where = "";
		String[] selectionArgs = null;
		// Make account optional
		if (TextUtils.isEmpty(account)) {
			where = "mail_uid = ? ";
			selectionArgs = new String[] {
					String.valueOf(AppConst.DRAFT_UID_VALUE)
			};
		} else {
			where = "mail_uid = ? AND account = ? ";
			selectionArgs = new String[] {
					String.valueOf(AppConst.DRAFT_UID_VALUE), account
			};
		}
		Cursor messageCursor = dbHelper
				.selectWhereOrderBy(
						"table_pending_message",
						new String[] { "_id",
								"account",
								"thread_id",
								"send_from",
								"send_to",
								"send_cc",
								"send_bcc",
								"subject",
								"content",
								"html_content",
								"status",
								"headers",
								"fetch_status",
								"time"
						}, where,
						selectionArgs, "time DESC");
		if (messageCursor != null) {
			solnerioMsgs.clear();
			while (messageCursor.moveToNext()) {
				solnerioMsgs.add(getPendingToSendMessageFromCursor(messageCursor));
			}
			messageCursor.close();
		}
	}


	/**
	 * Ids of the account's status 4 pending messages, oldest first, or null when none.
	 */
	public long[] getFailToSendMessageIds(String account) {
		long[] messageIds = null;
		Cursor cursor = dbHelper.selectWhereOrderBy("table_pending_message",
				new String[] { "_id" }, "account = ? AND status = ?",
						new String[] {
								account, String.valueOf(4)
						}, "time ASC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				messageIds = new long[cursor.getCount()];
				int i = 0;
				while (!cursor.isAfterLast()) {
					messageIds[i] = cursor.getLong(0);
					cursor.moveToNext();
					i++;
				}
			}
			cursor.close();
		}
		return messageIds;
	}

    ////// Pending mail
    // table_pending_message    
    public long[] getFailToSendNoRetryMessageIds(String email){
        // Ids of the account's status 8 pending messages, oldest first, or null when none.
        long[] result = null;
        Cursor cursor = dbHelper.selectWhereOrderBy("table_pending_message", new String[]{"_id"},
                "account = ? AND status = ?",
                new String[]{email, String.valueOf(8)}, "time ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new long[cursor.getCount()];
                int index = 0;
                while (!cursor.isAfterLast()) {
                    result[index] = cursor.getLong(0);
                    cursor.moveToNext();
                    index++;
                }
            }
            cursor.close();
        }
        return result;
    }
    
    /**
     * Reads the newest pending message matching selection with all attachments, inline ones
     * included, or null. time is not selected, so the message's time is not set, unlike
     * getPendingToSendMessageFromCursor.
     */
    public SolnerioMessage _getPendingToSendMessage(String selection, String[] values){
        SolnerioMessage message = null;
        Cursor cursor = dbHelper.selectWhereOrderByWithLimit("table_pending_message", new String[]{"_id", "account", "thread_id", "send_from", "send_to", "send_cc", "send_bcc",
                "subject", "content", "html_content", "status", "headers", "fetch_status"},
                selection, values, "time DESC", 1);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long pid = cursor.getLong(cursor.getColumnIndex("_id"));
                String account = cursor.getString(cursor.getColumnIndex("account"));
                long thread_id = cursor.getLong(cursor.getColumnIndex("thread_id"));
                Member[] sendFrom = Member.deserializeToMemberArray(cursor.getString(cursor.getColumnIndex("send_from")));
                Member[] sendTo = Member.deserializeToMemberArray(cursor.getString(cursor.getColumnIndex("send_to")));
                Member[] sendCc = Member.deserializeToMemberArray(cursor.getString(cursor.getColumnIndex("send_cc")));
                Member[] sendBcc = Member.deserializeToMemberArray(cursor.getString(cursor.getColumnIndex("send_bcc")));
                String subject = cursor.getString(cursor.getColumnIndex("subject"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                String htmlContent = cursor.getString(cursor.getColumnIndex("html_content"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                MailHeader[] header_array = JsonUtil.parseFromJson(cursor.getString(cursor.getColumnIndex("headers")), MailHeader[].class);
                int fetch_status = cursor.getInt(cursor.getColumnIndex("fetch_status"));
                // The cursor is closed before the message is built, since every value has been
                // copied out.
                cursor.close();
                
                message = SolnerioMessage.createPendingToSendMessage(pid, thread_id, sendFrom, sendTo, sendCc
                        , sendBcc, header_array, subject, content, htmlContent, null, status, account, fetch_status);
                getAttachmentsByMessage(message, true);
            } else {
                // no new pending message
                cursor.close();
            }
        }
        
        return message;
    }
    
    /**
     * Builds a pending message from the current row, sets its time and loads only non-inline
     * attachments; the cursor must include the time column.
     */
    private SolnerioMessage getPendingToSendMessageFromCursor(Cursor cursor){
        long pid = cursor.getLong(cursor.getColumnIndex("_id"));
        String account = cursor.getString(cursor.getColumnIndex("account"));
        long thread_id = cursor.getLong(cursor.getColumnIndex("thread_id"));
        Member[] sendFrom = Member.deserializeToMemberArray(cursor.getString(cursor.getColumnIndex("send_from")));
        Member[] sendTo = Member.deserializeToMemberArray(cursor.getString(cursor.getColumnIndex("send_to")));
        Member[] sendCc = Member.deserializeToMemberArray(cursor.getString(cursor.getColumnIndex("send_cc")));
        Member[] sendBcc = Member.deserializeToMemberArray(cursor.getString(cursor.getColumnIndex("send_bcc")));
        String subject = cursor.getString(cursor.getColumnIndex("subject"));
        String content = cursor.getString(cursor.getColumnIndex("content"));
        String htmlContent = cursor.getString(cursor.getColumnIndex("html_content"));
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        MailHeader[] headerArray = JsonUtil.parseFromJson(cursor.getString(cursor.getColumnIndex("headers")), MailHeader[].class);
        int fetchStatus = cursor.getInt(cursor.getColumnIndex("fetch_status"));
        Date time = new Date(cursor.getLong(cursor.getColumnIndex("time")));
        
        SolnerioMessage message = SolnerioMessage.createPendingToSendMessage(pid, thread_id, sendFrom, sendTo, sendCc, sendBcc
                , headerArray, subject, content, htmlContent, null, status, account, fetchStatus);
        message.setTime(time);
        getAttachmentsByMessage(message, false);

        return message;
    }

    /**
     * Attachments are deleted under -pmId but message rows by time, so every pending message with
     * that exact time is removed.
     */
    public int deletePendingToSendMessageByTimestamp(long pmId, long time){
        //delete attachment by this pendingId
        deletePendingToSendAttachment(pmId);
        return dbHelper.deleteWhere("table_pending_message", "time = ? ", new String[]{ String.valueOf(time) } );
    }

    /**
     * Deletes the attachments first, then the row; returns the number of message rows deleted.
     */
    public int deletePendingToSendMessage(long messageId){
        //delete attachment by this pendingId
        deletePendingToSendAttachment(messageId);
        return dbHelper.deleteWhere("table_pending_message", "_id = ? ", new String[]{ String.valueOf(messageId) } );
    }

   /**
    * Deletes the thread's status 9 and 10 pending rows for the account; their attachments are not
    * deleted here.
    */
   public int deleteDraftInThread(String account, long thread_id){
        String whereClause = "account = ? AND thread_id = ? AND (status = "+String.valueOf(9)+" OR "
                +"status = "+String.valueOf(10)+")";
        String[] values = new String[]{account, String.valueOf(thread_id)};
        return dbHelper.deleteWhere("table_pending_message", whereClause, values );
    }
    
    // Attachments of pending messages are stored under the negated message id
    private void deletePendingToSendAttachment(long messageId){
        // Attachments of pending message 17 are stored with message_id -17, so the id is negated
        // before matching.
        dbHelper.deleteWhere("table_attachment", "message_id = ? ", new String[]{ String.valueOf(-messageId) } );
    }

    /**
     * Changes only the status column of the pending row.
     */
    public void updatePendingToSendMessageStatus(long messageId, int status){
        ContentValues values = new ContentValues();
        values.put("status", status);
        dbHelper.updateById("table_pending_message", messageId, values);
    }

    /**
     * Turns a pending message into a draft: status 9 and the draft uid value that getDraftMessages
     * and getDraftMessage select on.
     */
    public void updatePendingToSendAsDraft(long messageId){
        ContentValues values = new ContentValues();
        values.put("status", 9);
        values.put("mail_uid", AppConst.DRAFT_UID_VALUE);
        dbHelper.updateById("table_pending_message", messageId, values);
    }

    /**
     * Moves every status 1 pending message of the account to status 4 and returns how many
     * changed.
     */
    public int updateAllPendingSendMessagesToFail(String account){
        ContentValues values = new ContentValues();
        values.put("status", 4);
        return dbHelper.updateWhere("table_pending_message", "account = ? AND status = ?",
                new String[]{account, String.valueOf(1)}, values);
    }
    
    ////// Get message
    public long[] getGmailThreadIdByMessageId(String account, long[] messageIds){
        // Returns the distinct Gmail thread ids of the given messages in first-seen order; the
        // contains check drops repeats and an unknown id adds nothing.
        ArrayList<Long> threadIds = new ArrayList<Long>();
        
        Cursor cursor = dbHelper.selectWhere("table_message", new String[]{"vendor_specific_thread_id"},
                "account = ? AND "+
                "_id IN ( "+TextUtils.join(",", ArrayUtils.toObject(messageIds))+" )", new String[]{account});
        if (cursor != null){
            while (cursor.moveToNext()) {
                if(!threadIds.contains(cursor.getLong(0)))
                    threadIds.add(cursor.getLong(0));
            }
            cursor.close();
        }
        
        return ArrayUtils.toPrimitive(threadIds.toArray( new Long[threadIds.size()] ));
    }
    
    /**
     * Searches the headers JSON of stored and pending messages for messageId as a substring and
     * returns the Gmail thread id of the first row, or -1.
     */
    public long getGmailThreadIdByHeaderMessageId(String account, String messageId){
        long threadId = -1;
        String rawOperation = "SELECT vendor_specific_thread_id FROM table_message"
                + " WHERE account = ? AND headers LIKE ?"
                + " UNION "
                + " SELECT vendor_specific_thread_id FROM table_pending_message"
                + " WHERE account = ? AND headers LIKE ?";
        String[] values = new String[]{ account, "%"+messageId+"%", account, "%"+messageId+"%" };
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(rawOperation, values);
        if(cursor != null){
            if (cursor.moveToFirst()) {
                threadId = cursor.getLong(0);
            }
            cursor.close();
        }

        return threadId;
    }
    
    /**
     * Same substring search, returning the local thread_id of the first row, or -1.
     */
    public long getThreadIdFromMessageByHeaderMessageId(String account, String messageId){
        long threadId = -1;
        String rawOperation = "SELECT thread_id FROM table_message"
                + " WHERE account = ? AND headers LIKE ?"
                + " UNION "
                + " SELECT thread_id FROM table_pending_message"
                + " WHERE account = ? AND headers LIKE ?";
        String[] values = new String[]{ account, "%"+messageId+"%", account, "%"+messageId+"%" };
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(rawOperation, values);
        if(cursor != null){
            if (cursor.moveToFirst()) {
                threadId = cursor.getLong(0);
            }
            cursor.close();
        }

        return threadId;
    }
    
    /**
     * First stored message whose headers contain messageHeaderId, or -1; pending messages are not
     * searched.
     */
    public long getMessageIdByHeaderMessageId(String account, String messageHeaderId){
        long mid = -1;
        Cursor cursor = dbHelper.selectWhere("table_message", new String[]{"_id"},
                "account = ? AND headers LIKE ?", new String[]{account, "%"+messageHeaderId+"%"});
        if (cursor != null){
            if (cursor.moveToFirst()) {
                mid = cursor.getLong(0);
            }
            cursor.close();
        }
        return mid;
    }
    
    /**
     * Same search restricted to one status value.
     */
    public long getMessageIdByHeaderMessageId(String account, String messageHeaderId, int status){
        long mid = -1;
        Cursor cursor = dbHelper.selectWhere("table_message", new String[]{"_id"},
                "account = ? AND headers LIKE ? AND status = ? ",
                new String[]{account, "%"+messageHeaderId+"%", String.valueOf(status)});
        if (cursor != null){
            if (cursor.moveToFirst()) {
                mid = cursor.getLong(0);
            }
            cursor.close();
        }
        return mid;
    }


    /**
     * Gmail message ids of every stored message in the Gmail thread, or null when none.
     */
    public long[] getGmailMessageIdByGmailThreadId(String account, long gmailThreadId){
        long[] gmailMessageIds = null;

        Cursor cursor = dbHelper.selectWhere("table_message", new String[]{"vendor_specific_id"},
                "account = ? AND vendor_specific_thread_id = ? "
                , new String[]{account, String.valueOf(gmailThreadId)});
        if (cursor != null){
            if (cursor.moveToFirst()) {
                gmailMessageIds = new long[cursor.getCount()];
                int index = 0;
                while (!cursor.isAfterLast()) {
                    gmailMessageIds[index] = cursor.getLong(0);
                    cursor.moveToNext();
                    index++;
                }
            }
            cursor.close();
        }

        return gmailMessageIds;
    }

    /**
     * Ids of messages in every thread of the group, from table_message when isInbox and from
     * table_pending_message otherwise; null when none.
     */
    public long[] findMessageIdByGroupId(long gid, boolean isInbox){
        long[] mids = null;
        String table = (isInbox)? "table_message": "table_pending_message";
        String raw = "SELECT "+table+"._id FROM table_thread"
                + " INNER JOIN "+table
                + " ON table_thread._id = "+table+".thread_id"
                + " WHERE table_thread.group_id = ? ";
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(raw, new String[] {String.valueOf(gid)});
        if (cursor != null){
            if(cursor.moveToFirst()) {
                mids = new long[ cursor.getCount()];
                int index = 0;
                while (!cursor.isAfterLast()) {
                    mids[index] = cursor.getLong(0);
                    cursor.moveToNext();
                    index++;
                }
            }
            cursor.close();
        }

        return mids;
    }

    /**
     * Builds a MessageThread from a row read mostly by position, so the cursor must follow
     * DatabaseHelper.allThreadColumns order; only latest_message_type and important are looked up
     * by name. Position 7 is the group id, the slot getGroupIdFromThreadCursor also reads.
     */
    public static MessageThread getThreadFromCursor(Cursor cursor){
        String[] labels = JsonUtil.parseFromJson(cursor.getString(8), String[].class);
        Member latestSender = JsonUtil.parseFromJson(cursor.getString(3), Member.class);
        return new MessageThread(cursor.getString(9),
                cursor.getLong(0),
                cursor.getLong(10),
                cursor.getLong(1),
                latestSender,
                cursor.getString(2),
                cursor.getString(4),
                new Date(cursor.getLong(5)),
                cursor.getInt(cursor.getColumnIndex("latest_message_type")),
                cursor.getString(6),
                cursor.getLong(7),
                labels,
                cursor.getInt(11),
                cursor.getInt(12),
                cursor.getInt(13) > 0,
                cursor.getInt(cursor.getColumnIndex("important")) > 0);
    }

    /**
     * Reads position 7 of an allThreadColumns row, the group id slot used by getThreadFromCursor.
     */
    public static long getGroupIdFromThreadCursor(Cursor cursor){
        return cursor.getLong(7);
    }

    /**
     * Name-based variant of getThreadFromCursor for cursors whose columns do not follow
     * allThreadColumns order.
     */
    public static MessageThread getThreadFromWithOffset(Cursor cursor){
        String[] labels = JsonUtil.parseFromJson(cursor.getString(cursor.getColumnIndex("labels")), String[].class);
        Member latestSender = JsonUtil.parseFromJson(cursor.getString(cursor.getColumnIndex("latest_sender")), Member.class);
        return new MessageThread(cursor.getString(cursor.getColumnIndex("account")),
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getLong(cursor.getColumnIndex("latest_message_id")),
                cursor.getLong(cursor.getColumnIndex("latest_message_uid")),
                latestSender,
                cursor.getString(cursor.getColumnIndex("latest_subject")),
                cursor.getString(cursor.getColumnIndex("latest_message_preview")),
                new Date(cursor.getLong(cursor.getColumnIndex("latest_message_time"))),
                cursor.getInt(cursor.getColumnIndex("latest_message_type")),
                cursor.getString(cursor.getColumnIndex("vendor_specific_thread_id")),
                cursor.getLong(cursor.getColumnIndex("group_id")),
                labels,
                cursor.getInt(cursor.getColumnIndex("unseen_count")),
                cursor.getInt(cursor.getColumnIndex("message_count")),
                cursor.getInt(cursor.getColumnIndex("latest_message_contain_attachment")) > 0,
                cursor.getInt(cursor.getColumnIndex("important")) > 0);
    }
    
    /**
     * True when at least one attachment row has the thread's latest_message_id as its message_id.
     */
    private boolean _isLatestMessageInThreadContainAttachment(long threadId){
        boolean hasAttchment = false;
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM table_thread, table_attachment"
                    + " WHERE latest_message_id = message_id AND table_thread._id = ? "
                , new String[]{""+threadId});
        if (cursor != null){
            if (cursor.moveToFirst())//have attachment
                hasAttchment = true;
            cursor.close();
        }
        return hasAttchment;
    }

    /**
     * Counts the thread's stored messages with seen 0; pending messages are not counted.
     */
    private int _getThreadUnseenCount(long threadId){
        int unseenCount = 0;
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select count(*) from table_message where thread_id = ? AND " 
                + "seen = ? ", new String[]{String.valueOf(threadId), String.valueOf(0)});
        if (cursor != null){
            if (cursor.moveToFirst()) {
                unseenCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return unseenCount;
    }
    
    /**
     * Counts the thread's stored messages only.
     */
    private int _getThreadMessageCount(long threadId){
        int messageCount = 0;
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select count(*) from table_message where thread_id = ?", new String[]{String.valueOf(threadId)});
        if (cursor != null){
            if (cursor.moveToFirst()) {
                messageCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return messageCount;
    }

    /**
     * True when any stored message in the thread has flagged exactly 1; the reset value -1 does
     * not count.
     */
    private boolean _isThreadImportant(long threadId){
        int importantCount = 0;
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select count(*) from table_message"
                +" where thread_id = ? AND flagged = " + String.valueOf(1)
                , new String[]{String.valueOf(threadId)});
        if (cursor != null){
            if (cursor.moveToFirst()) {
                importantCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return importantCount > 0;
    }

    /**
     * Recomputes all four cached columns and notifies group observers.
     */
    private void _updateThreadCachedValue(long threadId){
        _updateThreadCachedValue(threadId, true, -1);
    }

    // cachedValueToUpdate: negative updates every cached value, otherwise a bit mask of the values to update
    private void _updateThreadCachedValue(long threadId, boolean resetGroupCount, int cachedValueToUpdate){
        // Recomputes only the selected cached columns, one count query each, and writes them in
        // one provider update. Bits: 0x1 unseen_count, 0x10 message_count, 0x100
        // latest_message_contain_attachment, 0x1000 important; e.g. 0x11 (17) recounts both counts
        // and leaves the two flags. Group observers are notified only when resetGroupCount is
        // true.
        if(cachedValueToUpdate != 0) {//need to update some cached value
            ContentValues values = new ContentValues();

            // A negative mask passes every test below, so -1 recomputes all four columns.
            if(cachedValueToUpdate < 0 || (cachedValueToUpdate & 0x1) > 0){//need update unseen count
                int unseenCount = _getThreadUnseenCount(threadId);
                values.put("unseen_count", unseenCount);
            }
            if(cachedValueToUpdate < 0 || (cachedValueToUpdate & 0x10) > 0){ //need update message count
                int messageCount = _getThreadMessageCount(threadId);
                values.put("message_count", messageCount);
            }
            if(cachedValueToUpdate < 0 || (cachedValueToUpdate & 0x100) > 0){ //need update contain attachment flag
                int containAttachment = (_isLatestMessageInThreadContainAttachment(threadId))? 1: 0;
                values.put("latest_message_contain_attachment", containAttachment);
            }
            if(cachedValueToUpdate < 0 || (cachedValueToUpdate & 0x1000) > 0){ //need update thread important flag
                int importantFlagValue = (_isThreadImportant(threadId))? 1: 0;
                values.put("important", importantFlagValue);
            }

            context.getContentResolver().update(EmailContentProvider.THREADS_CONTENT_URI, values,
                    "_id = ? "
                    , new String[]{String.valueOf(threadId)} );
            if(resetGroupCount) {
                context.getContentResolver().notifyChange(EmailContentProvider.GROUPS_CONTENT_URI, null);
                notifyGroups();
            }
        }
    }
    
    /**
     * Public entry to the masked recomputation; pass the CACHE_BIT constants OR-ed together.
     */
    public void updateThreadCachedValue(long threadId, boolean resetGroupCount, int cachedValueToUpdate) {
        _updateThreadCachedValue(threadId, resetGroupCount, cachedValueToUpdate);
    }

    /**
     * Sends the same two notifications as a recomputation with resetGroupCount, without touching
     * any thread.
     */
    public void notifyGroupChange(){
        context.getContentResolver().notifyChange(EmailContentProvider.GROUPS_CONTENT_URI, null);
        notifyGroups();
    }
    
    /**
     * Collects the members of a thread from stored and pending messages: the first sender of each
     * message and every To, Cc and Bcc recipient. The set keeps each Member once by its equality.
     */
    public Set<Member> getThreadMembers(long threadId){
        Set<Member> members = new HashSet<Member>();
        String targetColumns = TextUtils.join(", ", new String[]{"send_from",
                "send_to", "send_cc", "send_bcc"});
        String rawOperation = "SELECT "+targetColumns +" FROM table_message"
                + " WHERE thread_id = ? "
                + " UNION "
                + " SELECT "+ targetColumns +" FROM table_pending_message"
                + " WHERE thread_id = ? ";
        String[] values = new String[]{ String.valueOf(threadId), String.valueOf(threadId) };
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(rawOperation, values);
        if (cursor != null){
            if (cursor.moveToFirst()){
                Member[] sendFrom;
                Member[] sendTo;
                Member[] sendCc;
                Member[] sendBcc;
                while (!cursor.isAfterLast()) {
                    sendFrom = Member.deserializeToMemberArray(cursor.getString(0));
                    sendTo = Member.deserializeToMemberArray(cursor.getString(1));
                    sendCc = Member.deserializeToMemberArray(cursor.getString(2));
                    sendBcc = Member.deserializeToMemberArray(cursor.getString(3));
                    if(sendFrom != null && sendFrom.length > 0)
                        members.add(sendFrom[0]);
                    if(sendTo != null)
                        members.addAll(Arrays.asList(sendTo));
                    if(sendCc != null)
                        members.addAll(Arrays.asList(sendCc));
                    if(sendBcc != null)
                        members.addAll(Arrays.asList(sendBcc));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        
        return members;
    }
    
    
    /**
     * The thread with this id, or null.
     */
    public MessageThread getThreadByThreadId(long threadId) {
        MessageThread thread = null;
        Cursor cursor = dbHelper.selectWhere("table_thread", DatabaseHelper.allThreadColumns,
                                            "_id = ? ", new String[]{ String.valueOf(threadId) } );
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                thread = getThreadFromCursor(cursor);
            }
            cursor.close();
        }
        
        return thread;
    }
    
    /**
     * Up to max threads of the group, highest _id first; max is also the list's initial capacity,
     * so it must not be negative.
     */
    public ArrayList<MessageThread> getThreadsByGroupId(long groupId, int max) {
        ArrayList<MessageThread> threads = new ArrayList<MessageThread>(max);
        Cursor cursor = dbHelper.selectWhereOrderByWithLimit("table_thread", DatabaseHelper.allThreadColumns,
                                            "group_id = ? ",
                                            new String[]{String.valueOf(groupId)}, "_id DESC", max);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                threads.add(getThreadFromCursor(cursor));
            }
            cursor.close();
        }
        
        return threads;
    }
    
    /* Count the threads of the specific group that match the folder's label criteria */
    public int getThreadCountByGroupId(String account, String folderLabel, long groupId) {
        // Counts the group's threads whose labels satisfy getLabelCriteria for the account's
        // provider and folderLabel.
        int count = 0;
        String whereClause = getLabelCriteria(AccountHelper.getAccountProvider(context, account), account, folderLabel);
        
        Cursor cursor = dbHelper.selectWhere("table_thread", new String[]{"count(*)"},
                "group_id = ?  AND " + whereClause,
                new String[]{ String.valueOf(groupId) } );
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }
    
    /* Find the latest thread from the specific group */
    public MessageThread getLatestThreadByGroupId(String account, String folderLabel, long groupId) {
        // Returns the group's newest thread by latest_message_time that satisfies the folder's
        // label criteria, or null. An empty criterion adds no filter; loadGroups relies on the
        // null result to drop groups with nothing in the folder.
        LogUtil.d("DataSource", "getLatestThreadByGroupId|g:"+groupId+"|f:"+folderLabel);
        MessageThread thread = null;
        String whereClause = getLabelCriteria(AccountHelper.getAccountProvider(context, account), account, folderLabel);
        LogUtil.d("DataSource", "getLatestThreadByGroupId - " + whereClause);
        if(!TextUtils.isEmpty(whereClause)) whereClause = " AND "+whereClause;
        
        Cursor cursor = dbHelper.selectWhereOrderByWithLimit("table_thread", DatabaseHelper.allThreadColumns,
                "group_id = ? "+ whereClause,
                new String[]{ String.valueOf(groupId) }, "latest_message_time DESC", 1);
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                thread = getThreadFromCursor(cursor);
            }
            cursor.close();
        }
        if(thread != null)
            DebugLogger.d("getLatestThreadByGroupId"+thread.getId()+"|"+thread.getGroupId()+"|"+thread.getSubject());
        else
            DebugLogger.d("getLatestThreadByGroupId no thread found in group "+groupId+" for "+folderLabel);
        return thread;
    }

    /**
     * Replaces labelList's content with the union of label strings over every thread of the group;
     * a thread with no labels JSON adds nothing.
     */
    public void loadGroupLabelsFromThreads(long groupId, HashSet<String> labelList) {

        Cursor cursor = dbHelper.selectWhere("table_thread", new String[]{"labels"},
                "group_id = ? ", new String[]{String.valueOf(groupId)});

        labelList.clear(); // clear the item first
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String labels = cursor.getString(0);
                String[] labelStrings = JsonUtil.parseFromJson(labels, String[].class);
                if (labelStrings != null) {
                    for (String labelString : labelStrings) {
                        labelList.add(labelString);
                    }
                }
            }
            cursor.close();
        }

    }

    /**
     * Every thread of the account, newest first.
     */
    public void loadThreads(String account, List<MessageThread> threadList) {

        Cursor cursor = dbHelper.selectWhereOrderBy("table_thread", DatabaseHelper.allThreadColumns,
                "account = ? ", new String[]{account}, "latest_message_time DESC");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                MessageThread thread = getThreadFromCursor(cursor);
                threadList.add(thread);
            }
            cursor.close();
        }

    }

    // group threads without limit
    public void loadThreads(String account, List<MessageThread> threadList, long groupId) {
        // Every thread of one group for the account, newest first.
        Cursor cursor = dbHelper.selectWhereOrderBy("table_thread", DatabaseHelper.allThreadColumns,
                "account = ? AND group_id = ? ",
                new String[]{account, String.valueOf(groupId)}, "latest_message_time DESC");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                MessageThread thread = getThreadFromCursor(cursor);
                threadList.add(thread);
            }
            cursor.close();
        }
    }

    /**
     * Same, with at most limit threads.
     */
    public void loadThreads(String account, List<MessageThread> threadList, long groupId, int limit) {
        Cursor cursor = dbHelper.selectWhereOrderByWithLimit("table_thread", DatabaseHelper.allThreadColumns,
                "account = ? AND group_id = ? ",
                new String[]{account, String.valueOf(groupId)}, "latest_message_time DESC", limit);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                MessageThread thread = getThreadFromCursor(cursor);
                threadList.add(thread);
            }
            cursor.close();
        }
    }

    /**
     * Loads the account's threads containing every label (contains true) or none of them (contains
     * false), within one group when groupId is non-negative, newest first; a negative limit means
     * no LIMIT. E.g. labels {"A", "B"}, contains false and group 7 give labels NOT LIKE ? AND
     * labels NOT LIKE ? AND account = ? AND group_id = ? with arguments %"A"%, %"B"%, account,
     * "7".
     */
    private void _loadThreadsWhereLabel(String account, List<MessageThread> threadList,
                                        long groupId, String[] labels, boolean contains, int limit) {
        boolean hasLimit = limit >= 0;

        String selectOp = contains ? "" : " NOT ";
        int argLength = labels.length + 1; //increase one for account
        if (groupId >= 0) {
            argLength++;
        }
        String[] labelConditions = new String[labels.length];
        String[] selectionArgs = new String[argLength];
        for (int i = 0; i < labels.length; i++) {
            labelConditions[i] = "labels" + selectOp + " LIKE ? ";
            // Each label is matched in its JSON-quoted form, so "Inbox" matches only a whole Inbox
            // element and not a longer label starting with it.
            selectionArgs[i] = "%" + JsonUtil.toJson(labels[i]) + "%";
        }
        // account follows the label arguments
        selectionArgs[labels.length] = account;
        String where = "";
        where += TextUtils.join(" AND ", labelConditions);
        where += " AND account = ? ";
        if (groupId >= 0) {
            where += " AND group_id = ? ";
            // The group id takes the last slot, which exists only because argLength was increased
            // for it.
            selectionArgs[selectionArgs.length - 1] = String.valueOf(groupId);
        }

        Cursor cursor = null;
        if (hasLimit) {
            cursor = dbHelper.selectWhereOrderByWithLimit("table_thread", DatabaseHelper.allThreadColumns,
                    where, selectionArgs, "latest_message_time DESC", limit);
        } else {
            cursor = dbHelper.selectWhereOrderBy("table_thread", DatabaseHelper.allThreadColumns,
                    where, selectionArgs, "latest_message_time DESC");

        }

        if (cursor != null) {
            while (cursor.moveToNext()) {
                MessageThread thread = getThreadFromCursor(cursor);
                threadList.add(thread);
            }
            cursor.close();
        }
    }

    public void loadThreadsWithLabelWithLimit(String account, List<MessageThread> threadList,
                                              long groupId, String[] withLabels, int limit) {
        _loadThreadsWhereLabel(account, threadList, groupId, withLabels, true, limit);
    }

    public void loadThreadsWithLabel(String account, List<MessageThread> threadList,
                                     long groupId, String[] withLabels) {
        _loadThreadsWhereLabel(account, threadList, groupId, withLabels, true, -1);
    }

    public void loadThreadsWithoutLabelWithLimit(String account, List<MessageThread> threadList,
                                                 long groupId, String[] withoutLabels, int limit) {
        _loadThreadsWhereLabel(account, threadList, groupId, withoutLabels, false, limit);
    }


    public void loadThreadsWithoutLabel(String account, List<MessageThread> threadList,
                                        long groupId, String[] withoutLabels) {
        _loadThreadsWhereLabel(account, threadList, groupId, withoutLabels, false, -1);
    }

    // add thread with group id and labels
    public long addThread(String account, long latest_message_id, long latest_message_uid,
                          Member latest_sender, String latest_subject,
                          String latest_message_preview, Date latest_message_time,
                          int latest_message_type, String vendor_specific_thread_id,
                          long groupId, String[] labels) {
        // Inserts a thread row through the helper and returns its id, or -1 when the insert
        // throws. The sender is stored as JSON for getThreadFromCursor to parse; cached counts are
        // not set here.
        ContentValues values = new ContentValues();
        values.put("latest_message_id", latest_message_id);
        values.put("latest_message_uid", latest_message_uid);
        values.put("latest_subject", latest_subject);
        values.put("latest_sender", JsonUtil.toJson(latest_sender));
        values.put("latest_message_preview", latest_message_preview);
        values.put("latest_message_type", latest_message_type);
        values.put("latest_message_time", latest_message_time.getTime());

        // add vendor specific thread id
        values.put("vendor_specific_thread_id", vendor_specific_thread_id);

        // add group id
        values.put("group_id", groupId);

        // add labels
        values.put("labels", JsonUtil.toJson(labels));

        // add account
        values.put("account", account);

        long threadId = -1;

        try {
            threadId = dbHelper.insert("table_thread", values);
        } catch (Exception e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
        }

        return threadId;

    }

    // update latest message, group id and labels
    public int updateThread(long thread_id, long latest_message_id, long latest_message_uid, Member latest_sender,
                            String latest_subject,
                            String latest_message_preview, Date latest_message_time,
                            int message_type, String vendor_specific_thread_id, long groupId, String[] labels) {
        // Rewrites a thread's latest-message data, vendor thread id, group and labels by id;
        // account and cached counts keep their values. Returns the number of rows updated.
        ContentValues values = new ContentValues();
        values.put("latest_message_id", latest_message_id);
        values.put("latest_message_uid", latest_message_uid);
        values.put("latest_subject", latest_subject);
        values.put("latest_sender", JsonUtil.toJson(latest_sender));
        values.put("latest_message_preview", latest_message_preview);
        values.put("latest_message_time", latest_message_time.getTime());
        values.put("latest_message_type", message_type);

        // update vendor specific thread id
        values.put("vendor_specific_thread_id", vendor_specific_thread_id);

        // update group id
        values.put("group_id", groupId);

        // update labels
        values.put("labels", JsonUtil.toJson(labels));

        return dbHelper.updateById("table_thread", thread_id, values);

    }

    /**
     * Changes only vendor_specific_thread_id, the column findThreadIdByMatcher and
     * updateThreadLabelByMatcher search.
     */
    public int updateThreadMatcher(long thread_id, String matcherThreadID) {
        ContentValues values = new ContentValues();
        values.put("vendor_specific_thread_id", matcherThreadID);

        return dbHelper.updateById("table_thread", thread_id, values);

    }

    /**
     * updateThreadLatestMessageByThreadId.
     *
     * @param account  account name of thread
     * @param threadId thread id of thread
     * @param message  new latest message
     * @param preview  new latest message preview
     * @return number of updated rows
     */
    public int updateThreadLatestMessageByThreadId(String account, long threadId, SolnerioMessage message, String preview) {
        // Writes the latest-message columns from the message through the provider; the account
        // condition means a mismatched account updates nothing and returns 0.
        ContentValues values = new ContentValues();
        values.put("latest_message_id", message.getId());
        values.put("latest_message_uid", message.getUid());
        values.put("latest_subject", message.getSubject());
        values.put("latest_sender", JsonUtil.toJson(message.getFrom()));
        values.put("latest_message_preview", preview);
        values.put("latest_message_time", message.getTime().getTime());
        values.put("latest_message_type", message.getType());

        String where = "account = ? AND _id = ? ";
        String[] selectionArgs = new String[]{account, String.valueOf(threadId)};

        return context.getContentResolver().update(EmailContentProvider.THREADS_CONTENT_URI, values, where, selectionArgs);
    }

    /**
     * updateThreadLabelByThreadId.
     *
     * @param account  account for thead
     * @param threadId thread id of thread to be updated
     * @param labels   label array
     * @return row of updated thread
     */
    public int updateThreadLabelByThreadId(String account, long threadId, String[] labels) {
        // Replaces the thread's whole labels JSON; returns 0 when account and id do not match a
        // row.
        ContentValues values = new ContentValues();
        values.put("labels", JsonUtil.toJson(labels));

        String where = "account = ? AND _id = ? ";
        String[] selectionArgs = new String[]{account, String.valueOf(threadId)};

        return context.getContentResolver().update(EmailContentProvider.THREADS_CONTENT_URI, values, where, selectionArgs);

    }

    /**
     * Thread ids are joined inline; returns the number of threads updated.
     */
    public int updateThreadLabelByThreadIds(String account, ArrayList<Long> threadIds, String[] labels) {
        ContentValues values = new ContentValues();
        values.put("labels", JsonUtil.toJson(labels));

        String where = "account = ? AND _id" +
                " IN (" + TextUtils.join(",", threadIds) + ") ";
        String[] selectionArgs = new String[]{account};

        return context.getContentResolver().update(EmailContentProvider.THREADS_CONTENT_URI, values, where, selectionArgs);

    }

    /**
     * Update thread label with thread matcher name
     *
     * @param account  account for thead
     * @param matcher  thread matcher
     * @param labels   label array
     * @return row of updated thread
     */
    public int updateThreadLabelByMatcher(String account, String matcher, String[] labels) {
        // Exact match on vendor_specific_thread_id, whereas findThreadIdByMatcher matches a
        // substring.
        ContentValues values = new ContentValues();
        values.put("labels", JsonUtil.toJson(labels));

        String where = "account = ? AND vendor_specific_thread_id = ? ";
        String[] selectionArgs = new String[]{account, matcher};

        return context.getContentResolver().update(EmailContentProvider.THREADS_CONTENT_URI, values, where, selectionArgs);

    }

    /**
     * First thread whose vendor_specific_thread_id contains matcher, or -1; an empty or null
     * matcher returns -1 without a query.
     */
    public long findThreadIdByMatcher(String account, String matcher) {

        long id = -1;

        if (!TextUtils.isEmpty(matcher)) {
            Cursor tc_cursor = dbHelper.selectWhere("table_thread",
                    new String[]{"_id"},
                    "account = ? AND vendor_specific_thread_id LIKE ? ",
                    new String[]{ account, "%" + matcher + "%"});

            if (tc_cursor != null) {
                if (tc_cursor.moveToFirst()) {
                    id = tc_cursor.getLong(0);
                }
                tc_cursor.close();
            }
        }
        return id;

    }

    /**
     * get group id of the thread
     * @param threadID thread id
     * @return group id of the thread
     */
    public long findGroupIdByThreadId(long threadID) {

        // -1 when no thread has this id.
        long groupID = -1;

        Cursor tc_cursor = dbHelper.selectWhere("table_thread",
                new String[]{"group_id"},
                "_id = ? ",
                new String[]{String.valueOf(threadID)});

        if (tc_cursor != null) {
            if (tc_cursor.moveToFirst()) {
                groupID = tc_cursor.getLong(0);
            }
            tc_cursor.close();
        }

        return groupID;

    }

    /**
     * The group's thread ids newest first, or null when the group has none; callers check both
     * null and length.
     */
    public long[] findThreadIdByGroupId(long groupId) {

        long id[] = null;

        Cursor cursor = dbHelper.selectWhereOrderBy("table_thread", new String[]{"_id"},
            "group_id = ? ", new String[]{String.valueOf(groupId)},
            "latest_message_time DESC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = new long[cursor.getCount()];
                int offset = 0;
                while (!cursor.isAfterLast()) {
                    id[offset] = cursor.getLong(0);
                    cursor.moveToNext();
                    offset++;
                }
            }
            cursor.close();
        }

        return id;

    }

    /**
     * Same for several groups, one group_id = ? clause per id OR-ed together, e.g. three groups
     * give three clauses and three arguments.
     */
    public long[] findThreadIdsByGroupIds(long groupIds[]) {
        long id[] = null;

        String where = "group_id = ? ";

        for (int i = 1; i < groupIds.length; i++) {
            where += "OR group_id = ? ";
        }


        String[] selectionArgs = new String[groupIds.length];

        for (int i = 0; i < groupIds.length; i++) {
            selectionArgs[i] = String.valueOf(groupIds[i]);
        }

        Cursor cursor = dbHelper.selectWhereOrderBy("table_thread", new String[]{"_id"},
                where, selectionArgs,
                "latest_message_time DESC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = new long[cursor.getCount()];
                int offset = 0;
                while (!cursor.isAfterLast()) {
                    id[offset] = cursor.getLong(0);
                    cursor.moveToNext();
                    offset++;
                }
            }
            cursor.close();
        }

        return id;
    }

    /**
     * Returns the group's thread ids, newest first, by the provider's mapped folder name: labels
     * containing it for inbox, social-promotion, sent and trash, not containing it for archive,
     * any labels for all mail, and the JSON-quoted name for other folders. null when none match.
     */
    public long[] findThreadIdByGroupIdAndFolder(long groupId, int vendorType, String folderName) {

        long id[] = null;

        String where = "";
        String[] selectionArgs = null;

        String queryLabel = MailFolderConst.getProviderDefaultFolderMapping(vendorType, folderName);

        if (folderName.equals(MailFolderConst.WEMAIL_INBOX)
                || folderName.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {

            where = "group_id = ? ";
            where += " AND labels LIKE ? ";

            selectionArgs = new String[]{String.valueOf(groupId), "%" + queryLabel + "%"};
        } else if (folderName.equals(MailFolderConst.WEMAIL_SENT)) {
            where = "group_id = ? ";
            where += " AND labels LIKE ? ";

            selectionArgs = new String[]{String.valueOf(groupId), "%" + queryLabel + "%"};
        } else if (folderName.equals(MailFolderConst.WEMAIL_TRASH)) {
            where = "group_id = ? ";
            where += " AND labels LIKE ? ";

            selectionArgs = new String[]{String.valueOf(groupId), "%" + queryLabel + "%"};
        } else if (folderName.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
            where = "group_id = ? ";
            where += " AND labels NOT LIKE ? ";
            selectionArgs = new String[]{String.valueOf(groupId), "%" + queryLabel + "%"};
        } else if (folderName.equals(MailFolderConst.WEMAIL_ALL_MAIL)) {
            where = "group_id = ? ";
            where += " AND labels LIKE ? ";

            // %%% matches any non-null labels value, so all mail returns every thread of the group
            // that has labels.
            selectionArgs = new String[]{String.valueOf(groupId), "%%%"};
        } else { // other tag
            where = "group_id = ? ";
            where += " AND labels LIKE ? ";

            selectionArgs = new String[]{String.valueOf(groupId), "%" + JsonUtil.toJson(queryLabel) + "%"};
        }


        Cursor cursor = dbHelper.selectWhereOrderBy("table_thread", new String[]{"_id"},
                where, selectionArgs,
                "latest_message_time DESC ");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = new long[cursor.getCount()];
                int offset = 0;
                while (!cursor.isAfterLast()) {
                    id[offset] = cursor.getLong(0);
                    cursor.moveToNext();
                    offset++;
                }
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Reads vendor_specific_thread_id as a long for each thread of the group, newest first; null
     * when there is none.
     */
    public long[] findGmailThreadIdByGroupId(long groupid) {
        long id[] = null;

        // query gmail thread id with group id
        Cursor cursor = dbHelper.selectWhereOrderBy("table_thread", new String[]{"vendor_specific_thread_id"},
                "group_id = ? ", new String[]{String.valueOf(groupid)},
                "latest_message_time DESC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = new long[cursor.getCount()];
                int offset = 0;
                while (!cursor.isAfterLast()) {
                    id[offset] = cursor.getLong(0);
                    cursor.moveToNext();
                    offset++;
                }
            }
            cursor.close();
        }

        return id;
    }

    /**
     * -1 when the thread is absent.
     */
    public long getGmailThreadIdByThreadId(long threadId) {
        long id = -1;

        Cursor cursor = dbHelper.selectWhere("table_thread", new String[]{"vendor_specific_thread_id"},
                "_id = ? ", new String[]{String.valueOf(threadId)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }

        return id;
    }

    // retrieve all uid in trash
    public Long[] getUidsInTrash() {

        // LIKE without % acts as equality that ignores ASCII letter case, so this returns uids of
        // messages in a folder named Trash in any case, across all accounts.
        Cursor cursor = dbHelper.selectWhere("table_message", new String[]{"mail_uid"}, "folder LIKE ? ",
                new String[]{"Trash"});

        ArrayList<Long> uids = new ArrayList<Long>();

        if (cursor != null) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                uids.add(cursor.getLong(0));
            }
            cursor.close();
        }

        return uids.toArray(new Long[uids.size()]);

    }




    /**
     * Every attachment of the account's stored messages, newest first.
     */
    public void loadAllAttachments(List<Attachment> attachmentList, String account) {
        _loadAttachmentsBase(attachmentList, "m.account = ?",
                new String[]{account}, true);
    }

    /**
     * Attachments with doc_type 2 and a size from 1 to sizeLimit bytes inclusive; readonly false
     * reads pending messages instead.
     */
    public void loadImageAttachments(List<Attachment> attachmentList, String account, long sizeLimit, boolean readonly) {

        _loadAttachmentsBase(attachmentList, " m.account = ? AND "
                        + " a.doc_type = ? AND "
                        + " a.size BETWEEN 1 AND ? ",
                new String[]{account, String.valueOf(2), String.valueOf(sizeLimit)}, readonly);

    }

    /**
     * Attachments of one message; readOnly false treats messageId as a pending message id.
     */
    public void loadAttachmentsByMessage(List<Attachment> attachmentList, String account, long messageId, boolean readOnly) {
        _loadAttachmentsBase(attachmentList, " m.account = ? AND "
                        + " m._id = ? ",
                new String[]{account, "" + messageId}, readOnly);
    }

    public void loadAttachmentsByContact(List<Attachment> attachmentList, String account, String contactAddress) {
        _loadAttachmentsBase(attachmentList, "m.account = ? AND "
                        + "send_from LIKE ? ",
                new String[]{account, "%" + contactAddress + "%"}, true);
    }

    // load all attachments of a thread
    public void loadAttachmentsByThreadMatcher(List<Attachment> attachmentList, String account, String threadMatcher) {
        _loadAttachmentsBase(attachmentList, "m.account = ? AND "
                        + "vendor_specific_thread_id = ? ",
                new String[]{account, threadMatcher}, true);
    }

    /**
     * Joins a message table with table_attachment and converts the rows with
     * getAttachmentsFromCursor. readonly true joins table_message on message_id; false joins
     * table_pending_message on message_id * -1, matching the negated ids stored for pending
     * attachments. selection is appended with AND and uses m. for message columns and a. for
     * attachment columns.
     */
    private void _loadAttachmentsBase(List<Attachment> attachmentList, String selection, String[] selectionArgs, boolean readonly) {
        String tableName = "table_message";
        String additionalWhereClause = "";
        if (!readonly) {
            // pending messages are referenced by negated message ids
            tableName = "table_pending_message";
            additionalWhereClause = " *(-1) ";
        }
        String query = "SELECT * FROM " + tableName + " as m , table_attachment" +
                " as a  WHERE m._id = (message_id" + additionalWhereClause + ")";

        if (!TextUtils.isEmpty(selection)) {
            query += " AND " + selection;
        }
        query += " ORDER BY time DESC";

        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, selectionArgs);

        if (cursor != null) {
            attachmentList.addAll(getAttachmentsFromCursor(cursor, false));
            cursor.close();
        }

    }

    /**
     * Removes all rows of the account from each listed table through the helper, without content
     * URIs.
     */
    public void deleteAccount(String account) {

        String where = "account = ?";
        String[] selectionArgs = {account};

        dbHelper.deleteWhere("table_attachment", where, selectionArgs);

        dbHelper.deleteWhere("table_folder", where, selectionArgs);// folder
        dbHelper.deleteWhere("table_group", where, selectionArgs);// group
        dbHelper.deleteWhere("table_thread", where, selectionArgs);// thread

        dbHelper.deleteWhere("table_pending_message", where, selectionArgs); // pending message
        dbHelper.deleteWhere("table_sync_record", where, selectionArgs); // sync record
        dbHelper.deleteWhere("table_task", where, selectionArgs); // task
        dbHelper.deleteWhere("table_message", where, selectionArgs);// message
        dbHelper.deleteWhere("table_folder", where, selectionArgs);// folder

    }

    // different type of task adder
    public long addLabelTask(String account, String label, long[] threadIds, boolean toAdd,
                             int priority) {
        // Each adder queues one table_task row identified by its action code and JSON arguments;
        // label tasks use action 0.
        return _addTask(account, 0, JsonUtil.toJson(new LabelTaskArgument(label,
                threadIds, toAdd)), priority);
    }

    /**
     * Pending variant in table_pending_task; transformPendingTaskToTask passes action 0 tasks
     * through unchanged.
     */
    public long addLabelPendingTask(String account, String label, long[] threadIds, boolean toAdd, int priority) {
        return _addPendingTask(account, 0, JsonUtil.toJson(new LabelTaskArgument(label, threadIds, toAdd)),
                priority);
    }

    public long addFlagTask(String account, long[] uids, String tag, String[] objects, boolean enable,
                            int priority) {
        return _addTask(account, 1, JsonUtil.toJson(new FlagTaskArgument(uids, null, tag,
                objects, enable)), priority);
    }

    /**
     * Flag pending tasks carry message ids in the second slot; transformPendingTaskToTask later
     * fills uids from them.
     */
    public long addFlagPendingTask(String account, long[] tbox_message_ids, String tag, String[] objects, boolean enable, int priority) {
        return _addPendingTask(account, 1, JsonUtil.toJson(new FlagTaskArgument(null, tbox_message_ids, tag, objects, enable)),
                priority);
    }

    public long addSyncFoldersTask(String account, ArrayList<String> folders, String trackField, int gapLimit, boolean subs, int priority) {
        return _addTask(account, 2, JsonUtil.toJson(new SyncFoldersTaskArgs(folders, trackField, gapLimit, subs)),
                priority);
    }

    public long addSendMailTask(String account, long tbox_message_id, int priority) {
        return _addTask(account, 3, JsonUtil.toJson(new SendMailTaskArgument(tbox_message_id)), priority);
    }

    public long addPeriodicSyncTask(String account, int priority) {
        return _addTask(account, 4, "", priority);
    }

    /**
     * Deletes the account's action 4 tasks at that priority and returns how many rows were
     * deleted, not a task id; -1 if the delete throws.
     */
    public long deletePeriodicSyncTask(String account, int priority) {
        DebugLogger.d("delete periodic sync task!!!");

        long taskId = -1;

        // Rows are matched by account, priority and the periodic sync task's action (4).
        String where = "account = ? AND priority= ? AND action = ?";
        String[] selectionArgs = {account, String.valueOf(priority), "4"};

        try {
            taskId = dbHelper.deleteWhere("table_task", where, selectionArgs);
        } catch (Exception e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
        }

        return taskId;
    }

    public long addCheckNewMailTask(String account, ArrayList<String> folders, String largestUid, int intervalSecond, int priority) {
        return _addTask(account, 5, JsonUtil.toJson(new CheckNewMailTaskArgument(folders, largestUid, intervalSecond)), priority);
    }


    // load old mail
    public long addLoadOldMailTask(String account, ArrayList<String> folders, int intervalSecond, int gapLimit, int priority) {
        return _addTask(account, 11, JsonUtil.toJson(new LoadOldMailTaskArgument(folders, intervalSecond, gapLimit)), priority);
    }

    public long addLoadMailByLabelTask(String account, String label, boolean enableLabel, int intervalSecond, int gapLimit, int priority) {
        return _addTask(account, 7, JsonUtil.toJson(new LoadMailByLabelTaskArgument(label, enableLabel, intervalSecond, gapLimit)), priority);
    }

    public long addLoadMailByContactTask(String account, ArrayList<String> folders, String contact, int intervalSecond, int gapLimit, int priority) {
        return _addTask(account, 6, JsonUtil.toJson(new LoadMailByContactTaskArgument(folders, contact, intervalSecond, gapLimit)), priority);
    }

    public long addFetchMailContentTask(String account, ArrayList<Long> tboxMessageIds, int priority) {
        return _addTask(account, 12, JsonUtil.toJson(new FetchMailContentTaskArgument(tboxMessageIds)), priority);
    }

    public long addInitializedFlaggedFlagTask(String account, String folderName, long threadId, ArrayList<Long> messageIds, int priority) {
        return _addTask(account, 14, JsonUtil.toJson(new InitializedFlaggedFlagTaskArgument(folderName,threadId,messageIds)), priority);
    }

	/**
	 * Move tasks carry uids; the pending form below carries message ids that
	 * transformPendingTaskToTask resolves against fromFolder.
	 */
	public long addMoveMailTask(String account, long[] uids, String fromFolder, String toFolder, int mode, int priority) {
		return _addTask(account, 8, JsonUtil.toJson(new MoveMailTaskArgument(uids, null, fromFolder, toFolder, mode)), priority);
	}

	public long addMoveMailPendingTask(String account, long[] msgIds, String fromFolder, String toFolder, int mode, int priority) {
		return _addPendingTask(account, 8, JsonUtil.toJson(new MoveMailTaskArgument(null, msgIds, fromFolder, toFolder, mode)), priority);
	}

	public long addDeleteMailTask(String account, long[] uids, String folder, int priority) {
		return _addTask(account, 10, JsonUtil.toJson(new DeleteMailTaskArgument(uids, folder, 0)), priority);
	}

	public long addListFoldersTask(String account, int priority) {
		return _addTask(account, 9, "", priority);
	}

	/**
	 * Start and stop idle share action 13 and priority 2 and differ only in the IdleTaskArgument
	 * value.
	 */
	public long addStartIdleTask(String account) {
		return _addTask(account, 13, JsonUtil.toJson(new IdleTaskArgument(0)), 2);
	}

	public long addStopIdleTask(String account) {
		return _addTask(account, 13, JsonUtil.toJson(new IdleTaskArgument(1)), 2);
	}

	/**
	 * Inserts a table_task row with the current time as insert_time, which getNextTask uses to
	 * order tasks of equal priority. Returns the row id, or 0 when the insert throws.
	 */
	private long _addTask(String account, int action, String arguments, int priority) {
		LogUtil.e("DataSource", "addTask a:" + account + "|ta:" + action + "|targs:" + arguments + "|p:" + priority);
		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("action", action);
		values.put("insert_time", new Date().getTime());
		values.put("arguments", arguments);
		values.put("priority", priority);
		long taskId = 0;
		try {
			taskId = dbHelper.insert("table_task", values);
		} catch (Exception e) {
			CrashReport.logHandledException(e);
			LogUtil.printStackTrace(e);
		}
		return taskId;
	}

	/**
	 * Same row shape in table_pending_task; returns -1 when the insert throws.
	 */
	private long _addPendingTask(String account, int action, String arguments, int priority) {
		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("action", action);
		values.put("insert_time", new Date().getTime());
		values.put("arguments", arguments);
		values.put("priority", priority);
		long taskId = -1;
		try {
			taskId = dbHelper.insert("table_pending_task", values);
			DebugLogger.e("_addPendingTask " + taskId + "|a:" + account + "|ta:" + action + "|ta:" + arguments + "|p:" + priority);
		} catch (Exception e) {
			LogUtil.printStackTrace(e);
		}
		return taskId;
	}

	/**
	 * Finds a queued task whose arguments equal this string exactly, so the JSON must be produced
	 * the same way; -1 when none.
	 */
	public int getMatchingTaskId(String account, int action, String arguments) {
		Cursor cursor = dbHelper.selectWhere("table_task", new String[]{"_id"},
				"account = ? AND action = ? AND arguments = ? ", new String[]{account, String.valueOf(action), arguments});
		int taskId = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) taskId = cursor.getInt(0);
			cursor.close();
		}
		return taskId;
	}

	/**
	 * Detects a queued task by substring matches on its JSON, e.g. label Work and code 3 give
	 * %"label":"Work"% and %"requestCode":3%. The action is not checked.
	 */
	public boolean isLoadMailByLabelTaskInQueue(String account, String label, int requestCode) {
		boolean taskExist = false;
		Cursor cursor = dbHelper.selectWhere("table_task", new String[]{"_id"},
				"account = ? AND arguments LIKE ? AND arguments LIKE ? ", new String[]{account, "%\"label\":" + JsonUtil.toJson(label) + "%",
				"%\"requestCode\":" + JsonUtil.toJson(requestCode) + "%"});
		if (cursor != null) {
			taskExist = true;
			if (!cursor.moveToFirst()) taskExist = false;
			cursor.close();
		}
		return taskExist;
	}

	/**
	 * Positions 0 to 5 are passed to the Task constructor in order, so allTaskColumns and
	 * allPendingTaskColumns must list their columns in that constructor's order.
	 */
	public Task getTaskFromCursor(Cursor cursor) {
		return new Task(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getLong(3), cursor.getString(4), cursor.getInt(5));
	}

	/**
	 * Returns the next task without removing it: lowest priority value first, then oldest
	 * insert_time, e.g. priorities 2 and 1 give the priority 1 task. null when the queue is empty.
	 */
	public Task getNextTask(String account) {
		Cursor cursor = dbHelper.selectWhereOrderByWithLimit("table_task", DatabaseHelper.allTaskColumns,
				"account = ? ", new String[] { account }, "priority ASC, insert_time ASC", 1);

		Task task = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				task = getTaskFromCursor(cursor);
			}
			cursor.close();
		}

		return task;
	}

	/**
	 * All the account's tasks in the order getNextTask uses.
	 */
	public List<Task> getAllTask(String account) {
		Cursor cursor = dbHelper.selectWhereOrderBy("table_task", DatabaseHelper.allTaskColumns,
				"account = ? ", new String[] { account }, "priority ASC, insert_time ASC");
		List<Task> tasks = new ArrayList<Task>();
		if (cursor != null) {
			while (cursor.moveToNext())
				tasks.add(getTaskFromCursor(cursor));
			cursor.close();
		}
		return tasks;
	}

	// excludes a certain task action
	public int getTaskCountExcept(String account, int exemptTaskAction) {
		// Counts the account's tasks whose action differs from exemptTaskAction.
		int count = 0;
		Cursor cursor = dbHelper.selectWhere("table_task", new String[] { "COUNT(*) " },
				"account = ? AND action != ? ", new String[] { account, String.valueOf(exemptTaskAction) });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	public void deleteTask(long id) {
		dbHelper.deleteById("table_task", id);
	}

	/**
	 * Removes every task of one action for the account and returns the count.
	 */
	public int deleteAllTask(String account, int action) {
		return dbHelper.deleteWhere("table_task", "account = ? AND action = ? ",
				new String[] { account, String.valueOf(action) });
	}

	public int getPendingTaskCountExcept(String account, int exemptTaskAction) {
		int count = 0;
		Cursor cursor = dbHelper.selectWhere("table_pending_task", new String[] { "COUNT(*) " },
				"account = ? AND action != ? ", new String[] { account, String.valueOf(exemptTaskAction) });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	/**
	 * Reads the oldest pending task by insert_time without deleting it; deletePendingTask removes
	 * it once handled.
	 */
	public Task dequeuePendingTask(String account) {
		Cursor cursor = dbHelper.selectWhereOrderByWithLimit("table_pending_task", DatabaseHelper.allPendingTaskColumns,
				"account = ? ", new String[] { account }, "insert_time ASC", 1);

		Task task = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				task = getTaskFromCursor(cursor);
			}
			cursor.close();
		}
		return task;
	}

	public void deletePendingTask(long id) {
		dbHelper.deleteById("table_pending_task", id);
	}

	/**
	 * Converts a pending task and queues it as a normal task with the same action, arguments and
	 * priority; throws when a move task's ids cannot all be resolved. Only actions 0, 1 and 8 are
	 * converted; for any other action transformPendingTaskToTask returns null.
	 */
	public long movePendingTaskToTask(String account, Task task) throws TransformPendingTaskFailException {
		Task _task = transformPendingTaskToTask(account, task);
		return _addTask(account, _task.action, _task.arguments, _task.priority);
	}

	private Task transformPendingTaskToTask(String account, Task task) throws TransformPendingTaskFailException {
		// The task passed in is changed in place for actions 1 and 8.
		switch (task.action) {
		case 0:
			break;

		case 8:
			MoveMailTaskArgument arguments = JsonUtil.parseFromJson(task.arguments, MoveMailTaskArgument.class);
			// Message ids are resolved to uids within fromFolder; any unresolved id makes
			// getUidsByMsgIds return null, which stops the transfer.
			arguments.uids = getUidsByMsgIds(account, arguments.fromFolder, arguments.msgIds);

			if (arguments.uids == null) throw new TransformPendingTaskFailException();

			task.arguments = JsonUtil.toJson(arguments);
			break;

		case 1:
			FlagTaskArgument fArguments = JsonUtil.parseFromJson(task.arguments, FlagTaskArgument.class);
			// The flag case stores whatever getUidsByMsgIds returns, null included, without
			// throwing.
			fArguments.uids = getUidsByMsgIds(account, fArguments.folder, fArguments.msgIds);
			task.arguments = JsonUtil.toJson(fArguments);
			break;

		default:
			task = null;
			break;
		}
		return task;
	}

	/**
	 * True when any folder row of the account has attribute text containing \AllMail.
	 */
	public boolean isAllMailExist(String account) {
		boolean isUpdateValid = true;
		String[] whereArgs = { account, "%\\AllMail%" };
		Cursor cursor = dbHelper.selectWhere("table_folder", null, "account = ? AND folder_attribute like ?", whereArgs);
		if (cursor != null && cursor.getCount() > 0) {
			isUpdateValid = true;
			cursor.close();
		} else {
			isUpdateValid = false;
			if (cursor != null) cursor.close();
		}
		return isUpdateValid;
	}

	/**
	 * Names of the account's folders as stored in table_folder.
	 */
	public ArrayList<String> getFolderList(String account) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor cursor = dbHelper.selectWhere("table_folder", new String[] { "folder" }, "account = ?", new String[] { account });
		if (cursor.getCount() > 0) {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
		}
		if (cursor != null) cursor.close();
		return list;
	}

	/**
	 * Appends each account's non-system folders to its entry in list. list must already hold an
	 * ArrayList for every account whose folders come back, since the code appends to
	 * list.get(account). E.g. two accounts give account = ? OR account = ? with two arguments.
	 */
	public HashMap<String, ArrayList<String>> getFolderList(ArrayList<Account> accountList, HashMap<String, ArrayList<String>> list) {
		String where = "account = ? ";
		String[] whereArgs = new String[accountList.size()];

		int i = 0;
		for (Account account : accountList) {
			whereArgs[i] = account.getEmail();

			if (i != 0) {
				where += "OR account = ? ";
			}
			i++;
		}

		Cursor cursor = dbHelper.selectWhere("table_folder", new String[] { "account", "folder" },
				where, whereArgs);
		if (cursor.getCount() > 0) {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {

				String account = cursor.getString(cursor.getColumnIndex("account"));
				String folder = cursor.getString(cursor.getColumnIndex("folder"));

				int provider = AccountHelper.getAccountProvider(context, account);

				ArrayList<String> folderList = list.get(account);

				if (!MailFolderConst.isSystemFolder(provider, folder)) {
					folderList.add(folder);
					DebugLogger.d("movefolder = Account:" + account + " | folder:" + folder);
				}

			}
		}
		if (cursor != null) cursor.close();
		return list;
	}

	/**
	 * Rebuilds MailFolder objects from table_folder; attributes are parsed by TextUtil.fromString
	 * from the Arrays.toString text that updateMailFolderList stores.
	 */
	public ArrayList<MailFolder> getMailFolderList(String account) {
		ArrayList<MailFolder> list = new ArrayList<MailFolder>();
		Cursor cursor = dbHelper.selectWhere("table_folder", null, "account = ?", new String[] { account });
		if (cursor.getCount() > 0) {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				String folderName = cursor.getString(cursor.getColumnIndex("folder"));
				long folderUidValidity = cursor.getLong(cursor.getColumnIndex("folder_uidvalidity"));
				String[] folderAttributes = TextUtil.fromString(cursor.getString(cursor.getColumnIndex("folder_attribute")));
				MailFolder mailFolder = new MailFolder(folderName, account, folderAttributes, folderUidValidity);
				list.add(mailFolder);
			}
		}
		if (cursor != null) cursor.close();
		return list;
	}

	/**
	 * Syncs table_folder with the server's folder list in one transaction: stored folders with
	 * uidvalidity 0 or absent from mailFolders are deleted, and listed folders not stored yet are
	 * inserted. Membership uses List.contains and so MailFolder.equals. Any exception ends the
	 * transaction without success.
	 */
	public void updateMailFolderList(String account, ArrayList<MailFolder> mailFolders) {
		ArrayList<MailFolder> list = getMailFolderList(account);
		dbHelper.getWritableDatabase().beginTransactionNonExclusive();
		try {
			// delete folders from db that don't exist in current mailFolders
			// list
			for (Iterator iterator = list.listIterator(); iterator.hasNext();) {

				final MailFolder mailFolder = (MailFolder) iterator.next();
				final long mailFolderUidValidity = mailFolder.getUidValidity();

				if (mailFolderUidValidity == 0l) {
					dbHelper.deleteWhere("table_folder", "account = ? AND folder = ?", new String[] { account, mailFolder.getName() });
					// Removing the entry keeps list equal to what remains stored, so the insert
					// pass re-adds a uidvalidity 0 folder that is still in mailFolders.
					iterator.remove();

				} else if (!mailFolders.contains(mailFolder)) {

					// Deleting by uidvalidity removes every stored row of the account with that
					// uidvalidity.
					dbHelper.deleteWhere("table_folder", "account = ? AND folder_uidvalidity = ?",
							new String[] { account, String.valueOf(mailFolderUidValidity) });
					iterator.remove();
				}
			}

			// add folders to db that don't exist yet
			for (MailFolder mailFolder : mailFolders) {
				if (!list.contains(mailFolder)) {
					ContentValues values = new ContentValues();
					values.put("account", account);
					values.put("folder", mailFolder.getName());
					values.put("folder_attribute", Arrays.toString(mailFolder.getAttributes()));
					values.put("folder_uidvalidity", mailFolder.getUidValidity());
					dbHelper.insert("table_folder", values);
				}
			}

			dbHelper.getWritableDatabase().setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			dbHelper.getWritableDatabase().endTransaction();
		}

	}

	/**
	 * Inserts a bare folder row with no attributes; returns its id or -1.
	 */
	@Deprecated
	public long addFolder(String account, String folder, long uidvalidity) {
		LogUtil.d("DataSource", "addFolder a:" + account + "|f:" + folder + "|v:" + uidvalidity);
		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("folder", folder);
		values.put("folder_uidvalidity", uidvalidity);
		long id = -1;
		try {
			id = dbHelper.insert("table_folder", values);
		} catch (Exception e) {
			CrashReport.logHandledException(e);
			LogUtil.printStackTrace(e);
		}
		return id;
	}

	/**
	 * -1 when the folder is not stored.
	 */
	public long getFolderUIDValidity(String account, String folder) {
		LogUtil.d("DataSource", "getFolderUIDValidity a:" + account + "|f:" + folder);
		Cursor cursor = dbHelper.selectWhere("table_folder", new String[]{"folder_uidvalidity"},
				"account = ? AND folder = ? ",
				new String[]{account, folder});
		long uidValidity = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) uidValidity = cursor.getLong(0);
			cursor.close();
		}
		return uidValidity;
	}

	/**
	 * Removes a folder and everything under it: the folder row with matching uidvalidity, its sync
	 * records, and each of its messages, sending a deleted-mail intent per message. Affected
	 * threads are then rebuilt by GroupingHelper, and afterwards the groups those threads belonged
	 * to.
	 */
	public void deleteFolder(String account, String folder, long uidvalidity) {
		DebugLogger.d("deleteFolder a:" + account + "|f:" + folder + "|v:" + uidvalidity);
		dbHelper.deleteWhere("table_folder", "account = ? AND folder = ? AND folder_uidvalidity = ?",
				new String[]{account, folder, String.valueOf(uidvalidity)});
		dbHelper.deleteWhere("table_sync_record", "account = ? AND folder = ?", new String[]{account, folder});
		// delete messages associated with that folder
		HashSet<Long> affectedThreads = new HashSet<Long>();
		HashSet<Long> affectedGroups = new HashSet<Long>();
		affectedThreads.clear();
		affectedGroups.clear();
		ArrayList<SolnerioMessage> messages = new ArrayList<SolnerioMessage>();
		loadMessagesByFolder(account, folder, messages);
		for (SolnerioMessage message : messages) {
			DebugLogger.d("u:" + message.getUid() + "|deleteMsg");
			// get original groupId before deleting the message
			long groupId = findGroupIdByThreadId(message.getThreadId());
			deleteMessage(account, message);
			new ResultIntentHelper(context).sendMailDeletedIntent(groupId, message.getThreadId(), message.getId());
			affectedThreads.add(message.getThreadId());
		}
		// update groups
		long threadId;
		for (Iterator iterator = affectedThreads.iterator(); iterator.hasNext();) {
			threadId = (long) iterator.next();
			DebugLogger.d("t:" + threadId + " updating affected thread");
			// groups in db is not modified yet, before executing this
			// statement
			affectedGroups.add(findGroupIdByThreadId(threadId));
			GroupingHelper.updateThread(this, account, threadId);
		}

		// groups in db is now modified

		long groupId;
		for (Iterator iterator = affectedGroups.iterator(); iterator.hasNext();) {
			groupId = (long) iterator.next();
			DebugLogger.d("g:" + groupId + " updating affected group");
			GroupingHelper.updateGroup(this, account, groupId);
		}
	}

	/**
	 * Removes a label's folder row and the sync record whose request code GroupCardUtil derives
	 * from email, provider and label; messages stay in place.
	 */
	public void deleteLabel(com.solnerio.model.Account account, String label, long uidvalidity) {
		String email = account.getEmail();
		DebugLogger.d("deleteLabel a:" + email + "|f:" + label + "|v:" + uidvalidity);
		int provider = account.getProvider();
		int folderDeleted = dbHelper.deleteWhere("table_folder", "account = ? AND folder = ? AND folder_uidvalidity = ?",
				new String[]{email, label, String.valueOf(uidvalidity)});

		int labelDeleted = dbHelper.deleteWhere("table_sync_record", "account = ? AND request_code = ?",
				new String[]{email, String.valueOf(GroupCardUtil.getRequestCode(email, provider, label))});

		DebugLogger.e("deleteLabel " + "labelDeleted amount :" + labelDeleted + "|folderDeleted amount:" + folderDeleted + "|v:" + uidvalidity + "|f:" + label);
	}

	/**
	 * Returns {groups, messages, percent saved, savedTies, savedTime} for the account with the
	 * highest percent saved. E.g. 25 groups and 100 messages: 1 - 25/100 = 0.75, rounded to two
	 * places and times 100 gives 75; savedTies = (100 - 25) / 4 = 18; savedTime = (int)(18 / 12 +
	 * 0.5) = 2. Accounts with messages but no groups are skipped.
	 */
	public int[] getStats() {
		int[] stats = { 0, 0, 0, 0, 0 }; // in the order of groupCount,
											// messageCount, percentage
											// saved,savedTies,savedTime
		HashMap<String, Integer> groupStats = new HashMap<String, Integer>();
		Cursor groupCursor = dbHelper.selectWhereGroupBy("table_group", new String[] { "account", "count(*)" },
				null, null, "account");
		if (groupCursor != null) {
			while (groupCursor.moveToNext()) {
				groupStats.put(groupCursor.getString(0), groupCursor.getInt(1));
			}
			groupCursor.close();
		}

		Cursor messageCursor = dbHelper.selectWhereGroupBy("table_message", new String[] { "account", "count(*)" },
				null, null, "account");
		if (messageCursor != null) {
			while (messageCursor.moveToNext()) {
				String account = messageCursor.getString(0);
				int numMessages = messageCursor.getInt(1);
				Integer numGroups = groupStats.get(account);

				if (numGroups != null) {
					int percentSaved = Math.round(new BigDecimal(1 - (float) numGroups / numMessages).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() * 100);
					DebugLogger.d("a:" + account + "|%saved:" + percentSaved + "|" + numMessages + "|" + numGroups);
					// The first account with data fills the array; later accounts replace it only
					// with a strictly higher percentage, so ties keep the earlier account.
					if ((stats[0] == 0 && stats[1] == 0) || stats[2] < percentSaved) {
						int savedTies = (numMessages - numGroups) / 4;
						stats[0] = numGroups;
						stats[1] = numMessages;
						stats[2] = percentSaved;
						stats[3] = savedTies;
						stats[4] = (int) ((float) savedTies / 12 + 0.5f);
					}
				}
			}
			messageCursor.close();
		}
		return stats;
	}

	/**
	 * Posts obj on EventDispatcher.
	 */
	private void postEvent(Object obj) {
		EventDispatcher.post(obj);
	}

	/**
	 * Posts a new ConfigKeys object through ChannelLogger; each group-change notification in this
	 * class ends with this call.
	 */
	private void notifyGroups() {
		ChannelLogger.post(new ConfigKeys());
	}

	/**
	 * Collects one preview per notified message and the distinct thread ids in first-seen order.
	 * previews stays null until onCursorClosed runs, and both lists stay null if onQuery never
	 * ran.
	 */
	private class PreviewCallback implements CursorCallback {
		CharSequence[] previews;
		ArrayList<CharSequence> previewsList;
		ArrayList<Long> threadIdList;

		@Override
		public void onQuery() {
			previewsList = new ArrayList<CharSequence>();
			threadIdList = new ArrayList<Long>();
		}

		@Override
		public void onCursorIterating(Cursor cursor) {
			Member[] from = Member.deserializeToMemberArray(cursor.getString(cursor.getColumnIndex("send_from")));
			String subject = cursor.getString(cursor.getColumnIndex("subject"));
			// Each preview combines subject and senders as NotificationHelper builds it.
			SpannableStringBuilder excerpt = NotificationHelper.getSingleMessagePreview(context, subject, from);
			previewsList.add(excerpt);

			long threadid = cursor.getLong(cursor.getColumnIndex("thread_id"));
			if (!threadIdList.contains(threadid)) {
				threadIdList.add(threadid);
			}
		}

		@Override
		public void onCursorClosed() {
			// Copies the collected list into the array that getPreviews returns.
			previews = new CharSequence[previewsList.size()];
			for (int i = 0; i < previewsList.size(); i++) {
				previews[i] = previewsList.get(i);
			}
		}

		public CharSequence[] getPreviews() {
			return previews;
		}

		public ArrayList<Long> getThreadIdList() {
			return threadIdList;
		}
	}
}

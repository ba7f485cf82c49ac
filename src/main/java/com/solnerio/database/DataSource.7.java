package com.solnerio.database;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.solnerio.CrashReport;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.contentprovider.EmailContentProvider;
import com.solnerio.mail.task.CheckNewMailTaskArgument;
import com.solnerio.mail.task.FetchMailContentTaskArgument;
import com.solnerio.mail.task.FlagTaskArgument;
import com.solnerio.mail.task.InitializedFlaggedFlagTaskArgument;
import com.solnerio.mail.task.LabelTaskArgument;
import com.solnerio.mail.task.LoadMailByContactTaskArgument;
import com.solnerio.mail.task.LoadMailByLabelTaskArgument;
import com.solnerio.mail.task.LoadOldMailTaskArgument;
import com.solnerio.mail.task.SendMailTaskArgument;
import com.solnerio.mail.task.SyncFoldersTaskArgs;
import com.solnerio.model.Attachment;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.LogUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class DataSource {

    Context context;
    DatabaseHelper dbHelper;

    public void loadGroupLabelsFromThreads(long groupId, HashSet<String> labelList) {

        Cursor cursor = dbHelper.selectWhere("table_thread", new String[]{"labels"},
                "group_id = ? ", new String[]{String.valueOf(groupId)});

        // The set is cleared first, so afterwards it holds exactly the union of labels across the
        // group's threads. Rows whose labels do not parse are skipped.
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
     * Rows are appended to threadList without clearing it, newest thread first.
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

    private void _loadThreadsWhereLabel(String account, List<MessageThread> threadList,
                                        long groupId, String[] labels, boolean contains, int limit) {
        // A negative limit means no limit. The wrappers without a limit pass -1, so any value of 0
        // or more takes the LIMIT query.
        boolean hasLimit = limit >= 0;

        String selectOp = contains ? "" : " NOT ";
        // There is one argument per label, then one for the account, then one more only when a
        // group id of 0 or more is given. For example, 2 labels with group 5 make 4 arguments.
        int argLength = labels.length + 1; //increase one for account
        if (groupId >= 0) {
            argLength++;
        }
        String[] labelConditions = new String[labels.length];
        String[] selectionArgs = new String[argLength];
        for (int i = 0; i < labels.length; i++) {
            // The conditions are joined with AND. With contains true, a thread must carry every
            // label. With contains false, a thread carrying any one of the labels is left out.
            labelConditions[i] = "labels" + selectOp + " LIKE ? ";
            // The pattern wraps the label's JSON form, because the labels column holds a JSON
            // array. It matches as a substring of that stored text, not against parsed elements.
            selectionArgs[i] = "%" + JsonUtil.toJson(labels[i]) + "%";
        }
        // account follows the label arguments
        selectionArgs[labels.length] = account;
        String where = "";
        where += TextUtils.join(" AND ", labelConditions);
        where += " AND account = ? ";
        if (groupId >= 0) {
            where += " AND group_id = ? ";
            // The group id goes in the last slot so its placeholder comes after the account's, in
            // the same order as the clauses.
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
        ContentValues values = new ContentValues();
        values.put("latest_message_id", latest_message_id);
        values.put("latest_message_uid", latest_message_uid);
        values.put("latest_subject", latest_subject);
        values.put("latest_sender", JsonUtil.toJson(latest_sender));
        values.put("latest_message_preview", latest_message_preview);
        values.put("latest_message_type", latest_message_type);
        // The time is stored as epoch milliseconds. A null Date throws here, before any insert is
        // tried.
        values.put("latest_message_time", latest_message_time.getTime());

        // add vendor specific thread id
        values.put("vendor_specific_thread_id", vendor_specific_thread_id);

        // add group id
        values.put("group_id", groupId);

        // add labels
        values.put("labels", JsonUtil.toJson(labels));

        // add account
        values.put("account", account);

        // The method stays at -1 when the insert throws, so callers see the same value they use
        // for "not found".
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

        // This update goes through the content provider rather than dbHelper. It only changes the
        // row when both the account and the id match.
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
        ContentValues values = new ContentValues();
        values.put("labels", JsonUtil.toJson(labels));

        String where = "account = ? AND _id = ? ";
        String[] selectionArgs = new String[]{account, String.valueOf(threadId)};

        return context.getContentResolver().update(EmailContentProvider.THREADS_CONTENT_URI, values, where, selectionArgs);

    }

    public int updateThreadLabelByThreadIds(String account, ArrayList<Long> threadIds, String[] labels) {
        ContentValues values = new ContentValues();
        values.put("labels", JsonUtil.toJson(labels));

        // The ids are Longs, so they are joined straight into the IN list instead of being bound.
        // For example, [3, 7] gives "_id IN (3,7)", and only the account is bound.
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
        ContentValues values = new ContentValues();
        values.put("labels", JsonUtil.toJson(labels));

        String where = "account = ? AND vendor_specific_thread_id = ? ";
        String[] selectionArgs = new String[]{account, matcher};

        return context.getContentResolver().update(EmailContentProvider.THREADS_CONTENT_URI, values, where, selectionArgs);

    }

    public long findThreadIdByMatcher(String account, String matcher) {

        long id = -1;

        // An empty or null matcher returns -1 without querying. Otherwise the match is a substring
        // match, and only the first row found is used.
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

        // Returns -1 when no thread has this id.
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

    public long[] findThreadIdByGroupId(long groupId) {

        // Returns null, not an empty array, when no thread matches. Callers must check for null.
        long id[] = null;

        Cursor cursor = dbHelper.selectWhereOrderBy("table_thread", new String[]{"_id"},
            "group_id = ? ", new String[]{String.valueOf(groupId)},
            "latest_message_time DESC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The array is sized from getCount before walking the rows, so offset never passes
                // its end.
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

    public long[] findThreadIdsByGroupIds(long groupIds[]) {
        long id[] = null;

        String where = "group_id = ? ";

        // Each extra group id adds one more OR clause, so there is always one placeholder per
        // element of groupIds. For example, 3 ids give "group_id = ? OR group_id = ? OR group_id =
        // ? ".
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

    public long[] findThreadIdByGroupIdAndFolder(long groupId, int vendorType, String folderName) {

        long id[] = null;

        String where = "";
        String[] selectionArgs = null;

        // The folder name is mapped to the label the vendor uses. The built-in folders below match
        // that label as raw text, while other tags match its JSON form.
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

            // "%%%" matches any non-null labels text, so All Mail returns every thread of the
            // group whose labels are set.
            selectionArgs = new String[]{String.valueOf(groupId), "%%%"};
        } else { // other tag
            where = "group_id = ? ";
            where += " AND labels LIKE ? ";

            // A custom tag is matched through its JSON form, the same way the stored labels array
            // encodes it.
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
                    // The vendor thread id column is read as a long, so its stored text must be
                    // numeric to give a meaningful value.
                    id[offset] = cursor.getLong(0);
                    cursor.moveToNext();
                    offset++;
                }
            }
            cursor.close();
        }

        return id;
    }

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

        // LIKE with no wildcards acts as an equality test that, in SQLite, ignores ASCII case.
        // Both "Trash" and "trash" match.
        Cursor cursor = dbHelper.selectWhere("table_message", new String[]{"mail_uid"}, "folder LIKE ? ",
                new String[]{"Trash"});

        ArrayList<Long> uids = new ArrayList<Long>();

        if (cursor != null) {
            // The cursor is reset to before the first row so the moveToNext loop visits every row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                uids.add(cursor.getLong(0));
            }
            cursor.close();
        }

        return uids.toArray(new Long[uids.size()]);

    }




    public void loadAllAttachments(List<Attachment> attachmentList, String account) {
        _loadAttachmentsBase(attachmentList, "m.account = ?",
                new String[]{account}, true);
    }

    public void loadImageAttachments(List<Attachment> attachmentList, String account, long sizeLimit, boolean readonly) {

        // size BETWEEN 1 AND the limit leaves out zero-size attachments as well as those above the
        // limit.
        _loadAttachmentsBase(attachmentList, " m.account = ? AND "
                        + " a.doc_type = ? AND "
                        + " a.size BETWEEN 1 AND ? ",
                new String[]{account, String.valueOf(2), String.valueOf(sizeLimit)}, readonly);

    }

    /**
     * When readOnly is false, messageId is compared with pending message ids, which are the
     * positive form of the negated reference.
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

    private void _loadAttachmentsBase(List<Attachment> attachmentList, String selection, String[] selectionArgs, boolean readonly) {
        String tableName = "table_message";
        String additionalWhereClause = "";
        if (!readonly) {
            // pending messages are referenced by negated message ids
            tableName = "table_pending_message";
            // Multiplying message_id by -1 turns a negated reference back into the pending row's
            // id. For example, an attachment with message_id -5 joins pending message _id 5.
            additionalWhereClause = " *(-1) ";
        }
        // This is an implicit inner join, so messages without attachments produce no rows. A
        // message with three attachments produces three rows.
        String query = "SELECT * FROM " + tableName + " as m , table_attachment" +
                " as a  WHERE m._id = (message_id" + additionalWhereClause + ")";

        if (!TextUtils.isEmpty(selection)) {
            query += " AND " + selection;
        }
        // Newest messages come first. The time column comes from the message table in the join.
        query += " ORDER BY time DESC";

        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, selectionArgs);

        if (cursor != null) {
            attachmentList.addAll(getAttachmentsFromCursor(cursor, false));
            cursor.close();
        }

    }

    public void deleteAccount(String account) {

        String where = "account = ?";
        String[] selectionArgs = {account};

        // Every table is filtered on the same account column, so each table listed must have one.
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
        // Each adder stores a fixed type number with a JSON argument. Two kinds of task must never
        // share a number, or their stored arguments could not be told apart.
        return _addTask(account, 0, JsonUtil.toJson(new LabelTaskArgument(label,
                threadIds, toAdd)), priority);
    }

    public long addLabelPendingTask(String account, String label, long[] threadIds, boolean toAdd, int priority) {
        return _addPendingTask(account, 0, JsonUtil.toJson(new LabelTaskArgument(label, threadIds, toAdd)),
                priority);
    }

    public long addFlagTask(String account, long[] uids, String tag, String[] objects, boolean enable,
                            int priority) {
        // The server uid list is filled and the message id list is left null. The pending variant
        // below fills the opposite slot.
        return _addTask(account, 1, JsonUtil.toJson(new FlagTaskArgument(uids, null, tag,
                objects, enable)), priority);
    }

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
        // The periodic sync task stores an empty argument string instead of JSON.
        return _addTask(account, 4, "", priority);
    }

    public long deletePeriodicSyncTask(String account, int priority) {
        DebugLogger.d("delete periodic sync task!!!");

        long taskId = -1;

        // Rows are matched only by account and priority, not by task type. Any task of that
        // priority for the account is removed.
        String where = "account = ? AND priority= ?";
        String[] selectionArgs = {account, String.valueOf(priority)};

        try {
            // This holds the number of deleted rows, not a task id. It is -1 only when the delete
            // throws.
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
        // The folder, thread and message ids travel together in one JSON argument.
        return _addTask(account, 14, JsonUtil.toJson(new InitializedFlaggedFlagTaskArgument(folderName,threadId,messageIds)), priority);
    }
}

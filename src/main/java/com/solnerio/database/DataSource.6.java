package com.solnerio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import com.solnerio.contentprovider.EmailContentProvider;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.MailHeader;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.LogUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.a.c.a_2;

public class DataSource {

    Context context;
    DatabaseHelper dbHelper;
     
    ////// Pending mail
    // table_pending_message    
    public long[] getFailToSendNoRetryMessageIds(String email){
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
     * Returns only the newest matching row (time DESC, limit 1), or null when the cursor is null
     * or empty. The cursor is closed before attachments are loaded so two cursors are not held at
     * once.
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
     * The caller owns the cursor: it must already be positioned on a row and include the time
     * column, and it is not closed or moved here.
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
     * Rows are deleted by time, not by pmId, so every pending row sharing that timestamp is
     * removed, while attachments are removed only for pmId.
     */
    public int deletePendingToSendMessageByTimestamp(long pmId, long time){
        //delete attachment by this pendingId
        deletePendingToSendAttachment(pmId);
        return dbHelper.deleteWhere("table_pending_message", "time = ? ", new String[]{ String.valueOf(time) } );
    }

    public int deletePendingToSendMessage(long messageId){
        //delete attachment by this pendingId
        deletePendingToSendAttachment(messageId);
        return dbHelper.deleteWhere("table_pending_message", "_id = ? ", new String[]{ String.valueOf(messageId) } );
    }

   /**
    * Removes pending rows of the thread whose status is 9 or 10; 9 is the status that
    * updatePendingToSendAsDraft writes.
    */
   public int deleteDraftInThread(String account, long thread_id){
        String whereClause = "account = ? AND thread_id = ? AND (status = "+String.valueOf(9)+" OR "
                +"status = "+String.valueOf(10)+")";
        String[] values = new String[]{account, String.valueOf(thread_id)};
        return dbHelper.deleteWhere("table_pending_message", whereClause, values );
    }
    
    // Attachments of pending messages are stored under the negated message id
    private void deletePendingToSendAttachment(long messageId){
        // The id is negated before matching, so a pending message with id 12 owns attachment rows
        // with message_id -12. Passing an already negated id would match nothing.
        dbHelper.deleteWhere("table_attachment", "message_id = ? ", new String[]{ String.valueOf(-messageId) } );
    }

    public void updatePendingToSendMessageStatus(long messageId, int status){
        ContentValues values = new ContentValues();
        values.put("status", status);
        dbHelper.updateById("table_pending_message", messageId, values);
    }

    /**
     * Marks the row with status 9 and sets mail_uid to -10000.
     */
    public void updatePendingToSendAsDraft(long messageId){
        ContentValues values = new ContentValues();
        values.put("status", 9);
        values.put("mail_uid", -10000);
        dbHelper.updateById("table_pending_message", messageId, values);
    }

    /**
     * Moves only rows with status 1 to status 4 and returns the number of rows changed.
     */
    public int updateAllPendingSendMessagesToFail(String account){
        ContentValues values = new ContentValues();
        values.put("status", 4);
        return dbHelper.updateWhere("table_pending_message", "account = ? AND status = ?",
                new String[]{account, String.valueOf(1)}, values);
    }
    
    ////// Get message
    public long[] getGmailThreadIdByMessageId(String account, long[] messageIds){
        ArrayList<Long> threadIds = new ArrayList<Long>();
        
        Cursor cursor = dbHelper.selectWhere("table_message", new String[]{"vendor_specific_thread_id"},
                "account = ? AND "+
                "_id IN ( "+TextUtils.join(",", a_2.a(messageIds))+" )", new String[]{account});
        if (cursor != null){
            while (cursor.moveToNext()) {
                if(!threadIds.contains(cursor.getLong(0)))
                    threadIds.add(cursor.getLong(0));
            }
            cursor.close();
        }
        
        return a_2.a(threadIds.toArray( new Long[threadIds.size()] ));
    }
    
    public long getGmailThreadIdByHeaderMessageId(String account, String messageId){
        long threadId = -1;
        // UNION removes duplicates across both tables. Only the first row is read, and row order
        // is not specified, so with several matches any one of them may be returned. Returns -1
        // when nothing matches.
        String rawOperation = "SELECT vendor_specific_thread_id FROM table_message"
                + " WHERE account = ? AND headers LIKE ?"
                + " UNION "
                + " SELECT vendor_specific_thread_id FROM table_pending_message"
                + " WHERE account = ? AND headers LIKE ?";
        // The header id is wrapped in % for a substring LIKE match, so any % or _ inside messageId
        // also acts as a wildcard.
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
    
    public long getThreadIdFromMessageByHeaderMessageId(String account, String messageId){
        long threadId = -1;
        // Same matching as the vendor thread lookup, but returns the local thread_id; -1 when
        // nothing matches.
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
     * Returns the first matching _id or -1; only table_message is searched, not pending messages.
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
     * Returns null rather than an empty array when the thread has no messages.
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
     * isInbox picks the sent table or the pending table by joining on thread_id; returns null when
     * no rows match.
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
     * Reads by fixed column position, so it depends on the order of
     * DatabaseHelper.allThreadColumns: 0 _id, 1 latest uid, 2 subject, 3 sender JSON, 4 preview, 5
     * time, 6 vendor thread id, 7 group id, 8 labels JSON, 9 account, 10 latest message id, 11
     * unseen, 12 count, 13 attachment flag. Reordering that array breaks this method and
     * getGroupIdFromThreadCursor.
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
     * Column 7 is the group id only for cursors built with DatabaseHelper.allThreadColumns.
     */
    public static long getGroupIdFromThreadCursor(Cursor cursor){
        return cursor.getLong(7);
    }

    /**
     * Looks up every column by name, so it works with any projection that includes these columns,
     * regardless of order.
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
     * True when any attachment row belongs to the thread's latest_message_id.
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
     * Counts only table_message rows with seen = 0; pending messages are not counted.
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
     * The thread is important when at least one of its messages is flagged.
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

    private void _updateThreadCachedValue(long threadId){
        _updateThreadCachedValue(threadId, true, -1);
    }

    // cachedValueToUpdate: negative updates every cached value, otherwise a bit mask of the values to update
    private void _updateThreadCachedValue(long threadId, boolean resetGroupCount, int cachedValueToUpdate){
        if(cachedValueToUpdate != 0) {//need to update some cached value
            ContentValues values = new ContentValues();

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

            // The update goes through the content resolver rather than dbHelper, so observers of
            // the threads URI are notified. Only the columns chosen by the mask are written.
            context.getContentResolver().update(EmailContentProvider.THREADS_CONTENT_URI, values,
                    "_id = ? "
                    , new String[]{String.valueOf(threadId)} );
            // Group observers are notified only when resetGroupCount is set, so batch callers can
            // pass false and call notifyGroupChange once at the end.
            if(resetGroupCount) {
                context.getContentResolver().notifyChange(EmailContentProvider.GROUPS_CONTENT_URI, null);
                notifyGroups();
            }
        }
    }
    
    public void updateThreadCachedValue(long threadId, boolean resetGroupCount, int cachedValueToUpdate) {
        _updateThreadCachedValue(threadId, resetGroupCount, cachedValueToUpdate);
    }

    public void notifyGroupChange(){
        context.getContentResolver().notifyChange(EmailContentProvider.GROUPS_CONTENT_URI, null);
        notifyGroups();
    }
    
    /**
     * The set is built from sets of members, so duplicates are collapsed by Member equality. Only
     * the first sender of each row is added, while every to, cc and bcc recipient is added.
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
     * Returns at most max threads, newest _id first; an empty list when there are none.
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
        LogUtil.d("DataSource", "getLatestThreadByGroupId|g:"+groupId+"|f:"+folderLabel);
        MessageThread thread = null;
        String whereClause = getLabelCriteria(AccountHelper.getAccountProvider(context, account), account, folderLabel);
        LogUtil.d("DataSource", "getLatestThreadByGroupId - " + whereClause);
        // An empty criteria string adds no extra condition, so every thread in the group matches.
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
}

package com.solnerio.database;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.solnerio.CrashReport;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.contentprovider.EmailContentProvider;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Attachment;
import com.solnerio.model.AttachmentInfo;
import com.solnerio.model.MailHeader;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.MailFolderHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSource {

    Context context;
    DatabaseHelper dbHelper;

    // Recipients are only scored when the sender is one of the given addresses;
    // such messages weigh five times as much.
    public void loadRecentMembersFromCursor(final String[] ignoredEmailAddresses, final Cursor queryCursor,
                                            final Map<Member, Integer> recentEmailScoreMap,
                                            final Map<Member, ArrayList<Long>> recentEmailGroupIdListMap) {
        // The score starts at 1 but is only used once a sender matches, when it becomes
        // profileScore. For example, when the sender is one of the given addresses, each To
        // recipient gains 2 × 5 = 10 and each Cc or Bcc recipient gains 1 × 5 = 5.
        int score = 1;
        boolean ignored = false;
        int profileScore = 5, toScore = 2, ccScore = 1, bccScore = 1;
        Member[] recentEmailFromMembers = Member.deserializeToMemberArray(queryCursor.getString(queryCursor.getColumnIndex("send_from")));
        Member[] recentEmailToMembers = Member.deserializeToMemberArray(queryCursor.getString(queryCursor.getColumnIndex("send_to")));
        Member[] recentEmailCCMembers = Member.deserializeToMemberArray(queryCursor.getString(queryCursor.getColumnIndex("send_cc")));
        Member[] recentEmailBCCMembers = Member.deserializeToMemberArray(queryCursor.getString(queryCursor.getColumnIndex("send_bcc")));
        long groupId = queryCursor.getLong(queryCursor.getColumnIndex("group_id"));
        int toScoreTotal, ccScoreTotal, bccScoreTotal;

        // Senders before the first matching address are added to the group-id map. The break stops
        // the loop, so senders listed after the match are never added.
        if (recentEmailFromMembers != null) {
            for (Member member : recentEmailFromMembers) {
                if (member.containIn(ignoredEmailAddresses)) {
                    ignored = true;
                    score = profileScore;
                    break;
                } else {
                    addToGroupIdListMap(member, groupId, recentEmailGroupIdListMap);
                }
            }
        }
        // When no sender matches, this message scores nothing for anyone, although its
        // non-matching senders were still linked to the group above.
        if (ignored) {
            // A null recipient array, as opposed to an empty one, skips the whole block.
            if (recentEmailToMembers != null) {
                toScoreTotal = toScore * score;
                for (Member recentEmailToMember : recentEmailToMembers) {
                    // Given addresses are never scored or linked, even when they also appear as
                    // recipients.
                    if (!recentEmailToMember.containIn(ignoredEmailAddresses)) {
                        // A missing key starts at the weighted value and an existing one is
                        // increased by it, so scores build up across every cursor row passed in.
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

    public SolnerioMessage loadMessage(final String accountHash, final String folder, final long messageId, boolean withContent) {
        List<SolnerioMessage> messageList = new ArrayList<SolnerioMessage>();

        String[] projResults = withContent ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;
        String projection = TextUtils.join(", ", projResults);
        String projectionPendingMessage = "table_pending_message." + TextUtils.join(", table_pending_message.", projResults);

        // UNION drops rows that are identical in every projected column. The pending table is
        // filtered by account and id only, not by folder. The ORDER BY applies to the combined
        // result, so the earliest-time row is returned.
        _loadMessages(accountHash, messageList, "SELECT " + projection + " FROM table_message WHERE account = ? AND folder = ? AND _id = ? " +
                " UNION " +
                " SELECT " + projection + " FROM table_pending_message WHERE account = ? AND _id = ? "
                + " ORDER BY time ASC", new String[]{accountHash, folder, String.valueOf(messageId), accountHash, String.valueOf(messageId)}, withContent);
        // Null means neither table had a matching row.
        return messageList.isEmpty() ? null : messageList.get(0);
    }

    public SolnerioMessage loadMessage(final String accountHash, final long messageId, boolean withContent) {
        List<SolnerioMessage> messageList = new ArrayList<SolnerioMessage>();

        String[] projResults = withContent ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;
        String projection = TextUtils.join(", ", projResults);
        String projectionPendingMessage = "table_pending_message." + TextUtils.join(", table_pending_message.", projResults);

        // This is the same as the folder-specific lookup, but the table_message side also ignores
        // the folder.
        _loadMessages(accountHash, messageList, "SELECT " + projection + " FROM table_message WHERE account = ? AND _id = ? " +
                " UNION " +
                " SELECT " + projection + " FROM table_pending_message WHERE account = ? AND _id = ? "
                + " ORDER BY time ASC", new String[]{accountHash, String.valueOf(messageId), accountHash, String.valueOf(messageId)}, withContent);
        return messageList.isEmpty() ? null : messageList.get(0);
    }

    public List<SolnerioMessage> loadMessagesByMessageIds(final String accountHash, List<Long> messageIds, boolean withContent) {
        List<SolnerioMessage> messageList = new ArrayList<SolnerioMessage>();
        // The ids are written into the SQL text rather than bound, so only the account is a
        // selection argument.
        String query = "SELECT " + TextUtils.join(", ", withContent ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent) +
                " FROM table_message" +
                " WHERE account" +
                " = ? AND _id" +
                " IN (" + TextUtils.join(",", messageIds) + ") ";
        String[] selectionArgs = new String[]{accountHash};
        _loadMessages(accountHash, messageList, query, selectionArgs, withContent);

        return messageList;
    }


    public void loadMessages(final String accountHash, final String folder, final List<SolnerioMessage> messageList, final long threadId, boolean withContent) {
        String[] projResults = withContent ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;
        String projection = TextUtils.join(", ", projResults);
        String projectionPendingMessage = "table_pending_message." + TextUtils.join(", table_pending_message.", projResults);

        // Only the table_message side is limited to the folder. Pending rows of the thread are
        // included whatever their folder.
        _loadMessages(accountHash, messageList, "SELECT " + projection + " FROM table_message WHERE account = ? AND folder = ? AND thread_id = ? " +
                " UNION " +
                " SELECT " + projection + " FROM table_pending_message WHERE account = ? AND thread_id = ? "
                + " ORDER BY time ASC", new String[]{accountHash,folder, String.valueOf(threadId), accountHash, String.valueOf(threadId)}, withContent);
    }

    public SolnerioMessage loadLatestIncomingMessageInThread(final String accountHash, long threadId) {
        List<SolnerioMessage> messageList = new ArrayList<SolnerioMessage>();
        // Rows come newest first, and content is never loaded here.
        _loadMessages(accountHash, messageList, "SELECT " + TextUtils.join(", ", DatabaseHelper.allMessageWithoutRawColumnsWithoutContent) + " FROM table_message WHERE "
                + "account"
                + " = ? AND "
                + "thread_id"
                + " = ?"
                + " ORDER BY "
                + "time"
                + " DESC", new String[]{accountHash, String.valueOf(threadId)}, false);
        if (messageList != null && messageList.size() > 0) {
            // The first message not sent from this account is the latest incoming one. If every
            // message is from this account, the newest one is returned instead.
            for (int i = 0, size = messageList.size(); i < size; i++) {
                SolnerioMessage message = messageList.get(i);
                if (!message.isFromMe(accountHash)) {
                    return message;
                }
            }
            return messageList.get(0);
        }
        // Null is returned only when the thread has no rows in table_message.
        return null;
    }

    public void loadMessages(final String accountHash, final List<SolnerioMessage> messageList, final long threadId, boolean withContent) {
        String[] projResults = withContent ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;
        String projection = TextUtils.join(", ", projResults);
        String projectionPendingMessage = "table_pending_message." + TextUtils.join(", table_pending_message.", projResults);

        // Thread messages from both tables are merged in ascending time order, with the oldest
        // first.
        String select = "SELECT " + projection + " FROM table_message WHERE account = ?" +
                " AND thread_id = ? " +
                " UNION " +
                " SELECT " + projection + " FROM table_pending_message WHERE account = ?" +
                " AND thread_id = ? " + " ORDER BY time ASC";

        String[] values = new String[]{accountHash, String.valueOf(threadId), accountHash, String.valueOf(threadId)};

        _loadMessages(accountHash, messageList, select, values, withContent);
    }

    public void _loadMessages(final String accountHash, final List<SolnerioMessage> messageList, String select, String[] values, boolean withContent) {
        Cursor queryCursor = dbHelper.getReadableDatabase().rawQuery(select, values);
        if (queryCursor != null) {
            while (queryCursor.moveToNext()) {
                // Rows are appended to the caller's list, so any existing entries stay ahead of
                // them.
                messageList.add(getMessageFromCursor(queryCursor, withContent, true, false));
            }
            queryCursor.close();
        }
    }

    public void _loadMessages(final List<SolnerioMessage> messageList, String select, String[] values, boolean withContent) {
        Cursor queryCursor = dbHelper.getReadableDatabase().rawQuery(select, values);
        if (queryCursor != null) {
            while (queryCursor.moveToNext()) {
                messageList.add(getMessageFromCursor(queryCursor, withContent, true, false));
            }
            queryCursor.close();
        }
    }

    public void loadMessagesByFolder(final String accountHash, final String folder, List<SolnerioMessage> messageList) {
        String[] projectionResults = DatabaseHelper.allMessageWithoutRawColumns;
        // Content is always loaded, whatever the caller needs.
        Cursor cursor = dbHelper.selectWhere("table_message", projectionResults, "account = ? AND folder = ? ", new String[]{accountHash, folder});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                messageList.add(getMessageFromCursor(cursor, true, true, false));
            }
            cursor.close();
        }
    }

    public void loadMessagesByLabel(final String accountHash, final String label, List<SolnerioMessage> messageList) {
        String[] projectionResults = DatabaseHelper.allMessageWithoutRawColumns;
        // LIKE with % on both sides is a substring match on the stored labels text. A label whose
        // name is contained in another label also matches that other label's messages.
        Cursor cursor = dbHelper.selectWhere("table_message", projectionResults, "account = ? AND labels LIKE ? ", new String[]{accountHash, "%" + label + "%"});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                messageList.add(getMessageFromCursor(cursor, true, true, false));
            }
            cursor.close();
        }
    }

    public void loadMessagesByUid(String accountHash, String folder, List<SolnerioMessage> messageList, long[] messageIds, boolean withContent) {
        List<Long> uids = new ArrayList<Long>();

        String[] projResults = (withContent) ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;

        uids.clear();
        // The uids are boxed into a list so that TextUtils.join can build the IN list.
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

    public void loadMessagesByGmailThreadId(String accountHash, String folder, List<SolnerioMessage> messageList, long gmailThreadId, boolean withContent) {
        String[] projResults = DatabaseHelper.allMessageWithoutRawColumns;
        // The thread id is compared as text, so it must match how vendor_specific_thread_id was
        // stored by addMessage.
        Cursor cursor = dbHelper.selectWhere("table_message", projResults, "account = ? AND folder = ? AND vendor_specific_thread_id = ? ",
                new String[]{accountHash, folder, String.valueOf(gmailThreadId)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                messageList.add(getMessageFromCursor(cursor, withContent, true, false));
            }
            cursor.close();
        }
    }

    public SolnerioMessage getMessageByMessageId(long messageId) {
        SolnerioMessage message = null;
        String[] projResults = DatabaseHelper.allMessageWithoutRawColumns;
        String projection = TextUtils.join(", ", projResults);

        // The two tables use different id signs, so one id value finds either a stored message or
        // the pending message with the negated id.
        String select = "SELECT " + projection + " FROM table_message WHERE _id = ? " +
                " UNION " +
                " SELECT " + projection + " FROM table_pending_message WHERE _id = ? ";
        String[] values = new String[]{String.valueOf(messageId), String.valueOf(-messageId)};  // the id of the pending message is negative
        Cursor queryCursor = dbHelper.getReadableDatabase().rawQuery(select, values);
        if (queryCursor != null) {
            // Only the first matching row is used. If both tables match, the other row is ignored.
            if (queryCursor.moveToFirst()) {
                message = getMessageFromCursor(queryCursor, true, true, false);

            }
            queryCursor.close();
        }
        return message;
    }

    private AttachmentInfo getAttachmentInfoFromCursor(Cursor cursor) {
        String account = cursor.getString(cursor.getColumnIndex("account"));
        String folder = cursor.getString(cursor.getColumnIndex("folder"));
        long messageUid = cursor.getLong(cursor.getColumnIndex("mail_uid"));
        String attachmentId = cursor.getString(cursor.getColumnIndex("attachment_part_id"));
        String attachmentName = cursor.getString(cursor.getColumnIndex("file_name"));
        long attachmentSize = cursor.getLong(cursor.getColumnIndex("size"));
        String attachmentMimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
        // Any positive is_inline value counts as inline.
        boolean isInline = cursor.getInt(cursor.getColumnIndex("is_inline")) > 0 ? true : false;
        String encoding = cursor.getString(cursor.getColumnIndex("encoding"));
        return new AttachmentInfo(account, folder, messageUid, attachmentId, encoding, attachmentName, attachmentSize, attachmentMimeType, isInline);
    }

    public Attachment[] getAttachmentsByMessage(SolnerioMessage message, boolean includeInline) {
        Attachment[] ret = null;
        Map<Long, Attachment> uidMap = new HashMap<Long, Attachment>();
        ArrayList<Attachment> attchments = null;
        String selection = "";
        String[] selectionArgs = null;
        Cursor cursor = null;
        long messageId = 0;

        // Attachments of in-sync, pending-new-uid, unassigned and instant messages are stored
        // under the message id as it is. All other messages have their attachments stored under
        // the negated id, which matches the negative ids used for pending messages.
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

        // A null projection returns every column, so the positional read of the local URI below
        // depends on the column order of table_attachment.
        cursor = dbHelper.selectWhere("table_attachment", null, selection, selectionArgs);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The loop runs getCount() times from the first row and advances after each
                // Attachment, so no row is read twice.
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    if (attchments == null)
                        attchments = new ArrayList<Attachment>();
                    if (message.isInSync() || message.isPendingNewUid()) {
                        attchments.add(new Attachment(message, getAttachmentInfoFromCursor(cursor)));
                    } else {
                        // Column 4 is read by position, not by name, and is used as the local URI
                        // only for messages that are neither in sync nor pending a new uid.
                        String localURI = cursor.getString(4);
                        attchments.add(new Attachment(message, getAttachmentInfoFromCursor(cursor), localURI));
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        // When there are no rows, the result stays null and the message's attachments are left
        // unchanged.
        if (attchments != null) {
            ret = new Attachment[attchments.size()];
            ret = attchments.toArray(ret);
            message.setAttachments(ret);
        }

        return ret;
    }

    /**
     * The return value is the row _id of the first matching message, or -1 if the account, folder
     * and uid match no row.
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
    
    public CharSequence[] getLatestNewMessageNotificationPreview(Context context, String account, boolean includeGroup, ArrayList<Long> unreadMessageThreadIds) {
        PreviewCallback callback = new  PreviewCallback();
        iterateLatestNewMessageNotification(context, account, includeGroup, callback);
        // Thread ids are appended, so the caller's list keeps anything it already held.
        if(unreadMessageThreadIds != null) {
            unreadMessageThreadIds.addAll(callback.getThreadIdList());
        }
        return callback.getPreviews();
    }
    
    private void iterateLatestNewMessageNotification(Context context, String account, boolean includeGroup, CursorCallback callback) {
        int type = AccountHelper.getAccountProvider(context, account);
        long referTime = 0;
        // referTime is the time of the newest seen message in the account, or 0 if there is none.
        // Only unseen messages at or after that time count as new.
        Cursor cursor = dbHelper.selectWhereOrderByWithLimit("table_message", new String[]{"time"},
                "account = ? AND seen = ? ", new String[]{account, "1"}, "time DESC", 1);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                referTime = cursor.getLong(0);
            }
            cursor.close();
        }

        // The trash folder is excluded, so deleted unseen mail gives no preview.
        String messageSql = " WHERE table_message.account = ? "
                + " AND table_message.seen = ? " + " AND table_message.time >= ? " + " AND table_message.folder <> ? ";
        if (type == 0) { // if it is gmail
            messageSql += " AND table_message.labels LIKE ? ";
        }

        String msgSql = (includeGroup ? "SELECT table_message._id,table_message.send_from," + "table_message.subject,table_message.time," + "table_message.thread_id,"
                + "table_group._id,table_group.type FROM table_message" + " INNER JOIN table_thread ON table_message.thread_id = table_thread._id"
                + " INNER JOIN table_group"
                + " ON table_thread.group_id = table_group._id" + messageSql + " ORDER BY "
                + "table_message.time DESC" : "SELECT table_message._id,table_message.send_from,table_message.subject,table_message.time," + "table_message.thread_id FROM table_message" + messageSql
                + " ORDER BY table_message.time DESC");

        String trashMailbox = MailFolderHelper.getProviderDefaultFolderMapping(context, type, account, MailFolderConst.WEMAIL_TRASH);
        String[] values = null;
        // The order of values must follow the placeholders: account, seen flag "0", referTime,
        // trash folder, and, only for type 0, the inbox label wrapped in % for the extra LIKE
        // clause.
        if (type == 0) {
            values = new String[]{account, "0", String.valueOf(referTime), trashMailbox,
                    "%" + MailFolderConst.getProviderDefaultFolderMapping(type, MailFolderConst.WEMAIL_INBOX) + "%"};
        } else {
            values = new String[]{account, "0", String.valueOf(referTime), trashMailbox};
        }

        Cursor queryCursor = dbHelper.getReadableDatabase().rawQuery(msgSql, values);
        if (queryCursor != null) {
            // onQuery runs once before any row is visited, even when the result is empty.
            // onCursorClosed runs only after the cursor has been closed.
            if (callback != null) {
                callback.onQuery();
            }
            if (queryCursor.moveToFirst()) {
                ArrayList<CharSequence> previewList = new ArrayList<CharSequence>();
                do {
                    if (includeGroup) {
                        // The type column comes from table_group and only exists in the
                        // includeGroup query. It is read by name, so the _id columns of the join
                        // do not interfere.
                        long iType = queryCursor.getLong(queryCursor.getColumnIndex("type"));
                        // messages of these group types are skipped
                        if (iType == 3L || iType == 2L) {
                            // Inside a do-while, continue jumps to the moveToNext() condition, so
                            // skipped rows still advance the cursor.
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

    public long addMessage(String accountId, String folder, long uid, Member[] from, Member[] to, Member[] cc, Member[] bcc, MailHeader[] headers, String subject, String content, String html, List<AttachmentInfo> attachments, boolean isSeen, Date date, int status,
            long threadId,String[] labels , Object vendorSpecific, int providerType, int fetchStatus, boolean isFlagged) {
        long messageId = -1;
        try {
            // Every path reaches endTransaction in the finally block. The transaction is marked
            // successful only after the message, the thread cache and all attachments are written,
            // so any earlier failure rolls everything back.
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
            // date must not be null, because its epoch milliseconds are stored as the sort key
            // used by the time ordering.
            messageValues.put("time", date.getTime());
            messageValues.put("type", status);
            messageValues.put("labels", JsonUtil.toJson(labels));

            messageValues.put("thread_id", threadId);

            messageValues.put("mail_uid", uid);
            messageValues.put("flagged", isFlagged);
            // Vendor fields are filled only for GmailExtraInfo. Any other vendor object is
            // ignored, and its columns keep their defaults.
            if(vendorSpecific != null) {
                if(vendorSpecific instanceof GmailExtraInfo){
                    GmailExtraInfo gmailInfo = (GmailExtraInfo) vendorSpecific;
                    messageValues.put("vendor_specific", JsonUtil.toJson(gmailInfo));
                    messageValues.put("vendor_specific_id", gmailInfo.gmessage_id);
                    messageValues.put("vendor_specific_thread_id", gmailInfo.gthread_id);
                }
            }
            messageValues.put("account", accountId);
            // The provider type goes into the status column, and the status argument goes into the
            // type column.
            messageValues.put("status", providerType);
            messageValues.put("headers", JsonUtil.toJson(headers));
            messageValues.put("folder", folder);
            messageValues.put("fetch_status", fetchStatus);

            Uri retUri = context.getContentResolver().insert(EmailContentProvider.MESSAGES_CONTENT_URI, messageValues);
            LogUtil.d("DataSource", "Before _updateThreadCachedValue ");
            // The thread's cached values are refreshed inside the same transaction, right after
            // the insert, so they include the new message.
            _updateThreadCachedValue(threadId);
            LogUtil.d("DataSource", "after _updateThreadCachedValue ");
            // The new row id is parsed from the last path segment of the returned URI. A null URI
            // or a non-numeric segment throws here, which the SQLException catch does not handle.
            messageId = Long.valueOf((retUri.getLastPathSegment()));
            if (attachments != null) {
                for (AttachmentInfo info : attachments) {
                    // Attachments are linked to the row id that was just parsed.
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
     * onQuery, onCursorIterating for each kept row, and onCursorClosed are called in that order by
     * the notification iteration.
     */
    private interface CursorCallback {
        public void onQuery();
        public void onCursorIterating(Cursor cursor);
        public void onCursorClosed();
    }

}

package com.solnerio.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.solnerio.CrashReport;
import com.solnerio.contentprovider.EmailContentProvider;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.helper.MessageHelper;
import com.solnerio.model.Attachment;
import com.solnerio.model.AttachmentInfo;
import com.solnerio.model.MailHeader;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.LogUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class DataSource {


	DatabaseHelper dbHelper;
	Context context;


	public long updateMessage(long msgId, String account, String folder, long uid,
			Member[] sendFrom, Member[] sendTo,
			Member[] sendCC, Member[] sendBCC,
			MailHeader[] mailHeaders,
			String subject, String plainText, String htmlText,
			List<AttachmentInfo> attachmentInfos,
			boolean seen, Date date, int type, long groupId,
			String[] labels, Object vendorSpecific, int flag, int fetchStatus, boolean isFlagged) {
		// The message update, the thread cache refresh and the attachment inserts share one
		// transaction, so an SQLException leaves no partial update behind. The message id is still
		// returned in that case, so callers cannot tell the update failed.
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
			// The date must not be null; the time is stored as epoch milliseconds.
			initialValues.put("time", date.getTime());
			initialValues.put("type", type);
			initialValues.put("labels", JsonUtil.toJson(labels));
			initialValues.put("thread_id", groupId);
			initialValues.put("mail_uid", uid);
			initialValues.put("flagged", isFlagged);
			
			// Vendor columns are written only for GmailExtraInfo. For any other object, including
			// null, the existing vendor columns are left as they are.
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
			// A null list adds nothing. Existing attachment rows are not removed, so repeating the
			// call with the same list inserts duplicate rows.
			if (attachmentInfos != null) {
				for (AttachmentInfo i : attachmentInfos) {
					addAttachment(i, msgId);
				}
			}
			// This must be the last step in the try block. Anything that throws after it would
			// still be committed by endTransaction.
			getDbHelper().getWritableDatabase().setTransactionSuccessful();
		} catch (SQLException se) {
			CrashReport.logHandledException(se);
		} finally {
			// endTransaction must run on every path, or the writable database stays inside an open
			// transaction.
			getDbHelper().getWritableDatabase().endTransaction();
		}
		return msgId;
	}




	public void addAttachmentAndUpdateThreadIndicator(AttachmentInfo attachmentInfo, long messageId, long groupId) {
		addAttachment(attachmentInfo, messageId);
		_updateThreadCachedValue(groupId);
	}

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
	 * Rows are matched on account plus the Gmail message id, not on the local _id, so every local
	 * copy of that Gmail message is updated.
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
	 * The thread cache is refreshed once per distinct thread id, however many messages share a
	 * thread.
	 */
	public void updateMessageImportantStatus(ArrayList<Long> messageIds,
			ArrayList<Long> threadIds,
			boolean flagged) {
		ContentValues initialValues = new ContentValues();
		HashSet<Long> uniqueThreadIds = new HashSet<Long>(threadIds);
		initialValues.put("flagged", flagged ? 1 : 0);
		// The ids are joined directly into the SQL rather than bound as arguments. An empty list
		// gives "_id IN ()", so callers should pass at least one id.
		String messageIdsString = "(" + TextUtils.join(", ", messageIds) + ")";
		context.getContentResolver().update(EmailContentProvider.MESSAGES_CONTENT_URI,
				initialValues, "_id IN " + messageIdsString, null);
		for (Long threadId : uniqueThreadIds) {
			_updateThreadCachedValue(threadId);
		}
	}



	/**
	 * This single-message form does not refresh the thread cache; groupId is unused, so the caller
	 * has to refresh the thread if its cached values depend on the flag.
	 */
	public void updateMessageImportantStatus(long messageId, long groupId, boolean flagged) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("flagged", flagged ? 1 : 0);
		context.getContentResolver().update(EmailContentProvider.MESSAGES_CONTENT_URI,
				initialValues, "_id = ? ",
				new String[] { String.valueOf(messageId) });
	}

	public void resetMessageImportantStatus(ArrayList<Long> messageIds,
			ArrayList<Long> threadIds) {
		ContentValues initialValues = new ContentValues();
		HashSet<Long> uniqueThreadIds = new HashSet<Long>(threadIds);
		// -1 is stored here as a third state, separate from the flagged (1) and unflagged (0)
		// values written elsewhere.
		initialValues.put("flagged", -1);
		String messageIdsString = "(" + TextUtils.join(", ", messageIds) + ")";
		context.getContentResolver().update(EmailContentProvider.MESSAGES_CONTENT_URI,
				initialValues, "_id IN " + messageIdsString, null);
		for (Long threadId : uniqueThreadIds) {
			_updateThreadCachedValue(threadId);
		}
	}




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
	 * Like the single flag update, this leaves the thread cache unchanged and does not use
	 * groupId.
	 */
	public void updateMessageSeenStatus(long messageId, long groupId, boolean seen) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("seen", seen ? 1 : 0);
		context.getContentResolver().update(EmailContentProvider.MESSAGES_CONTENT_URI,
				initialValues, "_id = ? ",
				new String[] { String.valueOf(messageId) });
	}

	/**
	 * The labels are set on the message's own GmailExtraInfo object before it is stored, so the
	 * caller's message reflects the new labels too.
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

	public void updateFolderAndLabelByMessageId(String account, long messageId, String folder,
			String[] labels) {
		ContentValues cv = new ContentValues();
		cv.put("folder", folder);
		cv.put("labels", JsonUtil.toJson(labels));
		dbHelper.updateWhere("table_message", "account = ? AND _id = ? ",
				new String[] { account, String.valueOf(messageId) }, cv);
	}

	public void updateFolderAndLabelByMessageIds(String account,
			List<Long> messageIds,
			String folder,
			String[] labels) {
		ContentValues cv = new ContentValues();
		cv.put("folder", folder);
		cv.put("labels", JsonUtil.toJson(labels));
		// The account is bound as an argument, but the ids are inlined into the clause, so only
		// the account needs a placeholder.
		String idsSplitedByComma = TextUtils.join(",", messageIds);
		String whereClause = "account = ? AND _id IN (" + idsSplitedByComma + ") ";
		dbHelper.updateWhere("table_message",
				whereClause,
				new String[] { account }, cv);
	}

	/**
	 * Pending messages are addressed with a negative id (their pending row id with the sign
	 * flipped), so a message id of -7 updates row 7 of the pending table. Zero and positive ids go
	 * to the main message table.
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
	 * Writing content marks the message as fully fetched (fetch_status 2). The type column stores
	 * the content encoding.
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
	 * The message row is removed first. If that leaves the folder with no known UID (the latest
	 * lookup returns -1), the folder's sync record is also cleared so the next sync starts again
	 * from scratch.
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
		// This runs even when the remote folder is null, so the thread cache always reflects the
		// deletion.
		_updateThreadCachedValue(msg.getThreadId());
	}

	public void deleteThread(String account, long threadId) {
		context.getContentResolver().delete(
				ContentUris.withAppendedId(EmailContentProvider.THREADS_CONTENT_URI,
						threadId), null, null);
	}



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
	 * Drafts without a thread are looked up by the uid -10000 together with thread_id -1.
	 */
	public SolnerioMessage getDraftMessage() {
		return getPendingToSendMessageByUid(-10000);
	}

	public SolnerioMessage getDraftMessage(long threadId, String account) {
		return getPendingToSendMessageByThreadId(threadId, account);
	}

	public void getDrafts(String account) {

	}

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

		// Every attachment of this pending message is dropped and rebuilt from the lists passed
		// in, so a null list leaves the message with no attachments of that kind.
		deletePendingToSendAttachment(msgId);

		if (newAttachments != null) {

			for (Attachment i : newAttachments) {
				// Attachment rows store the message id negated (-msgId) so that pending-to-send
				// attachments share the attachment table with received ones without colliding. A
				// pending message with row id 12 has attachments whose message_id is -12.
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

	public long addPendingToSendMessage(String account,
			Member[] sendFrom, Member[] sendTo,
			Member[] sendCC, Member[] sendBCC,
			MailHeader[] mailHeaders, String subject, String plainText, String htmlText,
			List<Attachment> newAttachments,
			List<Attachment> newInlineAttachments,
			Date date, long uid, long threadId, int type, String[] labels, Object vendorSpecific,
			int flag) {
		// Stays -1 if the insert throws. An attachment failure after a successful insert also
		// resets the result to -1, even though the message row remains.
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
					// The negated insert id is the attachment owner, matching the sign rule used
					// elsewhere for pending messages. If the insert returned -1, the attachments
					// would be stored against message_id 1.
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


	public SolnerioMessage getPendingToSendMessageByTimestamp(long time) {
		return _getPendingToSendMessage("time = ? ",
				new String[] { String.valueOf(time) });
	}

	public SolnerioMessage getPendingToSendMessage(long id) {
		return _getPendingToSendMessage("_id = ? ",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Only status 9 or 10 counts as a draft for a thread, matching the statuses passed by
	 * getDraftMessageIds.
	 */
	public SolnerioMessage getPendingToSendMessageByThreadId(long threadId, String account) {
		return _getPendingToSendMessage(
				"thread_id = ? and account = ? AND (status = "
						+ String.valueOf(9)
						+ " OR status = "
						+ String.valueOf(10) + ")",
						new String[] { String.valueOf(threadId), account });
	}

	public SolnerioMessage getPendingToSendMessageByUid(long uid) {
		return _getPendingToSendMessage("mail_uid = ? AND thread_id = ? ",
				new String[] { String.valueOf(uid), String.valueOf(-1L) });
	}

	/**
	 * Status 4 marks a failed send. A null cursor or an empty result gives 0.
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
	 * One placeholder is built per status, so statuses may have any length. An empty array
	 * produces "IN ()". The uid argument is matched against thread_id, not mail_uid. Returns null
	 * rather than an empty array when nothing matches.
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
		// Results are ordered oldest first, so messages are returned in the order they were
		// queued.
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
	 * Queued (1) and previously failed (4) messages are both returned, so failed messages are
	 * retried together with new ones.
	 */
	public long[] getPendingToSendMessageIds(String account) {

		return getMessageIdsFromPendingToSendTable(account, new int[] {
				1, 4 }, null);
	}

	public long[] getDraftMessageIds(String account) {
		return getMessageIdsFromPendingToSendTable(account, new int[] {
				9, 10 }, null);
	}

	public long[] getDraftMessageIds(String account, long uid) {
		return getMessageIdsFromPendingToSendTable(account, new int[] {
				9, 10 }, new Long(uid));
	}

	/**
	 * An empty or null account selects drafts from every account. The list is cleared only when
	 * the query returns a cursor, so on a null cursor the caller keeps its old contents.
	 */
	public void getDraftMessages(String account, ArrayList<SolnerioMessage> solnerioMsgs) {
		String where = "";
		String[] selectionArgs = null;
		// Make account optional
		if (TextUtils.isEmpty(account)) {
			where = "mail_uid = ? ";
			selectionArgs = new String[] {
					String.valueOf(-10000)
			};
		} else {
			where = "mail_uid = ? AND account = ? ";
			selectionArgs = new String[] {
					String.valueOf(-10000), account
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
			// Rows arrive newest first because of the time DESC ordering.
			while (messageCursor.moveToNext()) {
				solnerioMsgs.add(getPendingToSendMessageFromCursor(messageCursor));
			}
			messageCursor.close();
		}
	}


	/**
	 * Returns null, not an empty array, when there are no failed messages.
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


}

package com.solnerio.database;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.contentprovider.EmailContentProvider;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.model.Attachment;
import com.solnerio.model.AttachmentInfo;
import com.solnerio.model.MailHeader;
import com.solnerio.model.Member;
import com.solnerio.model.PendingNewUidMessage;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.LogUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.a.c.a_2;

public class DataSource {

	Context context;
	DatabaseHelper dbHelper;

	/**
	 * Records how far back older mail has been loaded for one account, folder and request code. A
	 * first call inserts both markers; later calls can only lower them.
	 */
	public void setLoadOldMailLastMessageInfo(String account, String folderName, int loadOldMailRequestCode, long uid, Date d) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("account", account);
		contentValues.put("folder", folderName);
		contentValues.put("request_code", loadOldMailRequestCode);

		// Both copies are taken before the marker columns are added, so each later update carries
		// the key columns plus exactly one marker and never touches the other.
		ContentValues contentValuesUid = new ContentValues(contentValues);
		ContentValues contentValuesTime = new ContentValues(contentValues);

		contentValues.put("load_old_mail_last_uid", uid);
		contentValues.put("load_old_mail_last_time", d.getTime());

		long insertId = -1;

		try {
			// CONFLICT_IGNORE makes an existing row for the same key yield -1 instead of an error;
			// the fallback updates below rely on that. A thrown exception also leaves insertId at
			// -1 and falls through to the same path.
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

			// The time and uid markers move independently: each is overwritten only when the
			// stored value is larger, so a call with an older time but a newer uid moves just the
			// time. Example: stored time 2000 and uid 50, called with 1500 and 60, leaves time
			// 1500 and uid 50.
			int noOfRowTime = dbHelper.updateWhere("table_sync_record", 
					"account = ? AND folder = ? AND request_code = ? AND load_old_mail_last_time > ? ",
					new String[] { account, folderName, String.valueOf(loadOldMailRequestCode), String.valueOf(d.getTime()) }, contentValuesTime);

			int noOfRowUid = dbHelper.updateWhere("table_sync_record", 
					"account = ? AND folder = ? AND request_code = ? AND load_old_mail_last_uid > ? ",
					new String[] { account, folderName, String.valueOf(loadOldMailRequestCode), String.valueOf(uid) }, contentValuesUid);

			DebugLogger.d("setLoadOldMailLastMessageInfo update no. row time " + noOfRowTime + ": " + d.getTime() + " no. row uid "
					+ noOfRowUid + " : " + uid);

			// Listeners are told only when an existing row was considered, even if neither update
			// changed a row; a fresh insert sends no notification here.
			context.getContentResolver().notifyChange(EmailContentProvider.GROUPS_CONTENT_URI, null);
			notifyGroups();
		}
	}

	
	public void deleteSyncRecord(String account, String foldername) {
		int deleted = dbHelper.deleteWhere("table_sync_record", 
				"account = ? AND folder = ? ",
				new String[] { account, foldername });
		LogUtil.e("DataSource", "deleteSyncRecord|deleted:" + deleted + "|a:" + account + "|f:" + foldername);
	}


	/**
	 * Returns the time of the oldest message in the folder that matches every keyword in at least
	 * one of content, sender, recipients or subject. Returns null when nothing matches or the
	 * cursor is null.
	 */
	public Date getLastMessageTimeByKeyword(String account, String foldername, String[] filterKeywords) {
		Cursor cursor = null;
		String selectString = null;
		String[] selectionArgs = null;
		// With an empty keyword array, selection and arguments stay null, so the filter, including
		// account and folder, is dropped and the oldest row of the whole table is returned.
		if (filterKeywords.length > 0) {
			String filterString = " (  content like ?  OR send_from like ?  OR send_to like ?  OR send_cc like ?  OR send_bcc like ?  OR subject like ?  )  ";
			for (int i = 1; i < filterKeywords.length; i++) {
				filterString += " AND  (  content like ?  OR send_from like ?  OR send_to like ?  OR send_cc like ?  OR send_bcc like ?  OR subject like ?  )  ";
			}

			// GROUP BY sits inside the selection string so one row per message is kept before
			// "time ASC" and the limit of 1 are applied.
			selectString = "account = ?  AND folder = ?  AND  ( " + filterString + " )  GROUP BY table_message._id";

			// six "like" placeholders per keyword, after account and folder
			selectionArgs = new String[filterKeywords.length * 6 + 2];
			selectionArgs[0] = account;
			selectionArgs[1] = foldername;
			for (int i = 0; i < filterKeywords.length; i++) {
				for (int j = 0; j < 6; j++) {
					// Each keyword fills six consecutive slots. Example: two keywords give 2*6+2 =
					// 14 arguments, the second keyword at indexes 8 to 13.
					selectionArgs[i * 6 + 2 + j] = "%" + filterKeywords[i] + "%";
				}
			}
		}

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
	 * Builds a message from the current cursor row without moving it. Content fields stay ""
	 * unless loadContent is set, so the cursor may omit content columns only in that case.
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

		boolean seen = cursor.getInt(cursor.getColumnIndex("seen")) == 1 ? true : false;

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
	 * Attachment rows carry their message's columns. Each message is built once per _id and shared
	 * by all its attachments. A null or empty cursor gives an empty list, and the cursor is left
	 * open for the caller.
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
						// Content is skipped, but attachment data is loaded for the message; that
						// happens only the first time each _id is seen.
						msg = getMessageFromCursor(cursor, false, true, isPreviewAttachmentData);
						msgIdMsgMap.put(messageId, msg);
					}
					AttachmentInfo attInfo = getAttachmentInfoFromCursor(cursor);
					// An empty file path picks the constructor without a path, so null and "" are
					// handled the same.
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
	 * Appends the _id, not the uid, of every message in the thread whose flagged value is -1,
	 * newest first.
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
	 * The count and loadIncompleteMessageId must keep the same filter, status 0 or 7 and
	 * fetch_status other than 2, so the count matches the ids returned.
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
	 * Appends at most count ids, newest first, to the caller's list.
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
	 * Merges the folder's messages with pending messages of the same type. Pending rows ignore the
	 * folder. UNION drops rows that are identical in every selected column, and the ORDER BY
	 * applies to the combined result.
	 */
	public void loadMessages(String account, String folder, List<SolnerioMessage> msgs, int type, boolean loadContent) {

		String columns[] = (loadContent) ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;
		String columnStr = android.text.TextUtils.join(", ", columns);
		String pendingColumnStr = "table_pending_message." + android.text.TextUtils.join(", table_pending_message.",
				columns);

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
	 * Despite the variable name, the map is keyed by mail_uid and holds message_id. The uids are
	 * joined straight into the IN list rather than bound, and an empty array yields "IN ()".
	 */
	public HashMap<Long, Long> getPendingNewUidsToMsgIdsMap(String account, String foldername, long[] uids) {
		Cursor cursor;
        cursor = dbHelper.selectWhere("table_tempmsg_mapping",
                                        new String[] {"message_id", "mail_uid"},
                                        "account = ? AND folder = ? AND mail_uid IN (" + TextUtils.join(",", a_2.a(uids)) +  ") ",
                                        new String[] { account, foldername });

		HashMap<Long, Long> msgIdToUidMap = new HashMap<Long, Long>();
		
		if(cursor != null){
			while (cursor.moveToNext()) {
				Long msgIdColumn = cursor.getLong(cursor.getColumnIndex("message_id"));
				msgIdToUidMap.put(cursor.getLong(cursor.getColumnIndex("mail_uid")), msgIdColumn);
			}
			cursor.close();
		}
			
		return msgIdToUidMap;
	}


    /**
     * Resolves local ids to uids, first from pending mappings, then from in-sync messages with
     * status 0. Returns null unless every id is found exactly once.
     */
    public long[] getUidsByMsgIds(String account, String foldername, long[] msgIds) {
        Cursor cursor;
        // uid column can have negative value as long as -messageId
        HashMap<Long, Long> msgIdToUidMap = new HashMap<Long, Long>();
        cursor = dbHelper.selectWhere("table_tempmsg_mapping",
                new String[] {"message_id", "mail_uid"},
                "account = ? AND folder = ? AND message_id IN (" + TextUtils.join(",", a_2.a(msgIds)) +  ") ",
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


        // The second query runs only when the mapping table came up short; ids already found there
        // are skipped.
        if (msgIdToUidMap.size() < msgIds.length) {

            // not all of the msgs have been created
            // find them in message table, and copy their uid and msg id
            cursor = dbHelper.selectWhere("table_message",
                    new String[] {"_id", "mail_uid"},
                    "account = ? AND _id IN (" + TextUtils.join(",", a_2.a(msgIds)) + ") AND status = ?",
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
            // The values come out in HashMap order, not in the order of msgIds, so callers must
            // not pair result positions with input positions.
            Long[] uids = msgIdToUidMap.values().toArray(new Long[msgIds.length]);
            return a_2.a(uids);
        }
    }

	// just like getUidsByMsgIds except for folder... could be refactored
	public PendingNewUidMessage[] getPendingNewUidMsgsByMsgIds(String account, long[] msgIds) {
		Cursor cursor;
		// uid column can have negative value as long as -messageId
		HashMap<Long, PendingNewUidMessage> msgIdToTempMsgMap = new HashMap<Long, PendingNewUidMessage>();
        LogReport.i("getPendingNewUidMsgsByMsgIds", "|a:" + account + "m:" + Arrays.toString(msgIds));
		cursor = dbHelper.selectWhere("table_tempmsg_mapping",
				new String[] {"message_id", "mail_uid", "folder"},
				"account = ? AND message_id IN (" + TextUtils.join(",", a_2.a(msgIds)) +  ") ",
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
                    "account = ? AND _id IN (" + TextUtils.join(",", a_2.a(msgIds)) + ") AND status = ? ",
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
	 * Saves the message's current uid and folder in the mapping table, then marks the message with
	 * status 5 and uid -id. Example: message 42 gets uid -42, which cannot clash with a positive
	 * server uid.
	 */
	public void setMsgAsPendingNewUid(String account, SolnerioMessage msg) {

		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("message_id", msg.getId());
		values.put("mail_uid", msg.getUid());
		values.put("folder", msg.getRemoteFolder());

		long inserted = 0;
		try {
			// A failed insert is only logged; the message row is still switched to pending, and
			// the log shows inserted as 0.
			inserted = dbHelper.insert("table_tempmsg_mapping", values);
		} catch (Exception e) {
			LogUtil.printStackTrace(e);
		}
        LogReport.i("moveMail", "setMsgAsPendingNewUid|a:" + account +
                "|inserted:" + inserted + "|m:" + msg.getId()  +
                "|u:" + msg.getUid() + "|f:" + msg.getRemoteFolder());
		// the message keeps -id as a temporary uid until the real one is known
		values = new ContentValues();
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
	 * Restores every pending message of the account: it writes back the saved uid with status 0,
	 * moves its attachments to the saved uid and folder, then deletes the mapping rows.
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
            if(cursor.moveToFirst()) {
                        msgIds = new long[cursor.getCount()];
                        oldUids = new long[cursor.getCount()];
                        folders = new String[cursor.getCount()];
                        // The arrays are filled in step, so index i always describes the same
                        // mapping row across msgIds, oldUids and folders.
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

                // Only rows still in status 5 in the saved folder are reverted; a message that has
                // since changed status or folder keeps its row.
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
                // Attachments are updated whatever happened to their message row above.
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
            // Ids and uids are joined straight into the SQL, while folders are bound through one
            // "?" each after the account, so deleteArgs has folders.length + 1 entries. The three
            // IN lists are checked separately, not as pairs.
            dbHelper.deleteWhere("table_tempmsg_mapping",
                    "account = ? AND message_id IN (" + TextUtils.join(",", a_2.a(msgIds)) + ") AND mail_uid IN ("
                            + TextUtils.join(",", a_2.a(oldUids)) + ") AND folder IN ("
                            + TextUtils.join(",", Collections.nCopies(folders.length, "?")) + ")",
                    deleteArgs);

        }
    }
}

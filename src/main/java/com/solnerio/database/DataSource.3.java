package com.solnerio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.solnerio.LogReport;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.CustomImapUtil;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.SolnerioUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.a.c.a_2;

/**
 * Simple database manager class to abstract all DB calls.
 */
public class DataSource {
	DatabaseHelper dbHelper;
	Context context;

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

	public void deleteFromTempMessageTable(String account, long[] messageIds) {
		try {
			String query = "account = ? AND message_id IN ("
					+ TextUtils.join(",", a_2.a(messageIds)) + ")";
			String[] parameter = { account };
			dbHelper.deleteWhere("table_tempmsg_mapping", query, parameter);
		} catch (Exception e) {
			LogUtil.printStackTrace(e);
		}
	}

	public int[] updatePendingNewUidMessageMapping(String account,
			long[] messageIds, long[] oldUids, String oldFolder,
			long[] newUids, String newFolder) {

		// One entry per message: result[i] is the number of rows updated for messageIds[i], so 0
		// means no row matched the old UID and folder. oldUids and newUids must be at least as
		// long as messageIds.
		int[] result = new int[messageIds.length];
		for (int i = 0; i < messageIds.length; i++) {
			ContentValues cv = new ContentValues();
			cv.put("mail_uid", newUids[i]);
			cv.put("folder", newFolder);

			// Matching on the old UID and folder as well as the message id leaves the row alone if
			// it was already moved or changed, so a repeated call updates nothing.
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
		long lastUid = getLatestMessageUID(account, oldFolder, false);
		if (lastUid == -1) {
			LogUtil.e("DataSource", "updateMsg|reset sync record|a:" + account
					+ "|f:" + oldFolder);
			// The lookup runs after every row has been moved, so it sees the folder's state after
			// the move; -1 means the folder has no message UID left and its sync record is
			// dropped.
			deleteSyncRecord(account, oldFolder);
		}
		return result;
	}

	public void loadMessagesInGroup(String account,
			List<SolnerioMessage> msgList, long groupId, long lastLoadedTime,
			boolean fullContentReq) {
        long[] threadIds = findThreadIdByGroupId(groupId);
        // With no threads in the group nothing is queried and msgList is left unchanged.
        if (threadIds != null && threadIds.length > 0) {
            // The thread ids are joined into the SQL text rather than bound, so the list cannot be
            // empty; the length check above guarantees at least one id, e.g. "(4, 9)".
            String threadIdsStr = "(" + TextUtils.join(", ", a_2.a(threadIds)) + ")";
            String[] columns_no_raw_data = fullContentReq ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;
            String str1 = TextUtils.join(", ", columns_no_raw_data);
            String str2 = TextUtils.join(", table_pending_message.", columns_no_raw_data);
            str2 = "table_pending_message." + str2;
            // UNION merges the same selected columns from the synced and pending tables and drops
            // duplicate rows; ORDER BY applies to the combined result. Only messages newer than
            // lastLoadedTime are returned.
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
            // Account and time are bound twice, once for each half of the UNION, in the order
            // their placeholders appear.
            String parameters[] = {account,
                    String.valueOf(lastLoadedTime),
                    account,
                    String.valueOf(lastLoadedTime)};
            _loadMessages(account, msgList, query, parameters, fullContentReq);
        }
    }

	/**
	 * Builds a SQL fragment that filters rows by their labels column for a folder alias. Providers
	 * spell labels differently: provider 0 uses backslash names such as \Inbox, provider 2 uses
	 * Deleted instead of Trash, provider 3 uses an upper-case INBOX, and provider 5 reads names
	 * from the account's folder mapping. An unknown provider yields an empty string.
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
				// In the Java source "\\" is a single backslash, so the SQL pattern contains
				// \Inbox.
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
				// Any other alias is matched by its JSON form inside the labels text. Doubling
				// single quotes keeps the literal from ending early when the fragment is pasted
				// into SQL.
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
		case 5:
			CustomImapUtil.CustomImapFolderMapping mapping = CustomImapUtil
					.getFolderMappingObj(context, account);
			if (labelAlias.equals(MailFolderConst.WEMAIL_INBOX)
					|| labelAlias.equals(MailFolderConst.WEMAIL_SENT)) {
				// Mapping names come from the account's settings, so their quotes are doubled
				// before being embedded in SQL.
				labelCriteria = "(labels LIKE '%" + mapping.inbox.replace("'", "''") + "%' ";
				// The sent and trash clauses are added only when the mapping defines those
				// folders, so an account with no trash folder has no trash exclusion.
				if (mapping.hasSent()) {
					labelCriteria += "OR labels LIKE '%" + mapping.sent.replace("'", "''") + "%'";
				}
				labelCriteria += ")";
				if (mapping.hasTrash()) {
					labelCriteria += " AND labels NOT LIKE '%" + mapping.trash.replace("'", "''")
							+ "%' ";
				}
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_TRASH)) {
				labelCriteria = "labels LIKE '%" + mapping.trash.replace("'", "''") + "%'";
			} else if (labelAlias.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
				// The parentheses wrap the whole archive condition, including the optional trash
				// exclusion.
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

	public void loadSelfNotes(Account account, String labelAlias,
			List<SolnerioMessage> msgList, long lastLoadedTime,
			boolean fullContentReq) {
		// Self notes are the messages in the account's self-note group; labelAlias narrows them
		// further by folder.
		long groupId = SolnerioUtil.getSelfNoteGroupId(this, account);
		long[] threadIds = findThreadIdByGroupId(groupId);
		if (threadIds != null && threadIds.length > 0) {
            String threadIdsStr = "("
                    + TextUtils.join(", ", a_2.a(threadIds))
                    + ")";
            String[] columns_no_raw_data = fullContentReq ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;
            String str1 = TextUtils.join(", ", columns_no_raw_data);
            String str2 = TextUtils.join(", table_pending_message.", columns_no_raw_data);
            str2 = "table_pending_message." + str2;
            String labelCriteria = getSelfNoteLabelCriteria(
					account.getProvider(), labelAlias);

			LogUtil.e("DataSource", "load self note!!!!!!! - labelCriteria: " + labelCriteria);
            LogUtil.e("DataSource", "load self note!!!!!!! - threadIdStr: " + threadIdsStr);
            // An empty criteria string (from an unknown provider) adds no filter at all instead of
            // a dangling AND.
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
	 * Loads self notes for all accounts at once, without filtering by account, and returns the
	 * group ids that were used.
	 */
	public long[] loadUnifiedSelfNotes(List<Account> accounts,
			String labelAlias, List<SolnerioMessage> msgList,
			long lastLoadedTime, boolean fullContentReq) {
		long[] groupId = SolnerioUtil.getUnifiedSelfNoteGroupId(this, accounts);
		long[] threadIds = findThreadIdsByGroupIds(groupId);
		if (threadIds != null && threadIds.length > 0) {
			String threadIdsStr = "("
					+ TextUtils.join(", ", a_2.a(threadIds))
					+ ")";
            String[] columns_no_raw_data = fullContentReq ? DatabaseHelper.allMessageWithoutRawColumns : DatabaseHelper.allMessageWithoutRawColumnsWithoutContent;
            String str1 = TextUtils.join(", ", columns_no_raw_data);
            String str2 = TextUtils.join(", table_pending_message.", columns_no_raw_data);
            str2 = "table_pending_message." + str2;
            // Each account may use a different provider, so the label filter accepts any
            // provider's spelling.
            String labelCriteria = getUnifiedSelfNoteLabelCriteria(labelAlias);
			if(!TextUtils.isEmpty(labelCriteria)){
				labelCriteria = " AND " + labelCriteria;
			}
			// This query has no account filter; only the thread ids limit which accounts' rows
			// appear.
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
			String parameters[] = { String.valueOf(lastLoadedTime),
					String.valueOf(lastLoadedTime) };
			_loadMessages(msgList, query, parameters, fullContentReq);
		}
		return groupId;
	}

	/**
	 * ORs together the self-note label criteria of providers 0 to 3, so that
	 * label spellings of every provider (e.g. \Sent and Sent) match.
	 */
	private String getUnifiedSelfNoteLabelCriteria(String labelAlias) {
		// Each provider's fragment sits in its own parentheses, so its AND binds before the OR
		// that joins them.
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
	 * Like getLabelCriteria, but for self notes the inbox and promotion aliases also include sent
	 * mail, and the sent alias has its own branch. Provider 5 is not handled and gets an empty
	 * string.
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
	 * Static form of the all-mail filter: trash or deleted labels are excluded, and an unknown
	 * provider gets an empty string.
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
	 * The caller owns the returned cursor and must close it; it is ordered newest first.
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
		// Every entry is the same clause, so joining them with OR gives one parenthesised pair of
		// placeholders per account.
		String[] whereClauses = new String[accounts.length];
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

		// A limit of zero or less leaves the query unbounded.
		if (limit > 0) {
			query += " LIMIT " + limit;
		}
		// Two bound arguments per account, in the same order as the placeholders in each
		// whereClauses entry; e.g. 3 accounts give 6 args.
		String[] args = new String[accounts.length * 2];
		int index = 0;
		for (String account : accounts) {
			args[index++] = account;
			// The second argument matches send_from values ending in "||" followed by the account,
			// which selects messages the account sent itself.
			args[index++] = "%||" + account;
		}

		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery(query, args);
		DebugLogger.d("getLoadRecentMessagesCursor!!! - count: "
				+ cursor.getCount());
		return cursor;
	}

	/**
	 * Returns 0 when the query yields no row.
	 */
	public int getMessageCount(String[] accounts) {
		int count = 0;
		// One "account = ?" per account, bound to the accounts array directly. An empty array
		// would leave "where" with nothing after it.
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
	 * Appends groupId to the member's list, creating the list first, and never adds the same id
	 * twice.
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
}

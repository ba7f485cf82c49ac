package com.solnerio.database;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;

import com.solnerio.CrashReport;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.event.EventDispatcher;
import com.solnerio.event.type.GroupsChangedEvent;
import com.solnerio.exception.TransformPendingTaskFailException;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.GroupingHelper;
import com.solnerio.helper.NotificationHelper;
import com.solnerio.mail.task.DeleteMailTaskArgument;
import com.solnerio.mail.task.FlagTaskArgument;
import com.solnerio.mail.task.IdleTaskArgument;
import com.solnerio.mail.task.MoveMailTaskArgument;
import com.solnerio.mail.task.Task;
import com.solnerio.model.Account;
import com.solnerio.model.MailFolder;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.service.controller.ResultIntentHelper;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DataSource {
	Context context;
	DatabaseHelper dbHelper;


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

	public long addStartIdleTask(String account) {
		// Start and stop both use action 13 at priority 2. Only the IdleTaskArgument value tells
		// them apart.
		return _addTask(account, 13, JsonUtil.toJson(new IdleTaskArgument(0)), 2);
	}

	public long addStopIdleTask(String account) {
		return _addTask(account, 13, JsonUtil.toJson(new IdleTaskArgument(1)), 2);
	}

	/**
	 * Returns 0 when the insert throws, while _addPendingTask returns -1 on the same failure.
	 * Callers have to check for the right value.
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
	 * The arguments must match the stored JSON string exactly, so the same values serialized in a
	 * different field order will not match. Returns -1 when no task matches.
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

	public boolean isLoadMailByLabelTaskInQueue(String account, String label, int requestCode) {
		boolean taskExist = false;
		Cursor cursor = dbHelper.selectWhere("table_task", new String[]{"_id"},
				"account = ? AND arguments LIKE ? AND arguments LIKE ? ", new String[]{account, "%\"label\":" + JsonUtil.toJson(label) + "%",
				"%\"requestCode\":" + JsonUtil.toJson(requestCode) + "%"});
		// A cursor with no rows still means no matching task.
		if (cursor != null) {
			taskExist = true;
			if (!cursor.moveToFirst()) taskExist = false;
			cursor.close();
		}
		return taskExist;
	}

	/**
	 * The column indexes assume the order of DatabaseHelper.allTaskColumns and
	 * allPendingTaskColumns: id, account, action, insert time, arguments, priority.
	 */
	public Task getTaskFromCursor(Cursor cursor) {
		Task task = new Task(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getLong(3), cursor.getString(4), cursor.getInt(5));
		return task;
	}

	public Task getNextTask(String account) {
		// The lowest priority value runs first, and tasks with equal priority run oldest first.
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

	public Task dequeuePendingTask(String account) {
		// Pending tasks are ordered by insert time only, so their priority is ignored. The task is
		// read here but not removed; use deletePendingTask for that.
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

	public long movePendingTaskToTask(String account, Task task) throws TransformPendingTaskFailException {
		Task _task = transformPendingTaskToTask(account, task);
		return _addTask(account, _task.action, _task.arguments, _task.priority);
	}

	/**
	 * Action 0 is passed through unchanged, and any action not listed gives null. The message ids
	 * stored in a pending task are resolved into UIDs of the source folder here, just before the
	 * task is queued.
	 */
	private Task transformPendingTaskToTask(String account, Task task) throws TransformPendingTaskFailException {
		switch (task.action) {
		case 0:
			break;

		case 8:
			MoveMailTaskArgument arguments = JsonUtil.parseFromJson(task.arguments, MoveMailTaskArgument.class);
			arguments.uids = getUidsByMsgIds(account, arguments.fromFolder, arguments.msgIds);

			// A move without resolved UIDs is rejected. The flag case below accepts a null result.
			if (arguments.uids == null) throw new TransformPendingTaskFailException();

			task.arguments = JsonUtil.toJson(arguments);
			break;

		case 1:
			FlagTaskArgument fArguments = JsonUtil.parseFromJson(task.arguments, FlagTaskArgument.class);
			fArguments.uids = getUidsByMsgIds(account, fArguments.folder, fArguments.msgIds);
			task.arguments = JsonUtil.toJson(fArguments);
			break;

		default:
			task = null;
			break;
		}
		return task;
	}

	public boolean isAllMailExist(String account) {
		boolean isUpdateValid = true;
		// The Java escape leaves one backslash, so the pattern matches the \AllMail attribute text
		// anywhere inside folder_attribute.
		String[] whereArgs = { account, "%\\AllMail%" };
		Cursor cursor = dbHelper.selectWhere("table_folder", null, "account = ? AND folder_attribute like ?", whereArgs);
		if (cursor != null && cursor.getCount() > 0) {
			isUpdateValid = true;
			cursor.close();
		} else {
			isUpdateValid = false;
		}
		return isUpdateValid;
	}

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

	public HashMap<String, ArrayList<String>> getFolderList(ArrayList<Account> accountList, HashMap<String, ArrayList<String>> list) {
		// The first account uses the initial clause, and each further account adds an OR term, so
		// whereArgs lines up with the placeholders.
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

				// The caller must already have put a list in the map for every account, because
				// rows of an account without one cannot be added.
				ArrayList<String> folderList = list.get(account);

				// System folders of the account's provider are left out of the list.
				if (!MailFolderConst.isSystemFolder(provider, folder)) {
					folderList.add(folder);
					DebugLogger.d("movefolder = Account:" + account + " | folder:" + folder);
				}

			}
		}
		if (cursor != null) cursor.close();
		return list;
	}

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

	public void updateMailFolderList(String account, ArrayList<MailFolder> mailFolders) {
		ArrayList<MailFolder> list = getMailFolderList(account);
		// The transaction is non-exclusive, so other connections can still read while the folder
		// table is rewritten. Any exception is only printed, and endTransaction then rolls back
		// every delete and insert made here, leaving the old folder rows as they were.
		dbHelper.getWritableDatabase().beginTransactionNonExclusive();
		try {
			// delete folders from db that don't exist in current mailFolders
			// list
			for (Iterator iterator = list.listIterator(); iterator.hasNext();) {

				final MailFolder mailFolder = (MailFolder) iterator.next();
				final long mailFolderUidValidity = mailFolder.getUidValidity();

				// A stored uidvalidity of 0 cannot be matched by value, so such a row is always
				// dropped by its name. If the folder is still in mailFolders, the second loop
				// inserts it again.
				if (mailFolderUidValidity == 0l) {
					dbHelper.deleteWhere("table_folder", "account = ? AND folder = ?", new String[] { account, mailFolder.getName() });
					iterator.remove();

				} else if (!mailFolders.contains(mailFolder)) {

					// This delete matches on uidvalidity rather than name, so it removes every row
					// of this account that has the same uidvalidity.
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
					// Attributes are stored in Arrays.toString form, and getMailFolderList reads
					// them back with TextUtil.fromString.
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
		// Every thread's group id is collected before GroupingHelper.updateThread changes it.
		// Reading it afterwards could miss the group that has just lost messages.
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
		// Groups are updated only after all threads are updated, so each group is rebuilt once
		// from its final threads. The set also means a group shared by several threads is updated
		// only once.
		for (Iterator iterator = affectedGroups.iterator(); iterator.hasNext();) {
			groupId = (long) iterator.next();
			DebugLogger.d("g:" + groupId + " updating affected group");
			GroupingHelper.updateGroup(this, account, groupId);
		}
	}

	public void deleteLabel(com.solnerio.model.Account account, String label, long uidvalidity) {
		String email = account.getEmail();
		DebugLogger.d("deleteLabel a:" + email + "|f:" + label + "|v:" + uidvalidity);
		int provider = account.getProvider();
		int folderDeleted = dbHelper.deleteWhere("table_folder", "account = ? AND folder = ? AND folder_uidvalidity = ?",
				new String[]{email, label, String.valueOf(uidvalidity)});

		// Sync records of a label are keyed by the request code made from email, provider and
		// label, not by folder name.
		int labelDeleted = dbHelper.deleteWhere("table_sync_record", "account = ? AND request_code = ?",
				new String[]{email, String.valueOf(GroupCardUtil.getRequestCode(email, provider, label))});

		DebugLogger.e("deleteLabel " + "labelDeleted amount :" + labelDeleted + "|folderDeleted amount:" + folderDeleted + "|v:" + uidvalidity + "|f:" + label);
	}

	public int[] getStats() {
		// Only one account's figures are reported. The first account that has groups is taken, and
		// after that an account replaces it only when its percentage saved is strictly higher.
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
					// The ratio is rounded half-up to two decimals before scaling. Example: 20
					// groups and 100 messages give 1 - 0.2 = 0.80, which is 80.
					int percentSaved = Math.round(new BigDecimal(1 - (float) numGroups / numMessages).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() * 100);
					DebugLogger.d("a:" + account + "|%saved:" + percentSaved + "|" + numMessages + "|" + numGroups);
					if ((stats[0] == 0 && stats[1] == 0) || stats[2] < percentSaved) {
						// Example: (100 - 20) / 4 = 20 savedTies, and the savedTime below is
						// (int)(20 / 12 + 0.5) = 2. The 0.5 makes the cast round to the nearest
						// whole number.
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

	private void postEvent(Object obj) {
		EventDispatcher.post(obj);
	}

	private void notifyGroups() {
		EventDispatcher.post(new GroupsChangedEvent());
	}

	private class PreviewCallback implements CursorCallback {
		CharSequence[] previews;
		ArrayList<CharSequence> previewsList;
		ArrayList<Long> threadIdList;

		@Override
		public void onQuery() {
			previewsList = new ArrayList<CharSequence>();
			threadIdList = new ArrayList<Long>();
		}

		/**
		 * Every row adds one preview, but a thread id is added only the first time it is seen, so
		 * the two lists can differ in length. Thread ids keep first-seen order.
		 */
		@Override
		public void onCursorIterating(Cursor cursor) {
			Member[] from = Member.deserializeToMemberArray(cursor.getString(cursor.getColumnIndex("send_from")));
			String subject = cursor.getString(cursor.getColumnIndex("subject"));
			SpannableStringBuilder excerpt = NotificationHelper.getSingleMessagePreview(context, subject, from);
			previewsList.add(excerpt);

			long threadid = cursor.getLong(cursor.getColumnIndex("thread_id"));
			if (!threadIdList.contains(threadid)) {
				threadIdList.add(threadid);
			}
		}

		@Override
		public void onCursorClosed() {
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

	private interface CursorCallback {
		public void onQuery();

		public void onCursorIterating(Cursor cursor);

		public void onCursorClosed();
	}
}

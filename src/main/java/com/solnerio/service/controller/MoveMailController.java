/*
 * Moves messages between server folders and keeps local tables in step. moveMail times the move
 * and skips all work for a null account or an empty UID list. Otherwise it asks the IMAP client to
 * copy and delete, maps the moved UIDs to local message ids, removes those ids from the temporary
 * message table, and sends the timing to analytics. rollbackFolderAndLabelMove restores the folder
 * and label of stored messages in one database transaction, then recomputes their threads and
 * groups.
 */
package com.solnerio.service.controller;

import android.content.Context;
import android.database.SQLException;

import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.database.DataSource;
import com.solnerio.exception.CannotConnectToIMAPHostException;
import com.solnerio.exception.MoveMailByCopyDeleteException;
import com.solnerio.helper.GroupingHelper;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TimeEvent;
import com.solnerio.util.TimerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.mail.MessagingException;

public class MoveMailController extends MailServiceComponent {

	public MoveMailController(Context c, DataSource ds) {
		super(c, ds);
	}

	public void moveMail(final IMAPClient client, Account a, long[] uids,
			String oldFolder, String newFolder, int rc)
			throws MessagingException, CannotConnectToIMAPHostException, MoveMailByCopyDeleteException {
		DebugLogger.wtf("moveMail");
		// The account's email is read here before the null check below, so a null account is
		// guarded at this line.
		TimeEvent timeEvent = new TimeEvent("move_mail",
				a != null ? a.getEmail() : null, a != null ? a.getProvider() : 0);
		TimerUtil.recordStartTime(timeEvent.toString());
		// Both early exits drop the timer entry and send no timing to analytics.
		if (accountNotAvaliable(a)) {
			DebugLogger.e("a:null");

			TimerUtil.removeTimeEvent(timeEvent.toString());

		} else if (uids == null || uids.length == 0) {

			TimerUtil.removeTimeEvent(timeEvent.toString());

		} else {
			DataSource ds = getDS();
			DebugLogger.d("a:" + a + "|" + oldFolder + " to " + newFolder
					+ "|u:" + Arrays.toString(uids));
			// If this throws, the method ends before any local table is touched.
			client.moveMailByCopyDelete(a, uids, oldFolder, newFolder);

			// The map is looked up with each UID in the order of uids, so messageIds lines up
			// index for index with uids.
			HashMap<Long, Long> pendingMoveFileMap = ds
					.getPendingNewUidsToMsgIdsMap(a.getEmail(), oldFolder, uids);
			long[] messageIds = new long[uids.length];
			int i = 0;
			for (long uid : uids) {
				messageIds[i] = pendingMoveFileMap.get(uid);
				i++;
			}
			ds.deleteFromTempMessageTable(a.getEmail(), messageIds);

			Integer duration = TimerUtil.getDuration(timeEvent.toString());
			TimerUtil.removeTimeEvent(timeEvent.toString());
			// The label sent with the timing is the number of UIDs moved, e.g. 3 for a
			// three-message move.
			GATrackerManager.sendTiming(timeEvent.getAction(), duration,
					timeEvent.getProvider(), String.valueOf(uids.length));
		}
	}

	public void rollbackFolderAndLabelMove(Account a, ArrayList<Long> ids,
			String oldFolderName) {
		// Provider 0 restores \Inbox for messages returning to \AllMail and \Trash for any other
		// folder; other providers use the folder name itself as the label.
		String oldLabel;
		if (a.getProvider() == 0) {
			if (oldFolderName.equals("\\AllMail")) {
				oldLabel = "\\Inbox";
			} else {
				oldLabel = "\\Trash";
			}
		} else {
			oldLabel = oldFolderName;
		}

		String email = a.getEmail();

		LogReport.e("moveMail", "rollback fail to copy a:" + email + "|msgId:"
				+ ids + "| change back to folder:" + oldFolderName + " label:"
				+ oldLabel);

		ArrayList<Long> threadIds = new ArrayList<>();
		ArrayList<Long> groupIds = new ArrayList<>();

		try {
			// The folder and label update and the thread and group updates share one transaction,
			// so after an SQLException none of them is kept, because setTransactionSuccessful is
			// never reached.
			getDS().getDbHelper().getWritableDatabase().beginTransaction();

			getDS().updateFolderAndLabelByMessageIds(email, ids, oldFolderName,
					new String[] { oldLabel });

			List<SolnerioMessage> msgs = getDS()
					.loadMessagesByMessageIds(a.getEmail(), ids, false);

			for (SolnerioMessage m : msgs) {
				threadIds.add(m.getThreadId());
			}

			// A thread shared by several messages appears once per message and is updated that
			// many times; group ids are gathered during this pass, so all group updates follow all
			// thread updates.
			for (long id : threadIds) {
				GroupingHelper.updateThread(getDS(), a.getEmail(), id);
				groupIds.add(getDS().findGroupIdByThreadId(id));
			}

			for (long id : groupIds) {
				GroupingHelper.updateGroup(getDS(), a.getEmail(), id);
			}

			getDS().getDbHelper().getWritableDatabase().setTransactionSuccessful();
		
		} catch (SQLException ex) {
			CrashReport.logHandledException(ex);
			LogUtil.printStackTrace(ex);
		} finally {
			getDS().getDbHelper().getWritableDatabase().endTransaction();
		}
	}

}

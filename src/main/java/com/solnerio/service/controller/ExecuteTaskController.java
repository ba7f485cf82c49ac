/*
 * Runs a per-account queue of mail tasks stored in DataSource, one background worker thread per
 * account email. executeTasks starts the worker, which takes tasks in turn and passes each to
 * handleTask. handleTask parses the task's JSON arguments by action code and calls the matching
 * controller. A task is deleted after it succeeds, or after repeated failures. When the worker
 * finishes, queued outgoing messages are either sent or marked failed. Three concurrent maps keyed
 * by email hold the running flag, the worker thread and the task in hand. The single
 * pendingTaskExecuting field lets tasks from the separate pending queue enter the main queue one
 * at a time.
 */
package com.solnerio.service.controller;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import javax.mail.AuthenticationFailedException;
import com.solnerio.AccountLogReport;
import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.exception.CannotConnectToIMAPHostException;
import com.solnerio.exception.CannotConnectToSMTPHostException;
import com.solnerio.exception.TransformPendingTaskFailException;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.NotificationHelper;
import com.solnerio.mail.IMAPClient;
import com.solnerio.mail.LocalPushManager;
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
import com.solnerio.util.DebugLogger;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.MailFolderHelper;
import com.solnerio.util.TimeEvent;
import com.solnerio.util.TimerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class ExecuteTaskController extends MailServiceComponent {

	private static final String TAG = "ExecuteTaskController";

	private SearchMailController mSearchMailController;
	private LoadOtherMailController mLoadOtherMailController;
	private SyncController mSyncController;
	private SendMailController mSendMailController;
	private MoveMailController mMoveMailController;
	private DeleteMailController mDeleteMailController;
	private CheckNewMailController mCheckNewMailController;
	private WeMailBackendController mWeMailBackendController;
	private ListFolderController mListFolderController;
	private LoadOldMailController mLoadOldMailController;
	private FetchContentController mFetchContentController;
	private FetchFlagsController mFetchFlagsController;
	private NoConnectionListener mNoConnectionListener;
	private IdleController mIdleController;
	private LocalPushManager mLocalPushManager;

	private ResultIntentHelper mResultIntentHelper;

	/**
	 * Id of the queued task made from the latest pending task, or -1 when none is waiting. This is
	 * one field for the whole controller, not one per account. It is set by movePendingTaskToTask
	 * and cleared by the worker once that task is deleted.
	 */
	private long pendingTaskExecuting = -1;

	/**
	 * True while a worker thread runs for the email. A missing entry and false both mean no worker
	 * is running.
	 */
	private ConcurrentHashMap<String, Boolean> executingTaskFlags = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Latest worker thread started for each email, read by interruptCurrentTask.
	 */
	private ConcurrentHashMap<String, Thread> taskThreadMap = new ConcurrentHashMap<String, Thread>();
	/**
	 * Task most recently given to handleTask for each email. The entry is removed when the worker
	 * ends, and getCurrentTask reads it.
	 */
	private ConcurrentHashMap<String, Task> taskMap = new ConcurrentHashMap<String, Task>();

	public ExecuteTaskController(Context context, DataSource ds,
								 NoConnectionListener noConnectionListener,
								 SearchMailController searchMailController,
								 LoadOtherMailController loadOtherMailController,
								 SyncController syncController,
								 SendMailController sendMailController,
								 MoveMailController moveMailController,
							   	 CheckNewMailController checkNewMailController,
								 WeMailBackendController weMailBackendController,
							     DeleteMailController deleteMailController,
							     FetchContentController fetchContentController,
							     FetchFlagsController fetchFlagsController,
							     LoadOldMailController loadOldMailController,
								 ResultIntentHelper resultIntentHelper) {
		super(context, ds);
		mNoConnectionListener = noConnectionListener;
		mSearchMailController = searchMailController;
		mLoadOtherMailController = loadOtherMailController;
		mSyncController = syncController;
		mSendMailController = sendMailController;
		mMoveMailController = moveMailController;
		mDeleteMailController = deleteMailController;
		mCheckNewMailController = checkNewMailController;
		mWeMailBackendController = weMailBackendController;
		// ListFolderController, IdleController and LocalPushManager are built here rather than
		// passed in. The push manager is handed the idle controller it drives.
		mListFolderController = new ListFolderController(context, ds);
		mLoadOldMailController = loadOldMailController;
		mFetchContentController = fetchContentController;
		mFetchFlagsController = fetchFlagsController;

		mResultIntentHelper = resultIntentHelper;

		mIdleController = new IdleController(context, ds);
		mLocalPushManager = new LocalPushManager(context, mIdleController);
	}

	/**
	 * Interrupts only while the running flag is true; a missing flag counts as false.
	 * Thread.interrupt only sets the interrupt status or wakes an interruptible blocking call. The
	 * worker loop never checks that status itself, so the effect depends on the controller call in
	 * progress.
	 */
	public void interruptCurrentTask(Account account) {
		boolean executingCurrentTask = executingTaskFlags.get(account.getEmail()) != null ? executingTaskFlags.get(account.getEmail()) : false;
		if(executingCurrentTask) {
			Thread taskThread = taskThreadMap.get(account.getEmail());
			if(taskThread != null) {
				taskThread.interrupt();
			}
		}
	}

	/**
	 * Interrupts only when a task is in hand, its action differs from expectedAction and the task
	 * allows it. For example, a running action 4 with expected 3 is interrupted. A running 3 is
	 * left alone, and so is a worker with no task recorded.
	 */
	public void interruptIfCurrentTaskIsNot(Account account, int expectedAction) {
		Task currentTask = taskMap.get(account.getEmail());
		if(currentTask != null) {
			if(currentTask.action != expectedAction && currentTask.canBeInterrupted()) {
				interruptCurrentTask(account);
			}
		}
	}

	public void executeTasks(final Account account) {
		if(accountNotAvaliable(account)) {
			LogReport.d(TAG, "account = null");
			return;
		}
		// put gives the flag as it was, so of two calls at the same moment only one starts a worker
		boolean executingCurrentTask = Boolean.TRUE.equals(executingTaskFlags.put(account.getEmail(), true));
		if(executingCurrentTask){
			LogUtil.d(TAG, "executeTasks|a:" + account.getEmail() + "|already executing");
			return;
		}
		Thread task = new Thread() {
			@Override
			public void run() {
				Task currentTask  = null;
				try {
					// Lowers the worker's priority so queue processing yields to foreground work.
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					DataSource ds = getDS();
					ResultIntentHelper resultIntentHelper = getResultIntentHelper();
					int tryToRunTaskCount = 0;
					// A normal exit leaves currentTask null. Each break leaves it holding the
					// failed task, and the code after the loop and the finally block both test
					// this.
					while ((currentTask = ds.getNextTask(account.getEmail())) != null) {
						refreshDebugLayout();
						ds.getTaskCountExcept(account.getEmail(), -1);
						try {
							AccountLogReport.i(TAG, account.getEmail(), "taskId:" + currentTask.id, "taskAction:" + currentTask.action,  "taskTime:" + currentTask.time, "taskAccount:" + currentTask.account);
							handleTask(account, currentTask);
							// When the finished task came from the pending queue, the marker is
							// cleared and the next pending task is moved in. This keeps at most
							// one converted pending task in the queue.
							if (pendingTaskExecuting == currentTask.id) {
								pendingTaskExecuting = -1;
								movePendingTaskToTask(account);
							}
							LogUtil.i(TAG, "deleteTask:" + currentTask.id + "|" + currentTask.action + "|" + currentTask.account + "|" + currentTask.arguments);
							// Deletion happens only after handleTask returns. A task that throws
							// stays in the queue and can be picked again on the next pass.
							ds.deleteTask(currentTask.id);
							tryToRunTaskCount = 0;
							resultIntentHelper.sendAuthenticationSuccessIntent(account.getEmail());
						} catch (AuthenticationFailedException e) {

							resultIntentHelper.sendAuthenticationErrorIntent(account.getEmail(), e.getMessage());
							AccountLogReport.e(TAG, account.getEmail(), "AuthenticationFailedException in handleTask", "taskId:" + currentTask.id, "taskAction:" + currentTask.action, "taskAccount:" + currentTask.account);
							break;
						} catch (Exception e) {

							// With no network the loop stops and the task is kept for a later run,
							// with no retry counted.
							if (!hasNetwork()) {
								// break if No connection
								mNoConnectionListener.onNoConnection();
								break;
							}

							// tryToRunTaskCount counts consecutive failures and is reset after any
							// success or drop. Failures one to four raise it from 0 to 4. The
							// fifth failure sees 4 > 3 and deletes the task, so a task is
							// attempted at most five times.
							AccountLogReport.e(TAG, account.getEmail(), "retryCount:" + tryToRunTaskCount, "e:" + e.toString());
							LogUtil.printStackTrace(e);
							// Number of try exceed, drop the task and proceed to next task
							if (tryToRunTaskCount > 3) {
								AccountLogReport.e(TAG, account.getEmail(), "reached maximum try", "taskId:" + currentTask.id, "taskAction:" + currentTask.action, "taskAccount:" + currentTask.account);
								// A dropped task that came from the pending queue still releases
								// the marker, so the next pending task can move in.
								if (pendingTaskExecuting == currentTask.id) {
									pendingTaskExecuting = -1;
									movePendingTaskToTask(account);
								}
								LogUtil.v(TAG, "deleteTask:" + currentTask.id + "|" + currentTask.action + "|" + currentTask.account + "|" + currentTask.arguments);
								ds.deleteTask(currentTask.id);
								tryToRunTaskCount = 0;
							} else {
								tryToRunTaskCount++;
							}

							// Don't log the known connection errors
							if (!(e instanceof CannotConnectToIMAPHostException)
									&& !(e instanceof CannotConnectToSMTPHostException)) {
								CrashReport.logHandledException(e);
							}
						}
					}
					refreshDebugLayout();
					// A loop that ended on an empty queue got through every task, so messages
					// waiting to be sent are tried now. If it stopped early, the waiting messages
					// are marked as failed instead.
					if (currentTask == null) {
						LogUtil.e(TAG, "executeTasks|0 tasks");
						tryToSendAllPendingToSendMessage(account);
					} else {
						// The returned count is only used in the log line below.
						int failedCount = ds.updateAllPendingSendMessagesToFail(account.getEmail());
						NotificationHelper.updateFailToSendNotification(getContext(), account.getEmail());
						AccountLogReport.e(TAG, account.getEmail(), "more than 1 tasks left. Update "+ failedCount + " pending to send messages to FailedToSend and update notification");
					}
				} catch(Exception e) {
					DebugLogger.d("autoload: "+e.getMessage());
				} finally {
					// The flag is cleared before the queue is checked again. A concurrent
					// executeTasks call that starts a worker in between is arbitrated by the put
					// in executeTasks, so only one of the two starts a thread.
					executingTaskFlags.put(account.getEmail(), false);
					taskMap.remove(account.getEmail());
					// A task queued after the loop ended found this worker still running: start
					// one for it.
					if (currentTask == null && getDS().getNextTask(account.getEmail()) != null) {
						// This is skipped after a break, so an authentication error or lost
						// network does not at once start another worker on the same task.
						executeTasks(account);
					}
				}
			}
		};
		DebugLogger.d("autoload: put thread = " + task.getId());
		// The thread is stored before start(), so a worker started from its finally block is
		// stored after it and is not replaced by this one.
		taskThreadMap.put(account.getEmail(), task);
		task.start();

	}

	/**
	 * Works only when no converted pending task is outstanding. Each pending task taken from the
	 * queue is deleted whether or not conversion worked. Conversion stops at the first success.
	 * For example, if A fails and B becomes queued task 42, both are deleted and
	 * pendingTaskExecuting is 42. The worker calls this again after task 42.
	 */
	public void movePendingTaskToTask(Account account) {
		Task task;
		if (pendingTaskExecuting == -1) {
			DataSource ds = getDS();
			do {
				task = ds.dequeuePendingTask(account.getEmail());
				if (task != null) {
					AccountLogReport.i("movePendingTask", account.getEmail(), "id:" + task.id, "action:" + task.action, "task.account:" + task.account, "args:" + task.arguments);
					try {
						// When this throws, the assignment does not happen and the marker stays
						// -1, so the loop tries the next pending task.
						pendingTaskExecuting = ds.movePendingTaskToTask(account.getEmail(), task);
					} catch (TransformPendingTaskFailException e) {
						// move mail task
						if (task.action == 8) {
							MoveMailTaskArgument args = JsonUtil.parseFromJson(task.arguments, MoveMailTaskArgument.class);
							// Convert from long[] to ArrayList<Long>
							ArrayList<Long> mids = new ArrayList<Long>();
							if(args.msgIds != null) {
								for(long mid: args.msgIds) {
									mids.add(mid);
								}
							}
							mMoveMailController.rollbackFolderAndLabelMove(account, mids, args.fromFolder);
						}
						AccountLogReport.e("movePendingTask", account.getEmail(), "movePendingTask failed. Invalid pending task. Delete the pending task and get a new one");
						CrashReport.logHandledException(e);
						LogUtil.printStackTrace(e);
					} catch (Exception e) {
						AccountLogReport.e("movePendingTask", account.getEmail(), "movePendingTask failed. Invalid pending task. Delete the pending task and get a new one");
						CrashReport.logHandledException(e);
						LogUtil.printStackTrace(e);
					}
					AccountLogReport.i("movePendingTask", account.getEmail(), "id:" + pendingTaskExecuting);
					ds.deletePendingTask(task.id);
				}
			} while (task != null && pendingTaskExecuting == -1);
			// Reached only when the pending queue is empty, not when a task was converted.
			if(task == null) {
				ds.updatePendingNewUidMsgToInSync(account.getEmail());
			}
		} else {
			AccountLogReport.i("movePendingTask", account.getEmail(), "Wait for pending task to finish id:" + pendingTaskExecuting);
		}
	}

	/**
	 * Records the task in taskMap, fetches the account's IMAP client and dispatches on the action
	 * code. Every exception reaches the worker's retry handling. An action code not listed here
	 * does nothing, so the worker deletes the task as done.
	 */
	private void handleTask(Account account, Task task) throws Exception {
		taskMap.put(account.getEmail(), task);
		IMAPClient imapClient = getIMAPClient(account.getEmail());
		LogUtil.d(TAG, "handleTask", "action:" + task.action);
		switch (task.action) {
			case 7: {
				LoadMailByLabelTaskArgument args = JsonUtil.parseFromJson(task.arguments, LoadMailByLabelTaskArgument.class);
				mLoadOtherMailController.loadMailByLabel(imapClient, account, args.label, args.replaceSpecialCharacter, args.maxAmount, args.requestCode);
				break;
			}
			case 6: {
				LoadMailByContactTaskArgument args = JsonUtil.parseFromJson(task.arguments, LoadMailByContactTaskArgument.class);
				// One controller call per remote folder, in order. If a later folder throws, the
				// earlier folders are already loaded and the whole task is retried.
				for (String folder : args.remoteFolders) {
					mLoadOtherMailController.loadMailByContact(imapClient, account, folder, args.contactEmail, args.maxAmount, args.requestCode);
				}
				break;
			}
			case 2: {
				SyncFoldersTaskArgs params = JsonUtil.parseFromJson(task.arguments, SyncFoldersTaskArgs.class);
				mSyncController.syncFolders(imapClient, account, params.folders, params.localFolder, params.syncAmount, params.forceSync);
				break;
			}
			case 3: {
				SendMailTaskArgument sendMailArgument = JsonUtil.parseFromJson(task.arguments, SendMailTaskArgument.class);
				mSendMailController.sendMail(imapClient, account, sendMailArgument.messageId);
				break;
			}
			// periodic sync
			case 4:
				// 15*60*1000 is 900,000 ms. Take a task queued 20 minutes ago: the gap of
				// 1,200,000 exceeds the limit, so no sync runs. Instead every queued action-4 task
				// for the account is deleted. A failure in that delete is only logged, so the
				// current task still counts as handled.
				if(System.currentTimeMillis() - task.time > 15*60*1000) {
					try {
						int deleted = getDS().deleteAllTask(account.getEmail(), 4);
						AccountLogReport.i(TAG, account.getEmail(), "PERIODIC_SYNC expire task, diff:"+ (System.currentTimeMillis() - task.time) +" deleted:" + deleted);
					}  catch(Exception e) {
						CrashReport.logError(e.getMessage());
					}
				} else {
					// periodicSync covers every account on the device, not only the one whose
					// queue holds this task.
					periodicSync();
				}
				break;
			case 5: {
				CheckNewMailTaskArgument checkNewMailArg = JsonUtil.parseFromJson(task.arguments,
						CheckNewMailTaskArgument.class);
				String localFolder = checkNewMailArg.localFolder;
				int requestCode = checkNewMailArg.requestCode;
				for (String folder : checkNewMailArg.remoteFolders) {
					mCheckNewMailController.checkNewMail(imapClient, account, folder, localFolder, requestCode);
				}
				break;
			}
			case 8: {
				MoveMailTaskArgument params1 = JsonUtil.parseFromJson(task.arguments,
						MoveMailTaskArgument.class);
				mMoveMailController.moveMail(imapClient, account, params1.uids, params1.fromFolder, params1.toFolder, params1.toRequestCode);
				break;
			}
			case 9: {
				mListFolderController.listFolder(account);
				break;
			}
			case 10: {
				DeleteMailTaskArgument params = JsonUtil.parseFromJson(task.arguments,
						DeleteMailTaskArgument.class);
				mDeleteMailController.deleteMail(imapClient, account, params.uids, params.fromFolder, params.toRequestCode);
				break;
			}
			case 11: {
				LoadOldMailTaskArgument params = JsonUtil.parseFromJson(task.arguments, LoadOldMailTaskArgument.class);
				int rc = params.requestCode;
				int amount = params.amount;
				for(String folder: params.remoteFolders) {
					LogUtil.d(TAG, "loadOldMailInNewThread", "loadOldMail for remoteFolder:" + folder + "|rc:" + rc);
					String key = account.getEmail()+folder+rc;
					// A load-old-mail status intent goes out before each folder's load starts.
					mResultIntentHelper.sendLoadOldMailStatusIntent(account.getEmail(), 0, folder, rc, 1);
					mLoadOldMailController.loadOldMail(imapClient, account, folder, amount, rc);
				}
				break;
			}
			case 12: {
				FetchMailContentTaskArgument fetchMailContentTaskArgument = JsonUtil.parseFromJson(task.arguments, FetchMailContentTaskArgument.class);
				mFetchContentController.fetchContent(imapClient, account, fetchMailContentTaskArgument.messageIds);
				break;
			}
			case 13: {
				// Idle tasks do not use the IMAP client fetched above. They only drive the local
				// push manager.
				IdleTaskArgument idleTaskArgument = JsonUtil.parseFromJson(task.arguments, IdleTaskArgument.class);
				runIdleTask(account, idleTaskArgument);
				break;
			}
			case 14: {
				InitializedFlaggedFlagTaskArgument args_new = JsonUtil.parseFromJson(task.arguments, InitializedFlaggedFlagTaskArgument.class);
				mFetchFlagsController.fetchFlags(imapClient, account, args_new.localFolder, args_new.threadId, args_new.messageIds, true);
				break;
			}

			case 0: {
				LabelTaskArgument labelTaskArgument = JsonUtil.parseFromJson(task.arguments, LabelTaskArgument.class);
				// The time event's string form is the key for its start time in TimerUtil. The
				// entry is removed after the duration is read.
				TimeEvent labelingMailProfilingEvent = new TimeEvent("label_mail", account.getEmail(), account.getProvider());
				TimerUtil.recordStartTime(labelingMailProfilingEvent.toString());
				imapClient.markLabel(account, labelTaskArgument.gmail_thread_ids, labelTaskArgument.label, labelTaskArgument.set);

				Integer duration = TimerUtil.getDuration(labelingMailProfilingEvent.toString());
				TimerUtil.removeTimeEvent(labelingMailProfilingEvent.toString());
				// Reports the labeling duration, with the number of thread ids as its label.
				GATrackerManager.sendTiming(labelingMailProfilingEvent.getAction(), duration, labelingMailProfilingEvent.getProvider(),
						String.valueOf(labelTaskArgument.gmail_thread_ids.length));

				break;
			}

			case 1: {
				FlagTaskArgument args = JsonUtil.parseFromJson(task.arguments, FlagTaskArgument.class);
				// The timing event name tells setting flags apart from clearing them.
				String event = args.set ? "set_flags" : "unset_flags";
				TimeEvent flaggingProfilingEvent = new TimeEvent(event, account.getEmail(), account.getProvider());

				TimerUtil.recordStartTime(flaggingProfilingEvent.toString());
				imapClient.setFlags(account, args.folder, args.uids, args.flags, args.set);
				Integer flaggingDuration =  TimerUtil.getDuration(flaggingProfilingEvent.toString());
				TimerUtil.removeTimeEvent(flaggingProfilingEvent.toString());
				GATrackerManager.sendTiming(flaggingProfilingEvent.getAction(), flaggingDuration, flaggingProfilingEvent.getProvider(),
						String.valueOf(args.uids.length));
				break;
			}
		}
	}

	/**
	 * Operation 0 resets monitoring when it is already active and starts it otherwise. Operation 1
	 * stops monitoring only if active. Any other value does nothing.
	 */
	private void runIdleTask(Account account, IdleTaskArgument params) {
		switch (params.operation) {
			case 0:
				if(mLocalPushManager.isMonitoring(account.getEmail())) {
					DebugLogger.wtf("connectivityReceiver:reset:"+account.getEmail());
					mLocalPushManager.reset(account.getEmail());
				} else {
					DebugLogger.wtf("connectivityReceiver:monitor:"+account.getEmail());
					mLocalPushManager.monitor(account.getEmail());
				}
				break;
			case 1:
				if(mLocalPushManager.isMonitoring(account.getEmail())) {
					mLocalPushManager.remove(account.getEmail());
				}
				break;
		}
	}

	/**
	 * Sends each queued outgoing message in order, and does nothing if the id array is null. An
	 * authentication failure stops all remaining sends. Other errors are logged and the loop goes
	 * on to the next message, unless the network is gone.
	 */
	public void tryToSendAllPendingToSendMessage(Account account) {
		DataSource ds = getDS();
		ResultIntentHelper resultIntentHelper = getResultIntentHelper();
		long[] messageIds = ds.getPendingToSendMessageIds(account.getEmail());
		LogUtil.v(TAG, "tryToSendAllPendingToSendMessage m:" + Arrays.toString(messageIds));
		IMAPClient imapClient = getIMAPClient(account.getEmail());
		if (messageIds != null) {
			for (int i = 0; i < messageIds.length; i++) {
				try {
					mSendMailController.sendMail(imapClient, account, messageIds[i]);
					resultIntentHelper.sendAuthenticationSuccessIntent(account.getEmail());
				} catch (AuthenticationFailedException e) {
					LogUtil.e(TAG, "AuthenticationFailedException in tryToSendAllPendingToSendMessage");
					resultIntentHelper.sendAuthenticationErrorIntent(account.getEmail(), e.getMessage());
					return;
				} catch (Exception e) {
					CrashReport.logHandledException(e);
					LogUtil.printStackTrace(e);
					if (!hasNetwork()) {
						mNoConnectionListener.onNoConnection();
						return;
					}
				}
			}
		}
	}

	/**
	 * For every account, it registers with the backend when the push id is empty or the server
	 * registration is missing. It then checks new mail in each remote folder mapped to the inbox.
	 * Last, it syncs those folders with an amount of 500 and force set. One try surrounds the
	 * whole account loop, so an exception for one account skips the accounts after it.
	 */
	private void periodicSync() {
		LogUtil.d(TAG, "periodSync!!!");

		try {
			for (Account account : AccountHelper.getAccounts(getContext())) {

				LogUtil.d(TAG, "Running periodic sync for account:" + account.getEmail()
					+"|pushId:"+account.getPushGuid());

				if (TextUtils.isEmpty(account.getPushGuid()) || !account.isRegisteredOnServer()) {
					mWeMailBackendController.registerAccount(account);
				}

				IMAPClient imapClient = getIMAPClient(account.getEmail());
				for (String folder : MailFolderHelper.getProviderSyncFoldersMapping(getContext(), account.getProvider(), account.getEmail(), MailFolderConst.WEMAIL_INBOX)) {
					mCheckNewMailController.checkNewMail(imapClient, account, folder, MailFolderConst.WEMAIL_INBOX, GroupCardUtil.getRequestCode(account.getEmail(), account.getProvider(), MailFolderConst.WEMAIL_INBOX));
				}
				mSyncController.syncFolders(imapClient, account, MailFolderHelper.getProviderSyncFoldersMapping(getContext(), account.getProvider(), account.getEmail(), MailFolderConst.WEMAIL_INBOX),
						MailFolderConst.WEMAIL_INBOX, 500, true);
			}
		} catch (Exception e) {
			CrashReport.logHandledException(e);
			LogUtil.printStackTrace(e);
		}
	}

	/**
	 * Gives the task's string form, or "No task" when the account has no task in hand.
	 */
	public String getCurrentTask(Account account) {
		Task currentTask = taskMap.get(account.getEmail());
		return currentTask != null ? currentTask.toString() : "No task";
	}
}

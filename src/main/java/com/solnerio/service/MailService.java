/*
 * Runs as a sticky Android background service that takes command intents and hands each account's
 * mail work to controller objects, all of which share one DataSource. onCreate builds the
 * controllers. It also registers receivers for sync-interval, widget, account and connectivity
 * broadcasts, and schedules a repeating alarm that sends a periodic_sync intent back to the
 * service. onStartCommand passes notification-button intents to an immediate MessageHelperTask and
 * everything else to handleIntent. handleIntent answers loading-status queries, starts keyword
 * searches on the ThreadManager, or asks ExecuteTaskController to run the account's queued tasks.
 * The listener objects defined here receive fetched messages from the controllers, write them to
 * the database inside transactions and report results as broadcast intents through
 * ResultIntentHelper.
 */
package com.solnerio.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.sun.mail.imap.IMAPMessage;
import javax.mail.AuthenticationFailedException;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import com.solnerio.AccountLogReport;
import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.activity.BaseSearchActivity;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.appwidget.WidgetRefreshHelper;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.database.DataSource;
import com.solnerio.mail2.AddMessageHelper;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.helper.MessageHelper;
import com.solnerio.helper.NotificationHelper;
import com.solnerio.helper.PushHelper;
import com.solnerio.listener.OnMessageAddedListener;
import com.solnerio.logging.ChannelLogger;
import com.solnerio.mail.IMAPClient;
import com.solnerio.mail.IMAPOAuth;
import com.solnerio.mail.SMTPClient;
import com.solnerio.model.Account;
import com.solnerio.model.MailMessageInfo;
import com.solnerio.network.NetworkUtil;
import com.solnerio.service.controller.CheckNewMailController;
import com.solnerio.service.controller.DeleteMailController;
import com.solnerio.service.controller.ExecuteTaskController;
import com.solnerio.service.controller.FetchContentController;
import com.solnerio.service.controller.FetchFlagsController;
import com.solnerio.service.controller.LoadOldMailController;
import com.solnerio.service.controller.LoadOtherMailController;
import com.solnerio.service.controller.MailServiceComponent;
import com.solnerio.service.controller.MoveMailController;
import com.solnerio.service.controller.PriorityTaskController;
import com.solnerio.service.controller.ResultIntentHelper;
import com.solnerio.service.controller.SPController;
import com.solnerio.service.controller.SearchMailController;
import com.solnerio.service.controller.SendMailController;
import com.solnerio.service.controller.SyncController;
import com.solnerio.service.controller.ThreadManager;
import com.solnerio.service.controller.WeMailBackendController;
import com.solnerio.service.listener.OnFetchMailFinishListener;
import com.solnerio.service.listener.OnFetchOldMailFinishListener;
import com.solnerio.service.runnable.MailServiceRunnable;
import com.solnerio.sync.RefreshPlaceholder;
import com.solnerio.task.MessageHelperTask;
import com.solnerio.task.MessageHelperTaskParam;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.RecordPushUtil;
import com.solnerio.util.T;
import com.solnerio.util.TimeEvent;
import com.solnerio.util.TimerUtil;

import java.util.ArrayList;

/**
 * The service passes itself to ExecuteTaskController. The fetch listeners below call
 * onNoConnection when a fetch fails while the device is offline.
 */
public class MailService extends Service implements MailServiceComponent.NoConnectionListener {

    /**
     * These are the values of the "type" extra that isLoadingOldMail switches on. Only the first
     * two have a case there, so LOADING_BY_CONTACT, or a missing type (-1), sends no status intent
     * at all.
     */
    public static final int LOADING_REMOTE_FOLDER = 0;
    public static final int LOADING_BY_LABEL = 1;
    public static final int LOADING_BY_CONTACT = 2;
    public static final int LOGIN_RETRY_LIMIT = 2;
    public static final int TEST_CONNECTION_LOGIN_RETRY_LIMIT = 1;

    private static final String TAG = "MailService";

    /**
     * This interval is in milliseconds, because it is handed straight to AlarmManager. It is read
     * in onCreate and again in syncIntervalReceiver. The value INVALID_SYNC_INTERVAL (-1) means
     * sync is manual and no alarm is scheduled.
     */
    private int mCheckNewMailSyncInterval;
    private AlarmManager mAlarmManager;
    private static final int INVALID_SYNC_INTERVAL = -1;

    private SyncController mSyncController;
    private SendMailController mSendMailController;
    private SPController mSPController;
    private SearchMailController mSearchMailController;
    private LoadOldMailController mLoadOldMailController;
    private LoadOtherMailController mLoadOtherMailcontroller;
    private FetchContentController mFetchContentController;
    private FetchFlagsController mFetchFlagsController;
    /**
     * This Handler is assigned in onCreate, so it is bound to the main thread.
     * connectivityReceiver uses it to delay the first reconnectRoutine by 45 seconds.
     */
    Handler mHandler;

    /**
     * This field is initialised with the service as context before onCreate runs. The same
     * instance goes to every controller, to onMessageAddedListener and to the bulk-save listeners
     * below.
     */
    private DataSource dataSource = new DataSource(this);

    /**
     * Runs search and load-old-mail runnables off the main thread. It also tracks the running
     * search and the ids of running old-mail loads, so that isLoadingOldMail and loadOldMailInPool
     * can detect duplicates.
     */
    private ThreadManager mTM = new ThreadManager();

    private MoveMailController mMoveMailController;
    private DeleteMailController mDeleteMailController;
    private CheckNewMailController mCheckNewMailController;
    private WeMailBackendController mWeMailBackendController;
    private ExecuteTaskController mExecuteTaskController;

    private ResultIntentHelper mResultIntentHelper;

    /**
     * Built during field initialisation from the service and the shared dataSource. Every
     * AddMessageHelper call in the fetch listeners receives it.
     */
    private OnMessageAddedListener onMessageAddedListener = MessageHelper.newOnMessageAddedListener(this, dataSource);
    private PriorityTaskController mPriorityTaskController;

    /**
     * Callback pair for a search result: a list of ids on success, or the exception on failure.
     */
    public interface SearchMailListener {
        void onSuccess(ArrayList<Long> result);

        void onFail(Exception e);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The interval must be read before startPeriodicSyncAccount runs a few lines below,
        // because that method schedules the alarm from this field.
        mHandler = new Handler();
        mCheckNewMailSyncInterval = AppConfigHelper.getSyncInterval(this);
        // The OAuth and SMTP setup calls come before initControllers, so the controllers can rely
        // on both being initialised.
        IMAPOAuth.initOAuth();
        SMTPClient.initClient();
        // Controllers must exist before the account loop below uses mWeMailBackendController, and
        // before any receiver or intent reaches mExecuteTaskController.
        initControllers();
        DebugLogger.e("MailService created");
        // Each receiver registered here is unregistered in onDestroy. The widget refresh receiver
        // is a shared object from WidgetRefreshHelper, not a field of this service.
        registerReceiver(syncIntervalReceiver, new IntentFilter("com.wemail.on_sync_interval_changed"));
        registerReceiver(widgetRefreshActionClickReceiver, new IntentFilter("com.wemail.on_widget_refresh_action_clicked"));
        registerReceiver(WidgetRefreshHelper.refreshReceiver, new IntentFilter("com.wemail.on_sync_mail_complete"));
        registerReceiver(deleteAccountReceiver, new IntentFilter("com.wemail.on_account_deleted"));
        registerReceiver(addAccountReceiver, new IntentFilter("com.wemail.on_account_added"));
        // CONNECTIVITY_ACTION is a sticky broadcast, so connectivityReceiver gets the current
        // network state right after registration. That first delivery is the one
        // mIsOnlineDueToInit delays.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        RecordPushUtil.setupAlarmService(this);
        PushHelper.syncChannels(this);
        // startPeriodicSyncAccount cancels any alarm already scheduled before it sets a new one.
        // Because of that, recreating the service does not stack alarms.
        startPeriodicSyncAccount();

        // Every stored account is registered with the backend controller. A null account array
        // skips this step.
        Account[] accs = AccountHelper.getAccounts(this);
        if (accs != null) {
            for (Account account : accs) {
                mWeMailBackendController.registerAccount(account);
            }
        }
    }

    /**
     * Construction order matters. ResultIntentHelper, SPController, LoadOldMailController and
     * FetchContentController must be built before the controllers that take them as constructor
     * arguments, or those controllers would receive null. ExecuteTaskController comes last because
     * it takes nearly every other controller plus the service itself.
     */
    private void initControllers() {
        Context context = getApplicationContext();
        mResultIntentHelper = new ResultIntentHelper(context);
        mSPController = new SPController(context, dataSource);
        mSearchMailController = new SearchMailController(context, dataSource, onSearchAndFetchMailFinishListener);
        mLoadOtherMailcontroller = new LoadOtherMailController(context, dataSource, onOldMailFetchMailFinishListener);
        mSyncController = new SyncController(context, dataSource);
        mSendMailController = new SendMailController(context, dataSource);
        mLoadOldMailController = new LoadOldMailController(context, dataSource, mSPController, onOldMailFetchMailFinishListener, mResultIntentHelper);
        mFetchContentController = new FetchContentController(context, dataSource);
        mFetchFlagsController = new FetchFlagsController(context, dataSource);
        mMoveMailController = new MoveMailController(context, dataSource);
        mDeleteMailController = new DeleteMailController(context, dataSource);
        mCheckNewMailController = new CheckNewMailController(context, dataSource, mSPController, mLoadOldMailController, onFetchMailFinishListener);
        mPriorityTaskController = new PriorityTaskController(context, dataSource, mFetchContentController);
        mWeMailBackendController = new WeMailBackendController(context, dataSource);

        mExecuteTaskController = new ExecuteTaskController(context, dataSource, this,
                mSearchMailController,
                mLoadOtherMailcontroller,
                mSyncController, mSendMailController, mMoveMailController,
                mCheckNewMailController, mWeMailBackendController, mDeleteMailController,
                mFetchContentController, mFetchFlagsController,
                mLoadOldMailController, mResultIntentHelper);
    }

    private void initIMAPClient(String accountEmail) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // These calls mirror the registrations in onCreate. Unregistering a receiver that was
        // never registered throws IllegalArgumentException, so the two lists have to match.
        unregisterReceiver(syncIntervalReceiver);
        unregisterReceiver(widgetRefreshActionClickReceiver);
        unregisterReceiver(WidgetRefreshHelper.refreshReceiver);
        unregisterReceiver(addAccountReceiver);
        unregisterReceiver(deleteAccountReceiver);
        unregisterReceiver(connectivityReceiver);
        RecordPushUtil.unregisterAlarmService(this);
        DebugLogger.e("MailService destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers talk to the service only through startService intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent fails isNotificationIntent and goes to handleIntent, which returns at
        // once. The system redelivers a null intent when it restarts a sticky service.
        if (isNotificationIntent(intent)) {
            handleNotificationAction(intent);
        } else {
            handleIntent(intent);
        }
        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    // 通知栏操作直接执行（不排队）
    private void handleNotificationAction(Intent intent) {
        // Notification buttons bypass the task queue and act at once through a MessageHelperTask.
        // Missing extras default to -1 or null.
        LogUtil.d(TAG, "handleNotificationAction");
        Context context = getApplicationContext();
        String accountEmail = intent.getStringExtra("account");
        String parentFolder = intent.getStringExtra("parent_folder");
        long threadId = intent.getLongExtra("thread_id", -1);
        long[] threadIds = intent.getLongArrayExtra("thread_ids");
        int action = intent.getIntExtra("action", -1);
        int notificationId = intent.getIntExtra("notification_id", -1);

        LogUtil.d(TAG, String.format("notification action on click - accountEmail: %s, parentFolder: %s, threadId: %d, action: %d, notificationId: %d", accountEmail, parentFolder, threadId, action, notificationId));

        // The notification is cancelled before the account check, so the notification disappears
        // even when its account has since been removed.
        if (notificationId != -1) {
            NotificationHelper.cancelNotification(context, notificationId);
        }

        if (AccountHelper.getAccount(context, accountEmail) == null) {
            return;
        }

        MessageHelperTask task = new MessageHelperTask();
        // Action codes 10 and 6 act on the single thread_id and pass along its thread row from
        // dataSource. Code 14 uses the thread_ids array. The log text names them as delete,
        // archive and mark-all-as-read. Any other code does nothing after the cancel.
        switch (action) {
            case 10: {
                AccountLogReport.i("FromNotification", accountEmail, "Delete a:" + accountEmail, "|t" + threadId);
                task.execute(new MessageHelperTaskParam(10, this, accountEmail, dataSource, threadId, parentFolder, dataSource.getThreadByThreadId(threadId)));
            }
            break;
            case 6: {
                AccountLogReport.i("FromNotification", accountEmail, "Archive a:" + accountEmail, "t" + threadId);
                task.execute(new MessageHelperTaskParam(6, this, accountEmail, dataSource, threadId, parentFolder, dataSource.getThreadByThreadId(threadId)));
            }
            break;
            case 14: {
                AccountLogReport.i("FromNotification", accountEmail, "Mark All As Read a:" + accountEmail);
                task.execute(new MessageHelperTaskParam(14, this, accountEmail, dataSource, threadIds));
                break;
            }
        }
    }

    /**
     * Called from connectivityReceiver after the network returns. For each stored account it
     * restarts IDLE and then runs that account's pending tasks, so mail queued while offline is
     * sent.
     */
    private void reconnectRoutine() {
        Account[] accounts = AccountHelper.getAccounts(this);
        if (accounts == null) {
            return;
        }

        for (Account account : accounts) {
            MailServiceHelper.startIdle(this, dataSource, account.getEmail());
            LogReport.i("connectivityReceiver", "Execute any pending tasks (incl sending of pending mails)");
            mExecuteTaskController.executeTasks(account);
        }
    }

    /**
     * Intents without an "action" string are ignored. The account may resolve to null; that is
     * logged but not rejected, and each branch below decides for itself how to treat a null
     * account.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getStringExtra("action") == null) {
            return;
        }
        String action = intent.getStringExtra("action");
        String accountEmail = intent.getStringExtra("account");
        int interruptAction = intent.getIntExtra("interrup_action", -1);
        Account account = AccountHelper.getAccount(this, accountEmail);

        if (account == null) {
            LogUtil.d(TAG, "account == null; action: " + action);
        }

        initIMAPClient(accountEmail);
        AccountLogReport.d(TAG, accountEmail, "MailService received ACTION: " + action);

        // Only the first folder of folder_list is checked. This branch is a status query and does
        // not start any loading.
        if (action.equals("is_loading_old_mail")) {
            ArrayList<String> folderList = intent.getStringArrayListExtra("folder_list");
            int requestCode = intent.getIntExtra("request_code", -1);
            int loadingOldMailType = intent.getIntExtra("type", -1);
            AccountLogReport.d(TAG, "isLoadingOldMail for f:" + folderList + "|rc:" + requestCode + "|a:" + accountEmail);
            isLoadingOldMail(account, folderList.get(0), loadingOldMailType, requestCode);
        } else if (action.equals("search_mail_by_keywords")) {
            String folder = intent.getStringExtra("folder");
            String[] keywords = intent.getStringArrayExtra("keywords");
            long timestamp = intent.getLongExtra("timestamp", -1);
            int amount = intent.getIntExtra("amount", -1);
            int requestCode = intent.getIntExtra("request_code", -1);
            BaseSearchActivity.SearchMode searchmode = (BaseSearchActivity.SearchMode) intent.getSerializableExtra("search_mode");
            AccountLogReport.d("FromNotification", accountEmail, "searchMailByKeywords", "f:" + folder, "rc:" + requestCode);

            searchMailByKeywords(account, folder, keywords, searchmode, timestamp, amount, requestCode);
        }
        // queued operations
        else if (action.equals("send_mail")
                || action.equals("sync_folder")
                || action.equals("load_mail_by_contact")
                || action.equals("load_mail_by_label")
                || action.equals("execute_pending_tasks")
                || action.equals("list_folder")
                || action.equals("delete_mail")
                || action.equals("check_new_mail")
                || action.equals("load_old_mail")
                || action.equals("check_new_mail")
                || action.equals("fetch_mail_content")
                || action.equals("idle_operation")
                || action.equals("initialized_flagged_flag")
                || action.equals("move_mail")
                || action.equals("set_flags")
                || action.equals("unset_flags")
                || action.equals("label_mail")
                ) {
            mExecuteTaskController.executeTasks(account);
        } else if (action.equals("periodic_sync")) {
            LogUtil.d(TAG, "handleIntent:periodic_sync");

            // The alarm intent may name no account. In that case the application's active account
            // is synced instead.
            if (account == null) {
                account = SolnerioApplication.getInstance().getActiveAccount();
            }

            if (account != null) {
                // The setting is read fresh rather than from mCheckNewMailSyncInterval. When sync
                // is manual (-1), the stored periodic task of kind 2 is deleted instead of being
                // added and run.
                if (INVALID_SYNC_INTERVAL == AppConfigHelper.getSyncInterval(this)) {
                    dataSource.deletePeriodicSyncTask(account.getEmail(), 2);
                } else {
                    dataSource.addPeriodicSyncTask(account.getEmail(), 2);
                    mExecuteTaskController.executeTasks(account);
                }
            }
        } else if (action.equals("interrupt_current_task") && !accountNotAvaliable(account)) {
            if (interruptAction >= 0) {
                mExecuteTaskController.interruptIfCurrentTaskIsNot(account, interruptAction);
            } else {
                mExecuteTaskController.interruptCurrentTask(account);
            }
        }
    }

    private boolean accountNotAvaliable(Account account) {
        return account == null;
    }

    /**
     * Returns without searching if the keyword array is empty or the account is null. Otherwise it
     * schedules the search on mTM and returns at once; results arrive through
     * onSearchAndFetchMailFinishListener.
     */
    public void searchMailByKeywords(final Account account, final String searchFolder, final String[] keywords,
                                     final BaseSearchActivity.SearchMode sm, final long timestamp, final int maxAmount,
                                     final int requestCode) {
        LogUtil.e(TAG, "searchMailByKeywords rc:" + requestCode);
        if (keywords.length == 0) {
            DebugLogger.e("keywords is null");
            return;
        }

        if (accountNotAvaliable(account)) {
            DebugLogger.e("a:null");
            return;
        }

        // Any search still running is interrupted first. The bulk-save loop in the search listener
        // notices the interrupt and abandons its batch.
        mTM.interruptSearch();
        // The client is looked up on the calling thread, and the runnable captures it.
        final IMAPClient client = getIMAPClient(account.getEmail());

        MailServiceRunnable r = new MailServiceRunnable() {
            @Override
            public void run() {
                super.run();
                // The start and stop calls bracket the search so that mTM knows a search is in
                // progress while searchByKeywords runs.
                mTM.startMonitorSearch();
                mSearchMailController.searchByKeywords(client, account, searchFolder, keywords, sm, timestamp,
                        maxAmount, requestCode);
                mTM.stopMonitorSearch();
            }
        };

        mTM.execute(r);
    }

    /**
     * Answers a UI query with sendLoadOldMailStatusIntent. The last argument is 1 if a matching
     * load is found and 0 otherwise. A null account only logs and sends nothing.
     */
    private void isLoadingOldMail(Account account, String folder,
                                  int type, int requestCode) {
        boolean alreadyLoading = false;

        if (accountNotAvaliable(account)) {
            DebugLogger.e("a:null");
        } else {
            switch (type) {
                case LOADING_REMOTE_FOLDER:
                    // The id joins email, folder and request code. For example, account "acc",
                    // folder "INBOX" and rc 5 give "accINBOX5". loadOldMailInPool builds the same
                    // id, so this lookup finds its running loads.
                    String id = account.getEmail() + folder + requestCode;
                    alreadyLoading = mTM.isLoadOldMailRunning(id);
                    DebugLogger.e("LOADING_REMOTE_FOLDER|id:" + id + "|already executing:" + alreadyLoading);
                    if (alreadyLoading) {
                        mResultIntentHelper.sendLoadOldMailStatusIntent(account.getEmail(), 0, folder,
                                requestCode, 1);
                    } else {
                        mResultIntentHelper.sendLoadOldMailStatusIntent(account.getEmail(), 0, folder,
                                requestCode, 0);
                    }
                    break;
                case LOADING_BY_LABEL:
                    alreadyLoading = false;

                    // Label loads are judged from the database task queue instead of mTM. They
                    // count as running only if the task is queued and the account is verified.
                    if (dataSource.isLoadMailByLabelTaskInQueue(account.getEmail(), folder, requestCode) && account.isVerified()) {
                        alreadyLoading = true;
                    }

                    DebugLogger.e("LOADING_BY_LABEL|account" + account.getEmail() + " label:" + folder + "|rc:" + requestCode + "|already executing:" + alreadyLoading);

                    if (alreadyLoading) {
                        mResultIntentHelper.sendLoadOldMailStatusIntent(account.getEmail(), 0, folder,
                                requestCode, 1);
                    } else {
                        mResultIntentHelper.sendLoadOldMailStatusIntent(account.getEmail(), 0, folder,
                                requestCode, 0);
                    }
                    break;
            }
        }
    }

    /**
     * Checks each remote folder in turn inside one pooled runnable, using the same client. Results
     * for every folder are reported through onFetchMailFinishListener.
     */
    private void checkNewMailInPool(final Account account, final ArrayList<String> remoteFolders, final String localFolder, final int requestCode) {
        if (account == null) {
            return;
        }

        MailServiceRunnable runnable = new MailServiceRunnable() {
            @Override
            public void run() {
                super.run();
                if (account != null) {
                    IMAPClient client = getIMAPClient(account.getEmail());
                    for (String folder : remoteFolders) {
                        mCheckNewMailController.checkNewMail(client, account, folder, localFolder, requestCode);
                    }
                }
            }
        };
        mTM.execute(runnable);
    }

    /**
     * Loads older mail for each folder in turn on one pooled runnable. A timer is started per
     * folder so that the load's duration can be measured later.
     */
    private void loadOldMailInPool(final Account account, final ArrayList<String> remoteFolders, final int amount, final int requestCode) {
        MailServiceRunnable runnable = new MailServiceRunnable() {
            @Override
            public void run() {
                super.run();

                if (account != null) {
                    IMAPClient client = getIMAPClient(account.getEmail());

                    for (String folder : remoteFolders) {
                        LogUtil.d(TAG, "loadOldMailInNewThread", "loadOldMail for remoteFolder:" + folder + "|rc:" + requestCode);
                        TimeEvent timeEvent = new TimeEvent("load_old_mail", account.getEmail(), account.getProvider(), folder);
                        TimerUtil.recordStartTime(timeEvent.toString());
                        String id = account.getEmail() + folder + requestCode;

                        // If this folder's id is already running, the timer just started is
                        // discarded and the method returns. Because this is a return and not a
                        // continue, the remaining folders in the list are skipped too.
                        if (mTM.isLoadOldMailRunning(id)) {
                            DebugLogger.e("id:" + id + " already executing");
                            TimerUtil.removeTimeEvent(timeEvent.toString());
                            return;
                        }

                        // The id is marked as running before the status intent with 1 is sent and
                        // before the load begins. It is cleared once loadOldMail returns, so
                        // isLoadingOldMail reports 1 only during that window.
                        mTM.startMonitorLoadOldMail(id);
                        mResultIntentHelper.sendLoadOldMailStatusIntent(account.getEmail(), 0, folder,
                                requestCode, 1);
                        mLoadOldMailController.loadOldMail(client, account, folder, amount, requestCode);
                        mTM.stopMonitorLoadOldMail(id);
                    }
                }
            }
        };
        mTM.execute(runnable);
    }

    /**
     * Broadcasts a no-connection intent. The three fetch listeners call this from onError when
     * NetworkUtil reports that the device is offline.
     */
    @Override
    public void onNoConnection() {
        LogUtil.d(TAG, "connectivityReceiver", "register");
        mResultIntentHelper.sendNoConnectionIntent();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////Alarm///////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////


    private void startPeriodicSyncAccount() {
        // AlarmManager is fetched once and cached for later reschedules triggered by
        // syncIntervalReceiver.
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        }

        Intent i = MailServiceHelper.periodSyncIntent(getApplicationContext());
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call. That
        // is why the cancel on the next line removes the previously scheduled alarm.
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(pi);

        if (INVALID_SYNC_INTERVAL == mCheckNewMailSyncInterval) {
            DebugLogger.d("manual sync");
        } else {
            // RTC does not wake the device. The first run comes one interval from now and later
            // runs repeat inexactly at that interval. For example, 900000 ms means a first sync
            // about fifteen minutes later and then roughly every fifteen minutes.
            mAlarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + mCheckNewMailSyncInterval, mCheckNewMailSyncInterval, pi);
            DebugLogger.d("startPeriodicCheckNewMail");
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////Broadcast///////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////

    BroadcastReceiver syncIntervalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLogger.d("received sync interval changed request");
            // A new interval takes effect by rescheduling. When the new value is -1,
            // startPeriodicSyncAccount only cancels the old alarm.
            mCheckNewMailSyncInterval = AppConfigHelper.getSyncInterval(MailService.this);
            DebugLogger.d("interval changed - CHECK_NEW_MAIL_INTERVAL:" + mCheckNewMailSyncInterval);
            startPeriodicSyncAccount();
        }
    };

    /**
     * When an account is removed, its IDLE connection is stopped, using the email carried in the
     * "account_email" extra.
     */
    BroadcastReceiver deleteAccountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String accountEmail = intent.getStringExtra("account_email");
            MailServiceHelper.stopIdle(context, dataSource, accountEmail);
        }
    };

    /**
     * When an account is added, IDLE is started for it and a folder listing is requested.
     */
    BroadcastReceiver addAccountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String accountEmail = intent.getStringExtra("account_email");
            MailServiceHelper.startIdle(context, dataSource, accountEmail);
            MailServiceHelper.listFolder(context, accountEmail);
        }
    };

    BroadcastReceiver widgetRefreshActionClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isUnified = intent.getBooleanExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", false);
            String accEmail = intent.getStringExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL");
            DebugLogger.d("receive widget sync email request - accEmail: " + accEmail);
            // This receiver makes its own DataSource from the receiver context instead of using
            // the service's field.
            DataSource dataSource = new DataSource(context);

            // A unified widget refreshes the inbox of every stored account. Otherwise only the
            // account named in the extra is synced, with the same arguments.
            if (isUnified) {
                // 刷新所有账户的收件箱
                Account[] accounts = AccountHelper.getAccounts(context);

                if (accounts != null) {
                    for (Account acc : accounts) {
                        MailServiceHelper.syncFolder(context, dataSource, acc.getEmail(), MailFolderConst.WEMAIL_INBOX, 500, true, 1);
                    }
                }
            } else {
                MailServiceHelper.syncFolder(context, dataSource, accEmail, MailFolderConst.WEMAIL_INBOX, 500, true, 1);
            }
        }
    };

    /**
     * 监听网络连接
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        // Reacts only to CONNECTIVITY_ACTION while connected. The reconnect routine is gated by
        // mReconnectRoutineLastCalledTime and RECONNECT_ROUTINE_MIN_INTERVAL.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                LogUtil.d(TAG, "connectivityReceiver", "intent == null");
                return;
            } else {
                LogUtil.d(TAG, "connectivityReceiver", "onReceive", intent.getAction());
            }

            DebugLogger.d(intent.toString());

            if (TextUtils.equals(intent.getAction(),
                    ConnectivityManager.CONNECTIVITY_ACTION)) {

                if (NetworkUtil.isConnected(context)) {

                    if (T.isCalledAfterInterval(
                            mReconnectRoutineLastCalledTime,
                            RECONNECT_ROUTINE_MIN_INTERVAL)) {

                        // mIsOnlineDueToInit starts true, so the first connected broadcast after
                        // registration schedules reconnectRoutine 45 seconds later on mHandler.
                        // Later broadcasts that pass the gate run it at once.
                        if (mIsOnlineDueToInit) {
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    reconnectRoutine();
                                }
                            }, 45000);
                            mIsOnlineDueToInit = false;
                        } else
                            reconnectRoutine();

                        // The timestamp is updated when the routine is scheduled, not when it
                        // runs. The delayed first call therefore also counts for the gate.
                        mReconnectRoutineLastCalledTime = T.now();
                    }
                } else {
                    LogReport.i("connectivityReceiver", "not connected yet... wait for connectivity");
                }
            }
        }
    };

    /**
     * These fields sit below the receiver that uses them, but Java initialises them with the
     * object: the flag starts true, the last-call time starts at 0, and the gate interval is 60000
     * ms.
     */
    private boolean mIsOnlineDueToInit = true;
    private long mReconnectRoutineLastCalledTime;
    private static final long RECONNECT_ROUTINE_MIN_INTERVAL = 60000;

    ///////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////IMAPClient////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////
    private IMAPClient getIMAPClient(String accountEmail) {
        // Each account email maps to an IMAPClient from IMAPClient.getInstance. The pooled
        // runnables for that account all use the instance returned here.
        return IMAPClient.getInstance(accountEmail);
    }

    /**
     * Receives the results of checkNewMail from CheckNewMailController.
     */
    OnFetchMailFinishListener onFetchMailFinishListener = new OnFetchMailFinishListener() {

        // msgs, uids and objs are parallel arrays indexed by i. When objs is null, each message is
        // stored without Gmail extra info. Every add receives uids[length - 1], the uid of the
        // last message in the batch.
        @Override
        public void onMailFetched(Account account, String fetchFolder, Message[] msgs, long[] uids, Object[] objs) throws FolderClosedException {
            LogReport.i(TAG, "onFetchMailFinishListener|onMailFetched|" + account.getEmail());
            GmailExtraInfo[] gmailExtraInfos = (GmailExtraInfo[]) objs;

            int length = msgs.length;
            for (int i = 0; i < length; i++) {
                try {
                    LogReport.i(TAG, "onFetchMailFinishListener|account:" + account.getEmail() + "|MessageHelper.addMessage i:" + i);
                    AddMessageHelper.addMimeMessage(MailService.this, dataSource, account.getEmail(),
                            fetchFolder, uids[i],
                            true,
                            (IMAPMessage) msgs[i],
                            msgs[i].getReceivedDate(),
                            gmailExtraInfos == null ? null : gmailExtraInfos[i],
                            onMessageAddedListener,
                            uids[length -
                                    1]);
                } catch (FolderClosedException fe) {
                    LogReport.e("onFetchMailFinishListener", "account:" + account.getEmail() + "|FolderClosedException");
                    LogUtil.printStackTrace(fe);
                    throw fe;
                } catch (MessagingException e) {
                    CrashReport.logHandledException(e);
                    LogReport.e("onFetchMailFinishListener", "account:" + account.getEmail() + "|MessagingException");
                    LogUtil.printStackTrace(e);
                }
            }

            // The completion intent carries msgs.length even when some messages failed to save.
            mResultIntentHelper.sendCheckMailCompleteIntent(account.getEmail(), fetchFolder, msgs.length);
            mResultIntentHelper.sendAuthenticationSuccessIntent(account.getEmail());

            LogReport.i("onFetchMailFinishListener", "account:" + account.getEmail() + "|f:" + fetchFolder + "|fetched:" + length);
            // Reads the duration of the "check_new_mail" timer started elsewhere for this account,
            // provider and folder. The timer is then removed, and the duration is sent to
            // analytics with the message count as the label.
            TimeEvent timeEvent = new TimeEvent("check_new_mail", account.getEmail(), account.getProvider(), fetchFolder);
            Integer duration = TimerUtil.getDuration(timeEvent.toString());
            TimerUtil.removeTimeEvent(timeEvent.toString());
            GATrackerManager.sendTiming(timeEvent.getAction(), duration, timeEvent.getProvider(), String.valueOf(msgs.length));
        }

        // An empty check still counts as a successful login. It records the no-mail push marker
        // and reports a count of 0.
        @Override
        public void onNoMailFetched(Account account, String fetchFolder) {
            RecordPushUtil.recordTimestamp(account.getEmail(), null, null, RecordPushUtil.RECORD_ON_NO_MAIL_FETCHED_MARKER);
            mResultIntentHelper.sendCheckMailCompleteIntent(account.getEmail(), fetchFolder, 0);
            mResultIntentHelper.sendAuthenticationSuccessIntent(account.getEmail());
            LogReport.i("onFetchMailFinishListener", "account:" + account.getEmail() + "|f:" + fetchFolder + "|no mail fetched");
            //record ga event
            TimeEvent timeEvent = new TimeEvent("check_new_mail", account.getEmail(), account.getProvider(), fetchFolder);
            Integer duration = TimerUtil.getDuration(timeEvent.toString());
            TimerUtil.removeTimeEvent(timeEvent.toString());
            GATrackerManager.sendTiming(timeEvent.getAction(), duration, timeEvent.getProvider(), String.valueOf(0));
        }

        // Reports a count of -1 and discards the timer without sending a timing. If the device is
        // offline, onNoConnection is called; otherwise only an AuthenticationFailedException
        // produces an authentication-error intent.
        @Override
        public void onError(Account account, String fetchFolder, Exception e) {
            RecordPushUtil.recordTimestamp(account.getEmail(), null, null, RecordPushUtil.RECORD_ON_NO_MAIL_FETCHED_MARKER);
            mResultIntentHelper.sendCheckMailCompleteIntent(account.getEmail(), fetchFolder, -1);
            LogReport.e("onFetchMailFinishListener", "account:" + account.getEmail() + "|f:" + fetchFolder + "|onError:" + e.toString());
            TimeEvent timeEvent = new TimeEvent("check_new_mail", account.getEmail(), account.getProvider(), fetchFolder);
            TimerUtil.removeTimeEvent(timeEvent.toString());

            if (!NetworkUtil.isConnected(MailService.this)) {
                onNoConnection();
            } else {
                if (e instanceof AuthenticationFailedException) {
                    AuthenticationFailedException fe = (AuthenticationFailedException) e;
                    mResultIntentHelper.sendAuthenticationErrorIntent(account.getEmail(), fe.getMessage());
                }
            }
        }
    };

    OnFetchOldMailFinishListener onSearchAndFetchMailFinishListener = new OnFetchOldMailFinishListener() {

        /**
         * Saves the messages found by a search on the remote server.
         */
        @Override
        public int onMessageBulkFetched(String accountEmail, 
                                        String remoteFolder, int rc,
                                        ArrayList<MailMessageInfo> msgInfos) {
            // The uid of the last element is passed to every add as the batch boundary.
            // addEnvelopeMessageIfNew is used here, while the old-mail listener calls
            // addEnvelopeMessage.
            DebugLogger.d("onSearchAndFetchMail|onMessageBulkFetched msgInfos size:" + msgInfos.size());

            int counter = 0;
            long lastMessageId = msgInfos.get(msgInfos.size() - 1).extra.uid;

            // 批处理搜索到的邮件
            dataSource.getDbHelper().getWritableDatabase().beginTransactionNonExclusive();
            try {
                for (MailMessageInfo messageInfo : msgInfos) {
                    // Thread.interrupted() clears the flag that mTM.interruptSearch set. Returning
                    // before setTransactionSuccessful makes endTransaction in the finally block
                    // roll back the rows added in this batch.
                    if (Thread.currentThread().isInterrupted()) { // 检查线程是否被中断
                        Thread.interrupted();
                        DebugLogger.e("onSearchAndFetchMail|onMessageBulkFetched interrupted, escape save process");
                        return counter;
                    }

                    long msgId = AddMessageHelper.addEnvelopeMessageIfNew(MailService.this, dataSource, accountEmail,
                            remoteFolder, messageInfo.extra.uid, messageInfo.envelope, messageInfo.flags,
                            messageInfo.partResult, messageInfo.date, messageInfo.extra, messageInfo.fetch_status,
                            onMessageAddedListener, lastMessageId);
                    DebugLogger.d("onSearchAndFetchMail|onMessageBulkFetched - id: " + msgId);

                    // The transaction yields on counter values 0, 3, 6 and so on. This lets other
                    // threads use the database in the middle of a long batch.
                    if (counter % 3 == 0) {
                        dataSource.getDbHelper().getWritableDatabase().yieldIfContendedSafely();
                    }

                    counter++;
                }

                dataSource.getDbHelper().getWritableDatabase().setTransactionSuccessful();
            } catch (Exception e) {
                CrashReport.logHandledException(e);
                onError(accountEmail, remoteFolder, e, rc);
                return 0;
            } finally {
                dataSource.getDbHelper().getWritableDatabase().endTransaction();
            }

            // The completion intent reports the size of the whole batch, not the number saved.
            mResultIntentHelper.sendSearchMailCompleteIntent(msgInfos.size(), remoteFolder, rc, 2);
            mResultIntentHelper.sendAuthenticationSuccessIntent(accountEmail);

            return counter;
        }

        // Reads and removes the "search_mail_by_keywords" timer, keyed by account, folder and
        // request code, and sends the timing with 0 as the label.
        @Override
        public void onNoMailFetched(String accountEmail, String fetchFolder, int rc) {
            DebugLogger.d("onSearchAndFetchMail|onNoMailFetched");
            TimeEvent timeEvent = new TimeEvent("search_mail_by_keywords", accountEmail, fetchFolder);
            timeEvent.setDetails(String.valueOf(rc));
            Integer duration = TimerUtil.getDuration(timeEvent.toString());
            TimerUtil.removeTimeEvent(timeEvent.toString());
            GATrackerManager.sendTiming(timeEvent.getAction(), duration, timeEvent.getProvider(), String.valueOf(0));
            mResultIntentHelper.sendSearchMailCompleteIntent(0, fetchFolder, rc, 2);
            mResultIntentHelper.sendAuthenticationSuccessIntent(accountEmail);
        }

        // Reports -1 and a generic service error. The timer is discarded, and the network and
        // authentication checks follow the same pattern as the other listeners.
        @Override
        public void onError(String accountEmail, String fetchFolder, Exception e, int rc) {
            DebugLogger.e("onSearchAndFetchMail|a:" + accountEmail + "|f:" + fetchFolder + "|rc:" + rc + "|onError:" + e.toString());
            mResultIntentHelper.sendSearchMailCompleteIntent(-1, fetchFolder, rc, 2);
            mResultIntentHelper.sendMailServiceErrorIntent(e.getMessage());
            TimeEvent timeEvent = new TimeEvent("search_mail_by_keywords", accountEmail, fetchFolder);
            timeEvent.setDetails(String.valueOf(rc));
            TimerUtil.removeTimeEvent(timeEvent.toString());

            if (!NetworkUtil.isConnected(MailService.this)) {
                onNoConnection();
            } else {
                if (e instanceof AuthenticationFailedException) {
                    AuthenticationFailedException fe = (AuthenticationFailedException) e;
                    mResultIntentHelper.sendAuthenticationErrorIntent(accountEmail, fe.getMessage());
                }
            }
        }
    };

    /**
     * Receives batches from LoadOldMailController and LoadOtherMailController.
     */
    OnFetchOldMailFinishListener onOldMailFetchMailFinishListener = new OnFetchOldMailFinishListener() {
        private final String _TAG = "onOldMailFetchMailFinishListener";

        @Override
        public int onMessageBulkFetched(String accountEmail, String remoteFolder,
                                        int requestCode, ArrayList<MailMessageInfo> msgInfos) {
            DebugLogger.d("OnFetchOldMail|onMessageBulkFetched msgInfos size:" + msgInfos.size());
            int count = 0;
            long maxRemoteMessageId = msgInfos.get(msgInfos.size() - 1).extra.uid;
            LogReport.i(TAG, "account:" + accountEmail + "|OnFetchOldMailFinishListener|onMessageBulkFetched");
            dataSource.getDbHelper().getWritableDatabase().beginTransactionNonExclusive();
            ArrayList<Long> savedEnvelopMessageIds = new ArrayList<Long>();
            try {
                for (MailMessageInfo msgInfo : msgInfos) {
                    // On interrupt, the loop clears the flag, reports an InterruptedException
                    // through onError and returns. The uncommitted transaction is then rolled back
                    // in the finally block.
                    if (Thread.currentThread().isInterrupted()) { // 检查线程是否被中断
                        Thread.interrupted();
                        LogUtil.e(_TAG, "OnFetchOldMail|onMessageBulkFetched interrupted, escape save process");
                        onError(accountEmail, remoteFolder, new InterruptedException(), requestCode);
                        return count;
                    }

                    long msgId = AddMessageHelper.addEnvelopeMessage(MailService.this, dataSource, accountEmail, remoteFolder, msgInfo.extra.uid, msgInfo.envelope,
                            msgInfo.flags, msgInfo.partResult, msgInfo.date, msgInfo.extra, msgInfo.fetch_status, onMessageAddedListener, maxRemoteMessageId);
                    LogUtil.d(_TAG, "OnFetchOldMail", "onMessageBulkFetched - id: " + msgId);

                    // A non-negative id marks a saved message. Its uid and date become the
                    // last-loaded record for this account, folder and request code.
                    if (msgId >= 0) {
                        LogUtil.d(_TAG, "OnFetchOldMail", "onMessageBulkFetched - Updating last sync record");
                        dataSource.setLoadOldMailLastMessageInfo(accountEmail, remoteFolder, requestCode, msgInfo.extra.uid, msgInfo.date);

                        // Messages whose fetch_status is not 2 are collected, so that their
                        // content can be fetched once the transaction has committed.
                        if (msgInfo.fetch_status != 2) {
                            savedEnvelopMessageIds.add(msgId);
                        }
                    }

                    // Yields on counts 0, 3, 6 and so on, as in the search listener.
                    if (count % 3 == 0) {
                        dataSource.getDbHelper().getWritableDatabase().yieldIfContendedSafely();
                    }

                    count++;
                }

                dataSource.getDbHelper().getWritableDatabase().setTransactionSuccessful();
            } catch (Exception e) {
                LogReport.e(_TAG, "account:" + accountEmail + "|OnFetchOldMailFinishListener|onMessageBulkFetched|Exception:" + e.getMessage());
                CrashReport.logHandledException(e);
                onError(accountEmail, remoteFolder, e, requestCode);
                return 0;
            } finally {
                dataSource.getDbHelper().getWritableDatabase().endTransaction();
            }

            // The content fetch is queued only after endTransaction. A failed or interrupted batch
            // returns earlier, so it queues nothing.
            MailServiceHelper.fetchMailContent(MailService.this, dataSource, accountEmail, savedEnvelopMessageIds, 3);
            mResultIntentHelper.sendLoadOldMailStatusIntent(accountEmail, count, remoteFolder, requestCode, 2);
            mResultIntentHelper.sendAuthenticationSuccessIntent(accountEmail);
            return count;
        }

        // Reports a count of 0 with status 2 and sends the "load_old_mail" timing.
        @Override
        public void onNoMailFetched(String accountEmail, String fetchFolder, int requestCode) {
            LogReport.i(TAG, "account:" + accountEmail + "|OnFetchOldMailFinishListener|onNoMailFetched");
            mResultIntentHelper.sendLoadOldMailStatusIntent(accountEmail,
                    0, fetchFolder, requestCode,
                    2);
            mResultIntentHelper.sendAuthenticationSuccessIntent(accountEmail);
            TimeEvent timeEvent = new TimeEvent("load_old_mail", accountEmail, fetchFolder);
            Integer duration = TimerUtil.getDuration(timeEvent.toString());
            TimerUtil.removeTimeEvent(timeEvent.toString());
            GATrackerManager.sendTiming(timeEvent.getAction(), duration, timeEvent.getProvider(), String.valueOf(0));
        }

        // Reports a count of -1 with status 2, plus a service error. It then applies the same
        // offline and authentication-failure handling as the other listeners.
        @Override
        public void onError(String accountEmail, String fetchFolder, Exception e, int requestCode) {
            DebugLogger.e("OnFetchOldMail|a:" + accountEmail + "|f:" + fetchFolder + "|rc:" + requestCode + "|onError:" + e.toString());
            AccountLogReport.e(TAG, accountEmail, "OnFetchOldMailFinishListener|onError|Exception:" + e.getMessage());
            mResultIntentHelper.sendLoadOldMailStatusIntent(accountEmail,
                    -1, fetchFolder, requestCode, 2);
            mResultIntentHelper.sendMailServiceErrorIntent(e.getMessage());
            TimeEvent timeEvent = new TimeEvent("load_old_mail", accountEmail, fetchFolder);
            TimerUtil.removeTimeEvent(timeEvent.toString());

            if (!NetworkUtil.isConnected(MailService.this)) {
                onNoConnection();
            } else {
                if (e instanceof AuthenticationFailedException) {
                    AuthenticationFailedException fe = (AuthenticationFailedException) e;
                    mResultIntentHelper.sendAuthenticationErrorIntent(accountEmail, fe.getMessage());
                }
            }
        }
    };

    /**
     * Refreshes the debug layout whenever an IMAPClient reports a change of the folder it
     * monitors.
     */
    private IMAPClient.IMAPClientListener mIMAPClientListener = new IMAPClient.IMAPClientListener() {
        @Override
        public void onMonitorFolderChanged(IMAPClient client) {
            refreshDebugLayout();
        }
    };

    /**
     * Posts a RefreshPlaceholder event through ChannelLogger.
     */
    private void refreshDebugLayout() {
        ChannelLogger.post(new RefreshPlaceholder());
    }

    /**
     * A null intent, or one without the "intent_type_noti" flag, counts as an ordinary command.
     */
    private boolean isNotificationIntent(Intent intent) {
        return intent != null ? intent.getBooleanExtra("intent_type_noti", false) : false;
    }
}

/*
 * Runs background mail work one task at a time on a single, lazily started thread that drains a
 * PriorityBlockingQueue of PriorityTask wrappers. Callers queue content fetches through
 * putInFetchContentQueue, which wraps the fetch in a Runnable and passes it to
 * addRunnableToBackgroundTaskQueue. A task at level 2 or higher first empties the queue and
 * interrupts the worker. When a poll times out with the queue empty, the worker itself looks up
 * incomplete messages and queues a fetch for them at level 0. A per-account list of image
 * attachments whose local file is missing can also be built and downloaded in batches by folder at
 * level 0.
 */
package com.solnerio.service.controller;

import android.content.Context;
import android.util.SparseArray;

import com.solnerio.AccountLogReport;
import com.solnerio.CrashReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.ImagePreviewHelper;
import com.solnerio.listener.OnMultiAttachmentDownloadListener;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.model.PriorityTask;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.T;
import com.solnerio.util.SolnerioUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PriorityTaskController extends MailServiceComponent {

    private static final String TAG = "PriorityTaskController";

    /**
     * Minimum gap between rebuilds of an account's waiting-image list: 15*60*1000 ms is 15
     * minutes.
     */
    private static final long UPDATE_WAITING_DOWNLOAD_IMAGE_LIST_INTERVAL = 15*60*1000;
    /**
     * Upper bound on attachments in one preload run, counting the first one taken from the end of
     * the list.
     */
    private static final int BATCH_DOWNLOAD_IMAGE_AMOUNT = 10;
    /**
     * Largest number of incomplete message ids the idle scan loads for one account and queues as a
     * single fetch.
     */
    private static final int FETCH_CONTENT_AMOUNT = 5;

    /**
     * Keyed by account email; each list is reused in place, cleared and refilled by
     * prepareDownloadImageAttachmentList and shrunk by the preload runnable as items are taken
     * out.
     */
    Map<String, List<Attachment>> mWaitingForDownloadListMap = new HashMap<>();
    /**
     * Keyed by account email; a missing entry is read as time 0.
     */
    Map<String, Long> mLastWaitingForDownloadListUpdateTime = new HashMap<>();
    /**
     * Keyed by the hash code of a local file path; a cached true is reused, while a missing or
     * false entry sends the check back to the disk.
     */
    SparseArray<Boolean> mFileExistCache = new SparseArray<>();

    private FetchContentController mFetchContentController;

    /**
     * Null until the first task is added, and set back to null when the worker exits on an
     * unexpected exception, so the next add starts a fresh thread.
     */
    private Thread mPriorityTaskHandlerThread;

    /**
     * Tasks leave this queue in the order defined by PriorityTask's comparison, not in insertion
     * order; the queue is unbounded, so put does not block.
     */
    private BlockingQueue<PriorityTask> mPriorityTaskQueue = new PriorityBlockingQueue<PriorityTask>();

    public PriorityTaskController(Context context, DataSource ds, FetchContentController fetchContentController) {
        super(context, ds);
        mFetchContentController = fetchContentController;
    }

    /**
     * Wraps the single id in a one-element list so both overloads share _putInFetchContentQueue.
     */
    public void putInFetchContentQueue(final Account account, long messageId, int priority) {
        ArrayList<Long> messageIds = new ArrayList<>();
        messageIds.add(messageId);
        _putInFetchContentQueue(account, messageIds, priority);
    }

    public void putInFetchContentQueue(final Account account, ArrayList<Long> messageIds, int priority) {
        _putInFetchContentQueue(account, messageIds, priority);
    }

    /**
     * The IMAP client is looked up when the task runs on the worker thread, not when it is queued,
     * so the fetch uses whatever getIMAPClient returns at that moment.
     */
    private void _putInFetchContentQueue(final Account account, final ArrayList<Long> messageIds, int priority) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                IMAPClient client = getIMAPClient(account.getEmail());
                mFetchContentController.fetchContent(client, account, messageIds);
            }
        };
        addRunnableToBackgroundTaskQueue(r, priority);
    }

    /**
     * Wraps the runnable with its level, starts the worker on first use and, for a task at level 2
     * or higher, clears the way for it before queueing it.
     */
    private void addRunnableToBackgroundTaskQueue(Runnable r, int priorityLevel) {
        PriorityTask pt = new PriorityTask(r, priorityLevel);
        LogUtil.d(TAG, "Adding Task level:" + pt.priorityLevel);
        if (mPriorityTaskHandlerThread == null) {
            startThread();
        }
        // level 2 is urgent
        if (pt.priorityLevel >= 2) {
            DebugLogger.d("Urgent task received, interrupt the current task!");
            // The queue is cleared before the new task is put, so every pending task is dropped
            // but the urgent one, added afterwards, survives.
            mPriorityTaskQueue.clear();
            // If the worker is blocked in poll, this raises InterruptedException there; if it is
            // running a task, the interrupt flag stays set for that task to see.
            mPriorityTaskHandlerThread.interrupt();
        }
        try {
            mPriorityTaskQueue.put(pt);
        }
        catch (InterruptedException e) {
            LogUtil.printStackTrace(e);
        }
    }

    private void startThread() {
        if (mPriorityTaskHandlerThread == null) {
            mPriorityTaskHandlerThread = new PriorityTaskHandlerThread();
            mPriorityTaskHandlerThread.start();
        }
    }

    /**
     * Refills the given list in place: the list is cleared, the account's image attachments are
     * loaded from the data source, and each one in a format the platform can decode whose local
     * file does not exist is added.
     */
    private void prepareDownloadImageAttachmentList(Account account, List<Attachment> mWaitingForDownloadList) {
        List<Attachment> allImageAttachmentList = new ArrayList<>();
        mWaitingForDownloadList.clear();
        getDS().loadImageAttachments(allImageAttachmentList, account.getEmail(), 20 * 1024 * 1024, true);
        Boolean fileExist = null;
        for(Attachment a : allImageAttachmentList) {
            if (SolnerioUtil.isAndroidSupportedImageDecodeFormat(a)) {
                int filePathHashcode = a.getLocalFilePath().hashCode();
                fileExist = mFileExistCache.get(filePathHashcode);
                // Only a cached true is trusted; a file that was missing may have been downloaded
                // since, so false or no entry triggers a new disk check.
                if(fileExist == null || !fileExist) {
                    fileExist = new File(a.getLocalFilePath()).exists();
                    mFileExistCache.put(filePathHashcode, fileExist);
                }
                if(!fileExist) {
                    mWaitingForDownloadList.add(a);
                }
            }
        }
    }

    /**
     * Returns the same list object on every call for an account, creating it on first use. It is
     * rebuilt only when it is empty and T.diffNow on the stored rebuild time exceeds
     * UPDATE_WAITING_DOWNLOAD_IMAGE_LIST_INTERVAL, so a drained list is not reloaded from the
     * database on every call; a non-empty list is returned as it is.
     */
    private List<Attachment> getWaitingForDownloadImageList(Account account) {
        List<Attachment> mWaitingForDownloadList = mWaitingForDownloadListMap.get(account.getEmail());
        if(mWaitingForDownloadList == null) {
            mWaitingForDownloadList = new ArrayList<>();
            mWaitingForDownloadListMap.put(account.getEmail(), mWaitingForDownloadList);
        }
        Long lastUpdateTime = mLastWaitingForDownloadListUpdateTime.get(account.getEmail());
        if(lastUpdateTime == null) {
            lastUpdateTime = 0L;
        }
        if(mWaitingForDownloadList.size() == 0 && T.diffNow(lastUpdateTime) > UPDATE_WAITING_DOWNLOAD_IMAGE_LIST_INTERVAL) {
            DebugLogger.wtf("mWaitingForDownloadList.size() == 0, prepareDownloadImageAttachmentList");
            prepareDownloadImageAttachmentList(account, mWaitingForDownloadList);
            // Stored even when the rebuild found nothing, so an account with no missing images is
            // not reloaded again until the interval has passed.
            mLastWaitingForDownloadListUpdateTime.put(account.getEmail(), T.now());
        }
        return mWaitingForDownloadList;
    }

    /**
     * Returns without queueing anything when the waiting list is empty; otherwise it queues, at
     * level 0, a runnable that removes one batch from the shared list and downloads it.
     */
    private void preloadImage(final Account account) {
        final List<Attachment> waitingForDownloadList = getWaitingForDownloadImageList(account);
        if (waitingForDownloadList.size() == 0) {
            return;
        }
        Runnable preloadImageRunnable = new Runnable() {
            @Override
            public void run() {
                // The batch starts with the last list entry and is filled from the front with
                // entries in the same folder, since one download call covers one folder. Example:
                // 15 waiting items in one folder give the last item plus the first 9 scanned, 10
                // in all, which leaves 5 for a later run; items in other folders stay in the list.
                List<Attachment> downloadList = new ArrayList<Attachment>();
                Attachment a = waitingForDownloadList.get(waitingForDownloadList.size()-1);
                downloadList.add(a);
                waitingForDownloadList.remove(a);
                String folder = a.getFolder();
                Iterator<Attachment> itr = waitingForDownloadList.iterator();
                while (itr.hasNext()) {
                    Attachment next = itr.next();
                    if(folder.equals(next.getFolder())) {
                        downloadList.add(next);
                        itr.remove();
                    }
                    // Checked after every item, matching or not, so the scan stops as soon as the
                    // batch is full.
                    if(downloadList.size() >= BATCH_DOWNLOAD_IMAGE_AMOUNT) {
                        break;
                    }
                }
                IMAPClient client = getIMAPClient(account.getEmail());
                client.downloadAttachments(account, folder, downloadList, new OnMultiAttachmentDownloadListener() {

                    @Override
                    public void onDownloadComplete(Attachment a) {
                        AccountLogReport.d(TAG, account.getEmail(), "success download, remove:" +a.getName());
                        try {
                            // Each downloaded attachment gets a preview image made from its local
                            // file; a failure here is logged and not rethrown to the download
                            // client.
                            ImagePreviewHelper.generatePreviewImage(a.getPreviewFilePath(), a.getLocalFilePath());
                        }
                        catch (Exception e) {
                            AccountLogReport.e(TAG, account.getEmail(), "success download, remove:" + a.getName());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(List<Attachment> failedAttachments, Exception e) {
                        // Failed attachments were already taken off the waiting list, so they come
                        // back only when the list is rebuilt.
                        for(Attachment a : failedAttachments) {
                            AccountLogReport.e(TAG, account.getEmail(), "failed to download " + a.getName() + ":" + e.getMessage());
                        }
                    }

                });
            }
        };
        addRunnableToBackgroundTaskQueue(preloadImageRunnable, 0);
    }

    /**
     * Worker loop that never ends on its own: each pass may scan for incomplete messages, then
     * waits up to 5 minutes for a task. An InterruptedException from an urgent add is logged and
     * the loop goes on; any other exception ends the thread after it clears the controller's
     * thread field.
     */
    private class PriorityTaskHandlerThread extends Thread {

        @Override
        public void run() {
            // Reused on every pass; it is cleared before each account's load and copied before
            // being handed to a fetch, so a queued task never shares it.
            ArrayList<Long> incompleteMids = new ArrayList<>();
            // Starts true, so the first pass scans at once; after that it is true only when the
            // last poll timed out.
            boolean idle = true;
            // Runs the worker at the platform's background thread priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                try {
                    // When the queue is idle, looks for up to 5 incomplete messages, first in the
                    // active account and then in the other accounts, stopping at the first account
                    // that has some, and queues them for a content fetch. After a task has run the
                    // scan waits for the next idle timeout, so a failing fetch is not retried at once.
                    if (idle && mPriorityTaskQueue.size() == 0) {
                        // With no network there is no scan, and the worker goes straight to
                        // waiting for a task.
                        if(hasNetwork()) {
                            Account activeAccount = SolnerioApplication.getInstance().getActiveAccount();
                            if (activeAccount != null) {
                                DebugLogger.d("Pick up incomplete fetch message");
                                incompleteMids.clear();
                                getDS().loadIncompleteMessageId(activeAccount.getEmail(), incompleteMids, FETCH_CONTENT_AMOUNT);
                                if(incompleteMids.size() <= 0) {
                                    Account[] accounts =  AccountHelper.getAccounts(getContext());
                                    for(Account account : accounts) {
                                        // The active account is skipped because its load above has
                                        // already come back empty.
                                        if(account.getEmail().equals(activeAccount.getEmail())) {
                                            continue;
                                        }
                                        incompleteMids.clear();
                                        getDS().loadIncompleteMessageId(account.getEmail(), incompleteMids, FETCH_CONTENT_AMOUNT);
                                        if (incompleteMids.size() > 0) {
                                            putInFetchContentQueue(account, new ArrayList<>(incompleteMids), 0);
                                            break;
                                        }
                                    }
                                } else {
                                    putInFetchContentQueue(activeAccount, new ArrayList<>(incompleteMids), 0);
                                }
                            }
                        }
                    }
                    // 5*60*1000 ms is 5 minutes; a null result means the wait ran out with no
                    // task, and the next pass is marked idle.
                    PriorityTask pt = mPriorityTaskQueue.poll(5*60*1000, TimeUnit.MILLISECONDS);
                    idle = pt == null;
                    if (pt != null) {
                        // level 2 is urgent
                        if (pt.priorityLevel == 2) {
                            // Clears the interrupt flag left by the add that queued this urgent
                            // task, so the task does not start out interrupted.
                            Thread.interrupted();
                            DebugLogger.d("Running URGENT priority Task!!!!!!!!!!!!!!");
                        }
                        pt.runnable.run();
                    }
                }
                catch (InterruptedException e) {
                    LogUtil.printStackTrace(e);
                }
                catch (Exception e) {
                    CrashReport.logHandledException(e);
                    LogUtil.printStackTrace(e);
                    // Clearing the field lets the next addRunnableToBackgroundTaskQueue start a
                    // new worker; any tasks still queued wait until then.
                    mPriorityTaskHandlerThread = null;
                    break;
                }
            } // end while
        }
    }
}

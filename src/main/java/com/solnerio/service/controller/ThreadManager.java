/*
 * Runs mail service tasks on a single worker thread and tracks two kinds of running work: folders
 * currently loading older mail, and the thread performing a search so that it can be interrupted.
 * The tracking methods only record state, so callers pair each start call with its stop call.
 */
package com.solnerio.service.controller;

import com.solnerio.service.runnable.MailServiceRunnable;

import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadManager {

    private static final int POOL_SIZE = 1;
    private static final int KEEP_ALIVE_TIME = 10;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    private final BlockingQueue<Runnable> mWorkQueue;
    private Thread mActiveSearchThread;
    private ThreadPoolExecutor mThreadPool;
    private HashSet<String> mLoadOldMailSet;

    public ThreadManager() {
        mWorkQueue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum size are both 1 and the queue is unbounded, so tasks run one at a time
        // in submission order and execute does not reject for lack of capacity.
        mThreadPool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE,
                KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mWorkQueue);
        mLoadOldMailSet = new HashSet<String>();
    }

    public void execute(MailServiceRunnable runnable) {
        mThreadPool.execute(runnable);
    }

    public boolean isLoadOldMailRunning(String key) {
        return mLoadOldMailSet.contains(key);
    }

    public void startMonitorLoadOldMail(String folderId) {
        mLoadOldMailSet.add(folderId);
    }

    public void stopMonitorLoadOldMail(String folderId) {
        mLoadOldMailSet.remove(folderId);
    }

    public void interruptSearch() {
        if (mActiveSearchThread != null) {
            mActiveSearchThread.interrupt();
        }
    }

    public void startMonitorSearch() {
        // Records the calling thread, so this must be called from the thread doing the search;
        // interruptSearch targets that thread until stopMonitorSearch clears it.
        mActiveSearchThread = Thread.currentThread();
    }

    public void stopMonitorSearch() {
        mActiveSearchThread = null;
    }
}

package com.solnerio.service.controller;

import android.content.Context;

import com.sun.mail.imap.IMAPFolder;
import com.solnerio.database.DataSource;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.model.Account;
import com.solnerio.service.listener.IdleEventListener;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * IMAP IDLE for local push: one thread per account and folder waits in IDLE and starts a
 * check for new mail whenever the server announces new messages. After IDLE ends, the loop
 * enters it again; after an error it waits RETRY_DELAY first.
 */
public class IdleController extends MailServiceComponent {
    private static final String TAG = "IdleController";
    private static final long RETRY_DELAY = 60 * 1000;

    private final ConcurrentHashMap<String, Thread> mIdleThreads = new ConcurrentHashMap<String, Thread>();
    private final ConcurrentHashMap<String, IMAPFolder> mIdleFolders = new ConcurrentHashMap<String, IMAPFolder>();

    public interface IsSupportIdleListener {
        void onResult(boolean isSupportIdle);
    }

    public IdleController(Context c, DataSource ds) {
        super(c, ds);
    }

    /**
     * Asks the server for its IDLE capability. The callers run on the service's task thread, so
     * the check runs there too and the listener is called before this returns.
     */
    public void isSupportIdle(Account account, IsSupportIdleListener listener) {
        boolean isSupportIdle = getIMAPClient(account.getEmail()).isSupportIdle(account);
        listener.onResult(isSupportIdle);
    }

    /**
     * Starts the IDLE loop of the account's folder, unless it is running already.
     */
    public void startIdleLoop(final Account account, final String folder) {
        final String key = getKey(account.getEmail(), folder);
        Thread running = mIdleThreads.get(key);
        if (running != null && running.isAlive()) {
            return;
        }
        Thread idleThread = new Thread("idle:" + key) {
            @Override
            public void run() {
                try {
                    idleLoop(account, folder, key);
                } finally {
                    if (mIdleThreads.remove(key, this)) {
                        mIdleFolders.remove(key);
                    }
                }
            }
        };
        mIdleThreads.put(key, idleThread);
        idleThread.start();
    }

    /**
     * Stops the loop: the thread is interrupted and its folder closed, which ends a running IDLE.
     */
    public void stopIdleLoop(String accountEmail, String folder) {
        String key = getKey(accountEmail, folder);
        Thread idleThread;
        IMAPFolder idleFolder;
        synchronized (mIdleFolders) {
            idleThread = mIdleThreads.remove(key);
            idleFolder = mIdleFolders.remove(key);
        }
        if (idleThread != null) {
            idleThread.interrupt();
        }
        if (idleFolder != null) {
            try {
                idleFolder.close(false);
            } catch (Exception e) {
                LogUtil.printStackTrace(e);
            }
        }
        DebugLogger.d("stopIdleLoop|" + key);
    }

    private void idleLoop(final Account account, String folder, final String key) {
        final Thread idleThread = Thread.currentThread();
        IdleEventListener listener = new IdleEventListener() {
            @Override
            public void onNewMessageAvailable() {
                DebugLogger.d("idle new message|" + key);
                MailServiceHelper.checkNewMail(getContext(), getDS(), account.getEmail(), false);
            }

            @Override
            public void onFolderReady(IMAPFolder idleFolder) {
                synchronized (mIdleFolders) {
                    if (mIdleThreads.get(key) == idleThread) {
                        mIdleFolders.put(key, idleFolder);
                        return;
                    }
                }
                // Stopped or replaced before the folder was ready: closing it ends the IDLE.
                try {
                    idleFolder.close(false);
                } catch (Exception e) {
                    LogUtil.printStackTrace(e);
                }
            }
        };
        while (!Thread.currentThread().isInterrupted()) {
            try {
                getIMAPClient(account.getEmail()).idle(account, folder, listener);
            } catch (Exception e) {
                LogUtil.e(TAG, "idle|" + key + "|" + e.toString());
                try {
                    Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        DebugLogger.d("idle loop ended|" + key);
    }

    private static String getKey(String accountEmail, String folder) {
        return accountEmail + "|" + folder;
    }
}

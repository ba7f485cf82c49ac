/*
 * Archives message threads by removing the Inbox label from them. This is supported only for
 * accounts whose provider code is 0; other providers just log an error. The single-thread and
 * folder-based entry points build a MessageThread array, either from one thread id or by loading
 * the threads of one or more message ids with MessageHelper.loadThreads, and pass it to
 * archiveThreads.
 */
package com.solnerio.mail2;

import android.content.Context;

import com.solnerio.database.DataSource;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.MessageHelper;
import com.solnerio.model.MessageThread;
import com.solnerio.util.DebugLogger;

import java.util.ArrayList;
import java.util.List;

public class ArchiveThreadHelper {
    public static void archiveThreads(Context context, DataSource ds, String remoteAccount, MessageThread[] threads) {
        int provider = AccountHelper.getAccountProvider(context, remoteAccount);
        switch (provider) {
        case 0:
            ThreadActions.removeLabelFromThreads(context, ds, remoteAccount, threads, "\\Inbox");
            break;
        default:
            DebugLogger.e("archiveThread not supported for p:" + provider);
            break;
        }
    }

    public static void archiveThread(Context context, DataSource ds, String remoteAccount, long thread_id) {
        MessageThread thread = ds.getThreadByThreadId(thread_id);
        MessageThread[] threads = new MessageThread[1];
        threads[0] = thread;
        archiveThreads(context, ds, remoteAccount, threads);
    }

    public static void archiveThreadFromFolder(Context context, String remoteAccount, DataSource ds, long message_id,
            String remoteFolder) {
        List<MessageThread> list = new ArrayList<MessageThread>();
        MessageThread[] threads = null;

        MessageHelper.loadThreads(context, ds, remoteFolder, remoteAccount, message_id, list);

        threads = new MessageThread[list.size()];
        threads = list.toArray(threads);
        archiveThreads(context, ds, remoteAccount, threads);
    }

    public static void archiveThreadsFromFolder(Context context, String remoteAccount, DataSource ds, long[] message_ids, String remoteFolder) {
        List<MessageThread> list = new ArrayList<MessageThread>();
        MessageThread[] threads = null;
        
        // The threads for every message id are added to one list, so a single label removal covers
        // all of them.
        for( long m : message_ids) {
            MessageHelper.loadThreads(context, ds, remoteFolder, remoteAccount, m, list);
        }
        
        threads = new MessageThread[list.size()];
        threads = list.toArray(threads);
        archiveThreads(context, ds, remoteAccount, threads);
    }
}

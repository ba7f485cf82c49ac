/*
 * Marks messages important or unimportant locally, queues the same change on the server, and
 * initializes the flagged flag for messages that lack it. updateImportantStatus turns each input
 * id into messages, and collectImportantMessage sorts them into ids for the local update and
 * per-folder uid lists for the server. One local database update is then followed by one
 * markAsImportant call per folder.
 */
package com.solnerio.mail2;

import android.content.Context;

import com.solnerio.database.DataSource;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImportantFlagHelper {
    public static void markImportant(Context context, DataSource ds, String remoteAccount, long m, boolean isImportant) {
        updateImportantStatus(context, ds, remoteAccount, new long[] { m }, isImportant);
    }

    /**
     * Marking important touches only the latest incoming message loaded for each id, while
     * unmarking touches every message loaded for it.
     */
    public static void updateImportantStatus(final Context context, final DataSource ds, final String remoteAccount,
            long[] m, boolean isImportant) {
        // We need to store messages for each folder separately
        ArrayList<Long> matchedIds = new ArrayList<Long>();
        ArrayList<Long> threadIds = new ArrayList<Long>();
        // Both maps are keyed by remote folder and filled together, so position i in a folder's
        // uid list and id list describes the same message.
        HashMap<String, ArrayList<Long>> allMatchedUids = new HashMap<String, ArrayList<Long>>();
        HashMap<String, ArrayList<Long>> allMatchedIds = new HashMap<String, ArrayList<Long>>();

        for (long mxid : m) {
            if (isImportant) {
                collectImportantMessage(ds.loadLatestIncomingMessageInThread(remoteAccount, mxid), isImportant, matchedIds, threadIds, allMatchedUids, allMatchedIds);
            } else {
                List<SolnerioMessage> msgList = new ArrayList<SolnerioMessage>();
                ds.loadMessages(remoteAccount, msgList, mxid, false);
                for (SolnerioMessage msg : msgList) {
                    collectImportantMessage(msg, isImportant, matchedIds, threadIds, allMatchedUids, allMatchedIds);
                }
            }
        }

        // The local update covers server-synced messages and instant messages, but only the
        // server-synced ones appear in the per-folder maps.
        ds.updateMessageImportantStatus(matchedIds, threadIds, isImportant);

        for (String remoteFolder : allMatchedIds.keySet()) {
            ArrayList<Long> uids = allMatchedUids.get(remoteFolder);
            ArrayList<Long> ids = allMatchedIds.get(remoteFolder);

            if (!ids.isEmpty()) {
                DebugLogger.d("updateMessageImportantStatus addTask u:" + uids + "|m:" + ids + "|f:"
                        + remoteFolder);
                MailServiceHelper.markAsImportant(context, ds, remoteAccount, org.apache.commons.lang3.ArrayUtils.toPrimitive(uids.toArray(new Long[uids.size()])),
                        remoteFolder, isImportant);
            }
        }
    }

    private static void collectImportantMessage(SolnerioMessage message, boolean isImportant, ArrayList<Long> matchedIds, ArrayList<Long> threadIds,
                                                HashMap<String, ArrayList<Long>> allMatchedUids, HashMap<String, ArrayList<Long>> allMatchedIds) {
        // Only messages that are in sync or awaiting a new uid, and whose flag actually changes,
        // go to the server lists. For example, an in-sync message that is already important is
        // skipped when marking important.
        if ((message.isInSync() || message.isPendingNewUid())
                && message.isImportant() != isImportant) {
            String remoteFolder = message.getRemoteFolder();
            ArrayList<Long> uids = allMatchedUids.get(remoteFolder);
            ArrayList<Long> ids = allMatchedIds.get(remoteFolder);
            if (uids == null) {
                uids = new ArrayList<Long>();
            }
            if (ids == null) {
                ids = new ArrayList<Long>();
            }
            uids.add(message.getUid());
            ids.add(message.getId());
            allMatchedUids.put(remoteFolder, uids);
            allMatchedIds.put(remoteFolder, ids);

            matchedIds.add(message.getId());
            threadIds.add(message.getThreadId());
        } else {
            // Instant messages are updated locally only, whatever their current flag.
            if (message.isInstantMessage()) {
                matchedIds.add(message.getId());
                threadIds.add(message.getThreadId());
            }
        }
    }

    /**
     * Returns null for a null or empty list; otherwise returns a possibly empty list of ids whose
     * flagged flag is not yet initialized.
     */
    private static ArrayList<Long> collectUninitializedFlaggedIds(List<SolnerioMessage> messages) {
        ArrayList<Long> matchedIds = null;

        if (messages != null && !messages.isEmpty()) {
            matchedIds = new ArrayList<Long>();

            for (SolnerioMessage msg : messages) {
                if (!msg.isFlaggedFlagInitialized()) {
                    matchedIds.add(msg.getId());
                }
            }
        }

        return matchedIds;
    }

    public static void initializeFlaggedFlag(Context context, DataSource ds, String remoteAccount, String remoteFolder,
    		long u, List<SolnerioMessage> messages, int origin) {
    	ArrayList<Long> ids = collectUninitializedFlaggedIds(messages);
    	
    	// The service is called only when at least one message still needs its flagged flag
    	// initialized.
    	if (ids != null && !ids.isEmpty()) {
    		DebugLogger.d("start to initialize uninitialized flagged flag!!!");
    		MailServiceHelper.initializedFlaggedFlag(context, ds, remoteAccount, remoteFolder, u, ids, origin);
    	}
    }
}

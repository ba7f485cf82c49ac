/*
 * Changes read state for single messages or whole threads, writing it to the database at once and
 * queueing server updates through MailServiceHelper.markSeen or markUnseen. Thread-level entry
 * points resolve threads, collect their ids and call setMessagesSeen, which loads each thread's
 * messages, picks those whose state must change and sends one server request per remote folder.
 * Messages that are neither in sync nor pending a new uid change only locally, and only if they
 * are instant messages.
 */
package com.solnerio.mail2;

import android.content.Context;

import com.solnerio.database.DataSource;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.helper.MessageHelper;
import com.solnerio.model.MessageThread;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageSeenHelper {

  public static void setMessageSeen(final Context context, final DataSource db,
      final String fromEmail, final long messageId, boolean isSeen) {
    SolnerioMessage message = db.getMessageByMessageId(messageId);
    // Unassigned messages take the server path here but not in setMessagesSeen.
    if (message.isInSync() || message.isPendingNewUid() || message.isUnassigned()) {
      // Only a real change reaches the server; an in-sync instant message already in the wanted
      // state is still rewritten locally.
      if (message.isSeen() != isSeen) {
        String folderName = message.getRemoteFolder();

        // The local row changes before the server task is queued, so local state is updated
        // immediately.
        db.updateMessageSeenStatus(message.getId(), message.getThreadId(), isSeen);

        final long Uid = message.getUid();

        DebugLogger.d("updateMessageSeenStatus addTask u:" + message.getUid()
            + "|m:" + message.getId() + "|f:" + folderName);
        if (isSeen) {
          MailServiceHelper.markSeen(context, db, fromEmail, new long[] {
              Uid}, folderName);
        } else {
          MailServiceHelper.markUnseen(context, db, fromEmail, new long[] {
              Uid}, folderName);
        }
      } else if (message.isInstantMessage()) {
        db.updateMessageSeenStatus(message.getId(), message.getThreadId(), isSeen);
      }
    } else {
      if (message.isInstantMessage()) {
        db.updateMessageSeenStatus(message.getId(), message.getThreadId(), isSeen);
      }
    }
    // The thread's cached values are refreshed in every case, even when nothing changed.
    db.updateThreadCachedValue(message.getThreadId(), true, 1);
  }

  public static void setThreadsSeen(final Context context, DataSource db, String fromEmail,
      MessageThread[] threads, boolean isSeen) {
    // Thread ids come from getId of each thread, in the given order.
    long[] ids = new long[threads.length];
    for (int i = 0; i < threads.length; i++) {
      ids[i] = threads[i].getId();
    }
    setMessagesSeen(context, db, fromEmail, ids, isSeen);
  }

  /**
   * The messages of all the given threads are loaded and changed as one batch.
   */
  public static void setMessagesSeen(final Context context, final DataSource db, String fromEmail,
      long[] threadIds, boolean isSeen) {
    List<SolnerioMessage> messages;

    // Filled in pairs, one entry per message, and sent in one database update after all threads
    // are scanned.
    ArrayList<Long> statusChangeMessageIds = new ArrayList<Long>();
    ArrayList<Long> statusChangeThreadIds = new ArrayList<Long>();

    // Keyed by remote folder because server flags are set per folder; a folder key is added only
    // together with an entry.
    Map<String, ArrayList<Long>> messageUIdsMap = new HashMap<String, ArrayList<Long>>();
    Map<String, ArrayList<Long>> messageIdsMap = new HashMap<String, ArrayList<Long>>();
    ArrayList<Long> uIds, messageIds;


    for (long threadId : threadIds) {
      String currentFolder;

      messages = new ArrayList<SolnerioMessage>();
      db.loadMessages(fromEmail, messages, threadId, false);
      for (SolnerioMessage message : messages) {
        if (message.isInSync() || message.isPendingNewUid()) {
          if (message.isSeen() != isSeen) {
            currentFolder = message.getRemoteFolder();


            // add to each folder map
            uIds = messageUIdsMap.get(currentFolder);
            messageIds = messageIdsMap.get(currentFolder);

            if (uIds == null) {
              uIds = new ArrayList<Long>();
            }

            if (messageIds == null) {
              messageIds = new ArrayList<Long>();
            }

            // The two per-folder lists grow in step, so a folder's uids and message ids line up by
            // index.
            uIds.add(message.getUid());
            messageIds.add(message.getId());
            messageUIdsMap.put(currentFolder, uIds);
            messageIdsMap.put(currentFolder, messageIds);


            statusChangeMessageIds.add(message.getId());
            statusChangeThreadIds.add(message.getThreadId());



          } else if (message.isInstantMessage()) {
            statusChangeMessageIds.add(message.getId());
            statusChangeThreadIds.add(message.getThreadId());
          }
        } else {
          if (message.isInstantMessage()) {
            statusChangeMessageIds.add(message.getId());
            statusChangeThreadIds.add(message.getThreadId());
          }
        }
      }
    }
    // One database write covers every selected message across all threads, before any server task
    // is queued.
    db.updateMessageSeenStatus(statusChangeMessageIds, statusChangeThreadIds, isSeen);

    for (String folder : messageIdsMap.keySet()) {
      uIds = messageUIdsMap.get(folder);
      messageIds = messageIdsMap.get(folder);

      if (messageIds.isEmpty()) {
        continue;
      }

      DebugLogger.d("updateMessageSeenStatus addTask u:" + uIds
          + "|m:" + messageIds + "|f:" + folder);
      if (isSeen) {
        // One call per folder carries all that folder's uids, unboxed from Long to long.
        MailServiceHelper.markSeen(context, db, fromEmail, ArrayUtils.toPrimitive(uIds
            .toArray(new Long[uIds.size()])), folder);
      } else {
        MailServiceHelper.markUnseen(context, db, fromEmail, ArrayUtils.toPrimitive(uIds
            .toArray(new Long[uIds.size()])), folder);
      }
    }
  }

  public static void setThreadSeen(final Context context, DataSource db, String fromEmail,
      long threadId, boolean isSeen) {
    // Loads the single thread and reuses the batch path.
    MessageThread thread = db.getThreadByThreadId(threadId);
    setThreadsSeen(context, db, fromEmail, new MessageThread[] {
        thread}, isSeen);
  }

  public static void setFolderThreadsSeen(final Context context, DataSource db, String fromEmail,
      String folderName, long groupId, boolean isSeen) {
    List<MessageThread> threads = new ArrayList<MessageThread>();
    // Applies the change to every thread loadThreads returns for the group; setLatestThreadsSeen
    // does the same with the threads loadLatestThreads returns for count.
    MessageHelper.loadThreads(context, db, folderName, fromEmail, groupId, threads);
    setThreadsSeen(context, db, fromEmail, threads.toArray(new MessageThread[threads.size()]),
        isSeen);
  }

  public static void setLatestThreadsSeen(final Context context, DataSource db, String fromEmail,
      String folderName, long groupId, boolean isSeen, int count) {
    List<MessageThread> threads = new ArrayList<MessageThread>();
    MessageHelper.loadLatestThreads(context, db, folderName, fromEmail, groupId, threads, count);
    setThreadsSeen(context, db, fromEmail, threads.toArray(new MessageThread[threads.size()]),
        isSeen);
  }
}

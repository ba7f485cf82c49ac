/*
 * Moves or deletes whole conversation groups by expanding each confirmed group id into its threads
 * in the source folder and handing all threads to ThreadActions in one call. Before loading,
 * groups are marked through MessageHelper.markSlowGroupsForDeleteDisplay: deletes always pass
 * true, while moves mark with false only when TrashMoveChecker returns true for the folder pair.
 * Each action logs the folder names, the thread count and the account.
 */
package com.solnerio.mail2;

import android.content.Context;

import com.solnerio.LogReport;
import com.solnerio.database.DataSource;
import com.solnerio.helper.MessageHelper;
import com.solnerio.model.MessageThread;

import java.util.ArrayList;
import java.util.List;

public class GroupActionHelper {
  public static void moveGroup(final Context context, String fromEmail,
      final DataSource db, long confirmedGroupId, String fromFolderName,
      String toFolderName) {
    if (TrashMoveChecker.isMovedFromInboxToTrash(toFolderName, fromFolderName)) {
      // Only this one group id is marked, wrapped in a one-element array, before its threads are
      // loaded.
      MessageHelper.markSlowGroupsForDeleteDisplay(context, fromEmail, db, new long[] {
          confirmedGroupId
      }, false);
    }
    List<MessageThread> threads = new ArrayList<MessageThread>();
    // loadThreads appends into the list, so it ends up holding just this group's threads from
    // fromFolderName.
    MessageHelper.loadThreads(context, db, fromFolderName, fromEmail, confirmedGroupId, threads);
    LogReport.i(
        "moveGroup",
        "from " + fromFolderName + " to " + toFolderName + "threads size:" + threads.size()
            + "|a:" + fromEmail);
    ThreadActions.moveThreads(context, db, fromEmail,
        threads.toArray(new MessageThread[threads.size()]), fromFolderName, toFolderName);
  }

  public static void moveGroups(final Context context, String fromEmail,
      final DataSource db, long[] confirmedGroupIds, String fromFolderName, String toFolderName) {
    if (TrashMoveChecker.isMovedFromInboxToTrash(toFolderName, fromFolderName)) {
      MessageHelper.markSlowGroupsForDeleteDisplay(context, fromEmail, db, confirmedGroupIds, false);
    }
    List<MessageThread> threads;

    threads = new ArrayList<MessageThread>();
    // Every group's threads go into the same list so moveThreads runs once for the whole
    // selection; an empty id array still makes that call with no threads.
    for (long groupId : confirmedGroupIds) {
      MessageHelper.loadThreads(context, db, fromFolderName, fromEmail, groupId, threads);
    }

    LogReport.i(
        "moveGroups",
        "from " + fromFolderName + " to " + toFolderName + "threads size:" + threads.size()
            + "|a:" + fromEmail);
    ThreadActions.moveThreads(context, db, fromEmail,
        threads.toArray(new MessageThread[threads.size()]), fromFolderName, toFolderName);
  }


  public static void deleteGroup(final Context context, String fromEmail,
      final DataSource db, long confirmedGroupId, String fromFolderName) {
    // Deletes mark the group with true no matter which folder it is in, unlike moves.
    MessageHelper.markSlowGroupsForDeleteDisplay(context, fromEmail, db, new long[] {
        confirmedGroupId
    }, true);

    List<MessageThread> threads;
    threads = new ArrayList<MessageThread>();
    MessageHelper.loadThreads(context, db, fromFolderName, fromEmail, confirmedGroupId, threads);
    LogReport.i(
        "deleteGroup",
        "from " + fromFolderName + "|threads size:" + threads.size() + "|a:" + fromEmail);
    ThreadActions.deleteThreads(context, db, fromEmail,
        threads.toArray(new MessageThread[threads.size()]));
  }


  public static void deleteGroups(final Context context, String fromEmail,
      final DataSource db, long[] confirmedGroupIds, String fromFolderName) {
    MessageHelper.markSlowGroupsForDeleteDisplay(context, fromEmail, db, confirmedGroupIds, true);
    List<MessageThread> threads;
    threads = new ArrayList<MessageThread>();
    // Same accumulation as moveGroups; fromFolderName only limits which threads load, since
    // deleteThreads takes no folder.
    for (long groupId : confirmedGroupIds) {
      MessageHelper.loadThreads(context, db, fromFolderName, fromEmail, groupId, threads);
    }
    LogReport.i(
        "deleteGroups",
        "from " + fromFolderName + "threads size:" + threads.size() + "|a:" + fromEmail);
    ThreadActions.deleteThreads(context, db, fromEmail,
        threads.toArray(new MessageThread[threads.size()]));
  }
}

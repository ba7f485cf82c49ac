/*
 * Runs one mailbox action off the UI thread, chosen by the action code in a MessageHelperTaskParam
 * and dispatched to the group, thread, archive or seen helpers. Only the first parameter given to
 * execute is read. The fields it needs depend on the action: group actions read groupId, and most
 * also read localFolder. Single-thread actions read thread, multi-thread actions read threads, and
 * marking as read reads threadIds. An action code with no matching case does nothing.
 */
package com.solnerio.task;

import android.os.AsyncTask;

import com.solnerio.appwidget.WidgetRefreshHelper;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.mail2.ArchiveThreadHelper;
import com.solnerio.mail2.MessageSeenHelper;
import com.solnerio.mail2.GroupActionHelper;
import com.solnerio.mail2.ThreadActions;
import com.solnerio.model.MessageThread;

public class MessageHelperTask extends AsyncTask<MessageHelperTaskParam, Void, Void> {

    /**
     * Codes 0 to 14 map one-to-one onto the cases of the switch in doInBackground.
     */
    public static final int MOVE_GROUP_TO_INBOX = 0;
    public static final int MOVE_MULTI_GROUP_TO_INBOX = 1;
    public static final int MOVE_THREAD_TO_INBOX = 2;
    public static final int MOVE_MULTI_THREAD_TO_INBOX = 3;
    public static final int ARCHIVE_GROUP = 4;
    public static final int ARCHIVE_MULTI_GROUP = 5;
    public static final int ARCHIVE_THREAD = 6;
    public static final int ARCHIVE_MULTI_THREAD = 7;
    public static final int DELETE_GROUP = 8;
    public static final int DELETE_MULTI_GROUP = 9;
    public static final int DELETE_THREAD = 10;
    public static final int DELETE_MULTI_THREAD = 11;
    public static final int MOVE_GROUP_TO_SP = 12;
    public static final int MOVE_MULTI_GROUP_TO_SP = 13;
    public static final int MARK_ALL_AS_READ = 14;

    @Override
    protected Void doInBackground(MessageHelperTaskParam... param) {

        MessageHelperTaskParam p = param[0];

        switch (p.action) {
            // Single-group variants act on groupId[0] alone: extra ids in the array are ignored,
            // and an empty array throws ArrayIndexOutOfBoundsException.
            case MOVE_GROUP_TO_INBOX:
                GroupActionHelper.moveGroup(p.context, p.accountEmail, p.ds, p.groupId[0], p.localFolder,
                        MailFolderConst.WEMAIL_INBOX);
                break;
            case MOVE_MULTI_GROUP_TO_INBOX:
                GroupActionHelper.moveGroups(p.context, p.accountEmail, p.ds, p.groupId, p.localFolder,
                        MailFolderConst.WEMAIL_INBOX);
                break;
            // Single-thread variants take the id from p.thread, so a param built without a thread
            // throws NullPointerException here.
            case MOVE_THREAD_TO_INBOX:
                ThreadActions.moveThread(p.context, p.ds, p.accountEmail, p.thread.getId(), p.localFolder,
                        MailFolderConst.WEMAIL_INBOX);
                break;
            case MOVE_MULTI_THREAD_TO_INBOX:
                // The list is copied into an array of its own size; an empty list passes an empty
                // array on to the helper.
                ThreadActions.moveThreads(p.context, p.ds, p.accountEmail,
                        p.threads.toArray(new MessageThread[p.threads.size()]), p.localFolder,
                        MailFolderConst.WEMAIL_INBOX);
                break;
            case ARCHIVE_GROUP:
                ArchiveThreadHelper.archiveThreadFromFolder(p.context, p.accountEmail, p.ds, p.groupId[0],
                        p.localFolder);
                break;
            case ARCHIVE_MULTI_GROUP:
                ArchiveThreadHelper.archiveThreadsFromFolder(p.context, p.accountEmail, p.ds, p.groupId, p.localFolder);
                break;
            case ARCHIVE_THREAD:
                ArchiveThreadHelper.archiveThread(p.context, p.ds, p.accountEmail, p.thread.getId());
                break;
            case ARCHIVE_MULTI_THREAD:
                ArchiveThreadHelper.archiveThreads(p.context, p.ds, p.accountEmail,
                        p.threads.toArray(new MessageThread[p.threads.size()]));
                break;
            case DELETE_GROUP:
                GroupActionHelper.deleteGroup(p.context, p.accountEmail, p.ds, p.groupId[0], p.localFolder);
                break;
            case DELETE_MULTI_GROUP:
                GroupActionHelper.deleteGroups(p.context, p.accountEmail, p.ds, p.groupId, p.localFolder);
                break;
            case DELETE_THREAD:
                ThreadActions.deleteThread(p.context, p.ds, p.accountEmail, p.thread.getId());
                break;
            case DELETE_MULTI_THREAD:
                ThreadActions.deleteThreads(p.context, p.ds, p.accountEmail,
                        p.threads.toArray(new MessageThread[p.threads.size()]));
                break;
            case MOVE_GROUP_TO_SP:
                // Moving to SP only calls updateGroupType with 3 on the param's DataSource; the
                // multi variant does this once per id.
                p.ds.updateGroupType(p.groupId[0], 3);
                break;
            case MOVE_MULTI_GROUP_TO_SP:
                for (int i = 0; i < p.groupId.length; i++) {
                    p.ds.updateGroupType(p.groupId[i], 3);
                }
                break;
            case MARK_ALL_AS_READ:
                MessageSeenHelper.setMessagesSeen(p.context, p.ds, p.accountEmail, p.threadIds, true);
                // Widgets for the account are refreshed only after the seen flags have been set.
                WidgetRefreshHelper.refreshForAccount(p.context, p.accountEmail);
                break;
        }

        return null;
    }
}

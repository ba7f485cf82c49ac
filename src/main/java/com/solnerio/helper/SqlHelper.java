package com.solnerio.helper;

import android.text.TextUtils;

import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DatabaseHelper;

import java.util.List;

/**
 * SQL for the expand threads of card groups. The rows carry DatabaseHelper.allThreadColumns, so
 * DataSource.getThreadFromCursor and getGroupIdFromThreadCursor can read them, newest first.
 * The label pattern (see ExpandThreadUtil) selects the folder: threads carrying the label, or for
 * archive and all mail the threads without it (archive: not in the inbox, all mail: not in the
 * trash).
 */
public class SqlHelper {

    /**
     * Threads of one group in the folder. Arguments: account, group id, label pattern.
     */
    public static String getSqlExpandThread(String folder, long groupId) {
        StringBuilder q = new StringBuilder();
        q.append("SELECT ");
        q.append(TextUtils.join(",", DatabaseHelper.allThreadColumns));
        q.append(" FROM table_thread");
        q.append(" WHERE account = ? ");
        q.append(" AND group_id = ? ");
        q.append(" AND ").append(getLabelCondition(folder));
        q.append(" ORDER BY latest_message_time DESC");
        return q.toString();
    }

    /**
     * Threads of several groups in the folder; the group ids are written into the SQL. With
     * unseenOnly only threads with unseen messages are taken, as in the unread-only group list.
     * Arguments: account, label pattern.
     */
    public static String getSqlExpandThreadSet(String folder, List<Long> groupIds, boolean unseenOnly) {
        StringBuilder q = new StringBuilder();
        q.append("SELECT ");
        q.append(TextUtils.join(",", DatabaseHelper.allThreadColumns));
        q.append(" FROM table_thread");
        q.append(" WHERE account = ? ");
        q.append(" AND ").append(getLabelCondition(folder));
        q.append(" AND group_id IN (").append(TextUtils.join(",", groupIds)).append(") ");
        if (unseenOnly) {
            q.append(" AND unseen_count > 0 ");
        }
        q.append(" ORDER BY latest_message_time DESC");
        return q.toString();
    }

    private static String getLabelCondition(String folder) {
        if (folder.equals(MailFolderConst.WEMAIL_ARCHIVE) || folder.equals(MailFolderConst.WEMAIL_ALL_MAIL)) {
            return "labels NOT LIKE ? ";
        }
        return "labels LIKE ? ";
    }
}

/*
 * Runs the SQL built by SqlHelper to fetch the expand threads of card groups, either for one group
 * or for a list of groups at once, and turns each row into a MessageThread through DataSource. The
 * account and a label pattern from getLabelArgument are bound as query arguments. The single-group
 * form also binds the group id. Every cursor is read to the end and closed before returning, and a
 * null cursor yields an empty result.
 */
package com.solnerio.fragment.groupcard.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.DataSource;
import com.solnerio.helper.SqlHelper;
import com.solnerio.model.MessageThread;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.MailFolderHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query helpers for expand threads of card groups
 */
public class ExpandThreadUtil {
    /**
     * Query expand thread base on folder. because code contains complicated folder logic
     * so, put the code into a common class.
     *
     * @param db         (sqlite database)
     */
    public static ArrayList<MessageThread> getExpandThreadsByGroupId(Context context, SQLiteDatabase db, String account, int provider, String folder, long groupId) {
        Cursor cursor = null;
        ArrayList<MessageThread> threads = new ArrayList<>();
        String query = SqlHelper.getSqlExpandThread(folder, groupId);
        // only query 4 children = first is parent thread, 3 others are children
        int MAX_CHILDREN_QUERY_SIZE = 4;
        // LIMIT 4 is appended to the SQL text, so the string from getSqlExpandThread must end
        // where a LIMIT clause is valid.
        query += " LIMIT " + String.valueOf(MAX_CHILDREN_QUERY_SIZE);
        // Bound in this order: account, group id, then label pattern; the placeholders in the SQL
        // must follow the same order.
        String[] args = new String[3];
        args[0] = account;
        args[1] = String.valueOf(groupId);
        args[2] = getLabelArgument(context, provider, account, folder);

        cursor = db.rawQuery(query, args);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Rewinds before the loop so that moveToNext starts at the first row, wherever
                // getCount left the cursor.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    MessageThread messageThread = DataSource.getThreadFromCursor(cursor);
                    threads.add(messageThread);
                }
            }
            cursor.close();
        }
        return threads;
    }

    /**
     * Query expand threads of list ids, work with group cursor loader
     */
    public static Map<Long, ArrayList<MessageThread>> getExpandThreadsMapByGroupIds(
            Context context,
            SQLiteDatabase db,
            String account,
            int provider,
            String folder,
            List<Long> listGroupIds,
            boolean includeTimeLessThan) {
        Map<Long, ArrayList<MessageThread>> outputThreads = new HashMap<>();
        // Only account and label are bound here; the group ids go into the SQL builder instead of
        // being bound as arguments.
        String[] args = new String[2];
        args[0] = account;
        args[1] = getLabelArgument(context, provider, account, folder);
        String query = SqlHelper.getSqlExpandThreadSet(folder, listGroupIds, includeTimeLessThan);
        Cursor cursor = db.rawQuery(query, args);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    // Each row is routed to its group's list by the group id read from that row,
                    // so rows of several groups can be interleaved.
                    long groupId = DataSource.getGroupIdFromThreadCursor(cursor);
                    ArrayList<MessageThread> listThreads = outputThreads.get(groupId);
                    if (listThreads == null) {
                        listThreads = new ArrayList<>();
                        outputThreads.put(groupId, listThreads);
                    }
                    // Caps each group at four threads, the same bound as the single-group LIMIT.
                    // Extra rows are read and skipped, which is why CardGroupInfoFactory can treat
                    // exactly four as having more.
                    if (listThreads.size() < 4) { // max is 4 children threads
                        listThreads.add(DataSource.getThreadFromCursor(cursor));
                    }
                }
            }
            cursor.close();
        }
        return outputThreads;
    }

    /**
     * Builds the label pattern. Inbox, social/promotion and archive all match the provider's inbox
     * label. All mail and trash match the trash label, and sent and spam match their own labels.
     * Any other folder is JSON-encoded and used as it is. Each result is wrapped in % wildcards,
     * so it matches the label anywhere in the stored value. folder must not be null, because
     * equals is called on it.
     */
    private static String getLabelArgument(Context context, final int provider, String account, final String folder) {
        if (folder.equals(MailFolderConst.WEMAIL_INBOX)
                || folder.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
            return "%" + MailFolderHelper.getProviderDefaultFolderMapping(context, provider, account, MailFolderConst.WEMAIL_INBOX) + "%";
        } else if (folder.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
            return "%" + MailFolderHelper.getProviderDefaultFolderMapping(context, provider, account, MailFolderConst.WEMAIL_INBOX) + "%";

        } else if (folder.equals(MailFolderConst.WEMAIL_SENT)) {
            return "%" + MailFolderHelper.getProviderDefaultFolderMapping(context, provider, account, MailFolderConst.WEMAIL_SENT) + "%";
        } else if (folder.equals(MailFolderConst.WEMAIL_ALL_MAIL)) {
            return "%" + MailFolderHelper.getProviderDefaultFolderMapping(context, provider, account, MailFolderConst.WEMAIL_TRASH) + "%";
        } else if (folder.equals(MailFolderConst.WEMAIL_TRASH)) {
            return "%" + MailFolderHelper.getProviderDefaultFolderMapping(context, provider, account, MailFolderConst.WEMAIL_TRASH) + "%";
        } else if (folder.equals(MailFolderConst.WEMAIL_SPAM)) {
            return "%" + MailFolderHelper.getProviderDefaultFolderMapping(context, provider, account, MailFolderConst.WEMAIL_SPAM) + "%";
        } else {
            return "%" + JsonUtil.toJson(folder) + "%";
        }
    }

}

/*
 * Builds and runs the SQLite queries that page through message groups with their message previews,
 * either for one account and folder or unified across several accounts. Each public method first
 * looks up a sync record to get a last-sync time, which is bound as a query argument next to the
 * account and folder values. It then combines a table expression, a where clause, arguments and a
 * shared sort from GroupSelectionQuery. The unified path assembles a UNION of one subquery per
 * account, plus one shortcut row for non-archive labels, and runs it as raw SQL; each query and
 * its arguments are logged first.
 */
package com.solnerio.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.solnerio.constant.MailFolderConst;
import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.model.Account;
import com.solnerio.model.SyncRecord;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;

import java.util.Arrays;
import java.util.List;

import static com.solnerio.constant.MailFolderConst.WEMAIL_ALL_MAIL;
import static com.solnerio.constant.MailFolderConst.WEMAIL_ARCHIVE;
import static com.solnerio.constant.MailFolderConst.WEMAIL_INBOX;
import static com.solnerio.constant.MailFolderConst.WEMAIL_SOCIAL_PROMOTION;
import static com.solnerio.database.DatabaseHelper.groupWithMessagePreviewColumns;
import static com.solnerio.database.raw.GroupSelectionQuery.getAllMailGroupsByAccountAndLabelsTable;
import static com.solnerio.database.raw.GroupSelectionQuery.getGroupsByAccountAllMailWhereArgs;
import static com.solnerio.database.raw.GroupSelectionQuery.getGroupsByAccountAndArchiveWhere;
import static com.solnerio.database.raw.GroupSelectionQuery.getGroupsByAccountAndArchiveWhereArgs;
import static com.solnerio.database.raw.GroupSelectionQuery.getGroupsByAccountAndLabelsSort;
import static com.solnerio.database.raw.GroupSelectionQuery.getGroupsByAccountAndLabelsTable;
import static com.solnerio.database.raw.GroupSelectionQuery.getGroupsByAccountAndLabelsWhere;
import static com.solnerio.database.raw.GroupSelectionQuery.getGroupsByAccountAndLabelsWhereArgs;
import static com.solnerio.database.raw.GroupSelectionQuery.getUnifiedArchiveGroupsWhereArgs;
import static com.solnerio.database.raw.GroupSelectionQuery.getUnifiedGroupsByArchiveWhere;
import static com.solnerio.database.raw.GroupSelectionQuery.getUnifiedGroupsTable;
import static com.solnerio.database.raw.GroupSelectionQuery.getUnifiedGroupsWhere;
import static com.solnerio.database.raw.GroupSelectionQuery.getUnifiedGroupsWhereArgs;
import static com.solnerio.database.raw.GroupSelectionQuery.getUnifiedSPShortcutTable;
import static com.solnerio.database.raw.GroupSelectionQuery.getUnifiedSPShortcutWhere;

public class GroupDataSource {
    private static final String TAG = "GroupDataSource";

    /**
     * Returns one page of groups for an account and folder label, with sort and limit applied in
     * SQL. The last-sync time comes from the record getMinSyncRecord gives for the label's and the
     * all-mail request codes. unseenOnly changes only the table expression.
     */
    public static Cursor getGroupsByAccountAndLabelsCursor(SQLiteDatabase database,
            String accountEmail, int provider, String userLabel, int[] additionalLabels, int limit,
            int offset, boolean unseenOnly) {
        // For example, offset 40 and limit 20 give "40, 20", which skips 40 rows and returns at
        // most 20.
        String limitStr = Integer.toString(offset) + ", " + Integer.toString(limit);

        int inboxHashCode = GroupCardUtil.getRequestCode(accountEmail, provider, userLabel);
        int allMailHashCode = GroupCardUtil.getRequestCode(accountEmail, provider, WEMAIL_ALL_MAIL);
        SyncRecord record = SyncRecordDataSource
                .getMinSyncRecord(database, accountEmail, inboxHashCode, allMailHashCode);

        // Zero is bound as the sync time when no sync record exists yet.
        long syncCurTime = 0;
        if (null != record) {
            syncCurTime = record.getLastTime();
        }

        // The label becomes a LIKE or NOT LIKE operator, which is spliced into the table
        // expression.
        String inTable = getGroupsByAccountAndLabelsTable(getLabelComparator(userLabel), unseenOnly);

        final String[] projection = DatabaseHelper.groupWithMessagePreviewColumns;
        final String selection = getGroupsByAccountAndLabelsWhere(additionalLabels);
        final String[] selectionArgs = getGroupsByAccountAndLabelsWhereArgs(accountEmail, userLabel,
                syncCurTime);
        final String sortOrder = getGroupsByAccountAndLabelsSort();

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(inTable);
        // Builds the same SQL that the query below runs, only so it can be logged.
        LogUtil.d(TAG, builder.buildQuery(projection, selection, null, null, sortOrder, limitStr));
        dumpArgs(selectionArgs);

        return builder.query(database, projection, selection, selectionArgs, null, null, sortOrder,
                limitStr);
    }

    /**
     * Follows the same flow as the label query but for the archive folder. The provider maps the
     * generic archive name to its own folder, and that folder name is what gets bound. The table
     * uses the archive comparator, NOT LIKE, and never filters to unseen.
     */
    public static Cursor getArchivedGroupsByAccountCursor(SQLiteDatabase database,
                                                               String accountEmail, int provider, int[] additionalLabels, int limit,
                                                               int offset) {
        String limitStr = Integer.toString(offset) + ", " + Integer.toString(limit);

        String archiveFolder = MailFolderConst.getProviderDefaultFolderMapping(provider, WEMAIL_ARCHIVE);
        int allMailHashCode = GroupCardUtil.getRequestCode(accountEmail, provider, WEMAIL_ALL_MAIL);
        int archiveHashcode = GroupCardUtil.getRequestCode(accountEmail, provider, archiveFolder);
        SyncRecord record = SyncRecordDataSource
                .getMinSyncRecord(database, accountEmail, archiveHashcode, allMailHashCode);
        long syncCurTime = 0;
        if (null != record) {
            syncCurTime = record.getLastTime();
        }

        String inTable = getGroupsByAccountAndLabelsTable(getLabelComparator(WEMAIL_ARCHIVE), false);

        final String[] projection = DatabaseHelper.groupWithMessagePreviewColumns;
        final String selection = getGroupsByAccountAndArchiveWhere(additionalLabels);
        final String[] selectionArgs = getGroupsByAccountAndArchiveWhereArgs(accountEmail,
                archiveFolder, syncCurTime);
        final String sortOrder = getGroupsByAccountAndLabelsSort();

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(inTable);
        LogUtil.d(TAG, builder.buildQuery(projection, selection, null, null, sortOrder, limitStr));
        dumpArgs(selectionArgs);

        return builder.query(database, projection, selection, selectionArgs, null, null, sortOrder, limitStr);
    }

    /**
     * All-mail variant that passes the all-mail request code as both codes to the sync lookup and
     * binds the provider instead of a label.
     */
    public static Cursor getAllMailGroupsByAccountCursor(SQLiteDatabase database,
            String accountEmail, int provider, int[] additionalLabels, int limit, int offset, boolean unseenOnly) {
        String limitStr = Integer.toString(offset) + ", " + Integer.toString(limit);

        int allMailHashCode = GroupCardUtil.getRequestCode(accountEmail, provider, WEMAIL_ALL_MAIL);
        SyncRecord record = SyncRecordDataSource
                .getMinSyncRecord(database, accountEmail, allMailHashCode, allMailHashCode);
        long syncCurTime = 0;
        if (null != record) {
            syncCurTime = record.getLastTime();
        }

        String inTable = getAllMailGroupsByAccountAndLabelsTable(unseenOnly);

        final String[] projection = DatabaseHelper.groupWithMessagePreviewColumns;
        final String selection = getGroupsByAccountAndLabelsWhere(additionalLabels);
        final String[] selectionArgs = getGroupsByAccountAllMailWhereArgs(accountEmail, provider,
                syncCurTime);

        final String sortOrder = getGroupsByAccountAndLabelsSort();

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(inTable);
        LogUtil.d(TAG, builder.buildQuery(projection, selection, null, null, sortOrder, limitStr));
        dumpArgs(selectionArgs);

        return builder.query(database, projection, selection, selectionArgs, null, null, sortOrder,
                limitStr);
    }

    /**
     * Unified view over several accounts. lastSyncTime defaults to -1 here, not 0, when there is
     * no bound record. The archive label takes a separate path with no shortcut row. userLabel
     * must be non-null because equals is called on it.
     */
    public static Cursor getUnifiedGroupsCursor(SQLiteDatabase database, Account[] accounts,
            List<Integer> requestCodes, int[] additionalLabels, int limit, int offset,
            String userLabel, boolean unseenOnly) {

        SyncRecord boundSyncRecord = SyncRecordDataSource.getBoundSyncRecord(database, accounts,
                requestCodes);
        long lastSyncTime = -1;
        if (null != boundSyncRecord) {
            lastSyncTime = boundSyncRecord.getLastTime();
        }
        // Increments the limit before building the limit clause.
        limit++;

        // The limit handed on is already one higher than requested, so a request for 20 rows lets
        // the SQL return up to 21.
        return userLabel.equals(WEMAIL_ARCHIVE) ?
                getUnifiedArchiveGroupsCursor(database, lastSyncTime, additionalLabels,
                        limit, offset, accounts) :
                getUnifiedGroupsCursor(database, lastSyncTime, additionalLabels, limit,
                        offset, userLabel, accounts, unseenOnly);
    }

    /**
     * Runs the non-archive unified query. The social/promotion label is read as the inbox, so both
     * the table comparator and the per-account labels use the inbox mapping.
     */
    private static Cursor getUnifiedGroupsCursor(SQLiteDatabase database, long syncCurTime,
            int[] additionalLabels, int limit, int offset, String tableLabel,
            Account[] accounts, boolean unseenOnly) {
        if (tableLabel.equals(WEMAIL_SOCIAL_PROMOTION)) {
            tableLabel = WEMAIL_INBOX;
        }

        // SQLite's "offset, count" limit form.
        String limitStr = offset + ", " + limit;
        String sortOrder = getGroupsByAccountAndLabelsSort();
        // The same sort string is used inside the shortcut select and on the outer union, so the
        // shortcut row and the merged rows share one ordering.
        String query = getUnifiedGroupCursorSql(groupWithMessagePreviewColumns, syncCurTime,
                additionalLabels, sortOrder, limitStr, tableLabel, accounts, unseenOnly);
        // labels[i] is account i's provider folder for the label, so the argument list follows
        // account order.
        String[] labels = getLabels(tableLabel, accounts);
        String[] args = getUnifiedGroupsWhereArgs(labels, accounts, syncCurTime);
        dumpArgs(args);

        return database.rawQuery(query, args);
    }

    /**
     * Logs a query with its args, then runs EXPLAIN QUERY PLAN on it with the same args and logs
     * each plan row as column:value pairs; the plan cursor is closed after reading.
     */
    private static void runExplain(SQLiteDatabase database, String query, String[] args) {
        DebugLogger.wtf("EXPLAIN:" + query + "; " + Arrays.toString(args));
        Cursor cursor = database.rawQuery("EXPLAIN QUERY PLAN " + query, args);
        // moveToFirst returns false on an empty plan, and then no rows are logged.
        if (cursor.moveToFirst()) {
            do {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(cursor.getColumnName(i))
                            .append(":")
                            .append(cursor.getString(i))
                            .append(", ");
                }
                DebugLogger.wtf(row.toString());
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Returns the full SQL text: the per-account subqueries, then the shortcut select, with an
     * outer ORDER BY and LIMIT over their union.
     */
    private static String getUnifiedGroupCursorSql(final String[] projection, long syncCurTime,
            int[] additionalLabels, String sortOrder, String limit, String tableLabel,
            Account[] accounts, boolean unseenOnly) {

        // Subqueries are built with no sort or limit; only the outer union orders and pages them.
        String[] unionSubQuery = getUnifiedUnionSubQuerySql(projection,
                getUnifiedGroupsWhere(additionalLabels, true), additionalLabels, tableLabel,
                accounts, unseenOnly);

        // The shortcut row is appended to the per-account union, limited to one result
        String shortcutSelectWhere = getUnifiedSPShortcutWhere(additionalLabels, true);
        String shortcutSelectTable = getUnifiedSPShortcutTable(getLabelComparator(tableLabel), unseenOnly);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(shortcutSelectTable);
        // The "1" keeps only the first shortcut row under the shared sort.
        String shortcutSelectSql = builder.buildQuery(projection, shortcutSelectWhere, null, null,
                sortOrder, "1");

        // Holds one slot more than the account subqueries, for the shortcut select at the end.
        String[] unionWithShortcutQuery = new String[unionSubQuery.length + 1];

        System.arraycopy(unionSubQuery, 0, unionWithShortcutQuery, 0, unionSubQuery.length);

        // Wrapping it as a subquery keeps its own ORDER BY and LIMIT valid, since SQLite rejects
        // those on a member of a compound SELECT.
        unionWithShortcutQuery[unionSubQuery.length] = "SELECT * FROM (" + shortcutSelectSql + ")";
        builder = new SQLiteQueryBuilder();
        // buildUnionQuery joins the parts with UNION, which also drops duplicate rows, and then
        // appends the given sort and limit.
        String query = builder.buildUnionQuery(unionWithShortcutQuery, sortOrder, limit);

        LogUtil.d(TAG, query);

        return query;
    }

    /**
     * Archive variant of the unified query, with no shortcut row, no unseen filter, and args from
     * the archive helper.
     */
    private static Cursor getUnifiedArchiveGroupsCursor(SQLiteDatabase database, long syncCurTime,
            int[] additionalLabels, int limit, int offset, Account[] accounts) {
        String archiveTag = WEMAIL_ARCHIVE;
        String limitStr = offset + ", " + limit;
        String sortOrder = getGroupsByAccountAndLabelsSort();
        String query = getUnifiedArchiveGroupCursorSql(groupWithMessagePreviewColumns, syncCurTime,
                additionalLabels, sortOrder, limitStr, accounts);

        // Each account's provider maps the archive name to its own folder for the bound labels.
        String[] labels = getLabels(archiveTag, accounts);
        String[] args = getUnifiedArchiveGroupsWhereArgs(labels, accounts, syncCurTime);
        dumpArgs(args);

        return database.rawQuery(query, args);
    }

    private static String getUnifiedArchiveGroupCursorSql(final String[] projection,
            long syncCurTime, int[] additionalLabels, String sortOrder, String limit,
            Account[] accounts) {
        String archiveTag = WEMAIL_ARCHIVE;
        String[] unionSubQuery = getUnifiedUnionSubQuerySql(projection,
                getUnifiedGroupsByArchiveWhere(additionalLabels, true), additionalLabels, archiveTag,
                accounts, false);

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String query = builder.buildUnionQuery(unionSubQuery, sortOrder, limit);

        LogUtil.d(TAG, query);

        return query;
    }

    /**
     * Every entry holds the same SQL, built only from tableLabel, unseenOnly and the where clause.
     * The array length equals the number of accounts, and that sets how many times the where
     * clause's placeholders repeat in the union. An empty accounts array gives an empty array.
     */
    private static String[] getUnifiedUnionSubQuerySql(final String[] projection, String where,
            int[] additionalLabels, String tableLabel, Account[] accounts, boolean unseenOnly) {
        String[] unionSubQuery = new String[accounts.length];
        int query = 0;

        for (Account account : accounts) {
            String inTable = getUnifiedGroupsTable(getLabelComparator(tableLabel), unseenOnly);

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(inTable);
            unionSubQuery[query++] = builder.buildQuery(projection, where, null, null, null, null);
        }
        return unionSubQuery;
    }

    /**
     * Maps the label through each account's provider in account order; for example, two accounts
     * yield two folder names, one per provider.
     */
    private static String[] getLabels(String tableLabel, Account[] accounts) {
        String[] labels = new String[accounts.length];
        int label = 0;

        for (Account account : accounts) {
            labels[label++] = MailFolderConst.getProviderDefaultFolderMapping(account.getProvider(), tableLabel);
        }
        return labels;
    }

    /**
     * Returns the SQL operator for the label filter: " NOT LIKE " for the archive name or the "%"
     * wildcard, and " LIKE " for anything else. The padding spaces let it be spliced between
     * operands.
     */
    public static String getLabelComparator(String label) {
        boolean equality = label.equals(WEMAIL_ARCHIVE) || label.equals("%");
        return equality ? " NOT LIKE " : " LIKE ";
    }

    /**
     * Logs all args on one line, each followed by ", "; an empty array logs just "args: ".
     */
    private static void dumpArgs(String[] args) {
        StringBuilder builder = new StringBuilder();
        for (String arg : args) {
            builder.append(arg).append(", ");
        }
        LogUtil.d(TAG, "args: " + builder.toString());
    }
}

/*
 * Builds SQL fragments and argument arrays for listing mail groups. A table expression joins
 * table_group with a subquery that groups table_thread rows by group_id. A where clause filters on
 * group type, labels, archive flag, account and a minimum latest_message_time, and a matching args
 * array fills the ? placeholders. The table expression comes before the where clause in the
 * statement, so each args array lists the subquery's values first, then the where clause's, in
 * text order. Group type 4 is joined on latest_message_uid instead of _id.
 */
package com.solnerio.database.raw;

import com.solnerio.constant.MailFolderConst;
import com.solnerio.model.Account;
import com.solnerio.util.JsonUtil;

import java.util.List;

public class GroupSelectionQuery {
    /**
     * Columns read per group from table_thread. All but the SUM are bare columns under GROUP BY
     * group_id; group_unseen_count totals unseen_count over the group's threads that pass the
     * subquery filter.
     */
    private static String LATEST_THREAD_SUBQUERY_PROJECTIONS = "group_id,latest_message_uid,latest_subject,latest_message_time,latest_message_contain_attachment,latest_message_preview,latest_sender,latest_message_id,latest_message_type,unseen_count,important, SUM(unseen_count) AS group_unseen_count";

    /**
     * Builds the group table joined with the latest thread of each group.
     *
     * @param operation      operation code should be either IN or NOT IN
     * @param withUnseenOnly should filter unseen only.
     * @return the joined table expression
     */
    public static String getGroupsByAccountAndLabelsTable(String operation, boolean withUnseenOnly) {
        StringBuilder q = new StringBuilder();
        q.append("table_group");
        q.append(" JOIN ");
        q.append("(");
        // The subquery holds two placeholders, labels then account, which are bound before any
        // argument of the where clause.
        q.append(accountFolderLatestThreadByGroupSubquery(operation, withUnseenOnly));
        q.append(") AS t ");
        // Groups of a type other than 4 match the subquery by _id, and type 4 groups match by
        // latest_message_uid. Each pair is parenthesised, so the OR joins whole pairs. Being an
        // inner JOIN, it drops any group with no thread that passes the subquery filter.
        q.append(" ON ");
        q.append("(" +
                "table_group.type != 4"
                + " AND "
                + "table_group._id"
                + " = "
                + "t.group_id"
                + ")"
        );
        q.append(" OR ");
        q.append("(" +
                "table_group.type = 4"
                + " AND "
                + "table_group.latest_message_uid"
                + " = "
                + "t.group_id"
                + ")"
        );
        q.append(" ");
        return q.toString();
    }

    /**
     * The subquery excludes threads whose labels match either of two patterns. It needs three
     * values, two label patterns then the account, in the order getGroupsByAccountAllMailWhereArgs
     * lists them.
     */
    public static String getAllMailGroupsByAccountAndLabelsTable(boolean withUnseenOnly) {
        StringBuilder q = new StringBuilder();
        q.append("table_group");
        q.append(" JOIN ");
        q.append("(");
        q.append(accountFolderLatestThreadByAllMailGroupSubquery(withUnseenOnly));
        q.append(") AS t ");
        q.append(" ON ");
        q.append("(" +
                "table_group.type != 4"
                + " AND "
                + "table_group._id"
                + " = "
                + "t.group_id"
                + ")"
        );
        q.append(" OR ");
        q.append("(" +
                "table_group.type = 4"
                + " AND "
                + "table_group.latest_message_uid"
                + " = "
                + "t.group_id"
                + ")"
        );
        q.append(" ");
        return q.toString();
    }

    /**
     * @param operation      operation code should be either IN or NOT IN
     * @param withUnseenOnly should filter on unseen only.
     * @return the joined table expression
     */
    public static String getUnifiedGroupsTable(String operation, boolean withUnseenOnly) {
        StringBuilder q = new StringBuilder();
        q.append("table_group");
        q.append(" JOIN ");
        q.append("(");
        // This subquery has only the labels placeholder and no account filter, and only groups of
        // a type other than 4 are joined.
        q.append(unifiedLatestThreadByGroupSubquery(operation, withUnseenOnly));
        q.append(") AS t ");
        q.append(" ON ");
        q.append("(" +
                "table_group.type != 4"
                + " AND "
                + "table_group._id"
                + " = "
                + "t.group_id"
                + ")"
        );
        q.append(" ");
        return q.toString();
    }

    /**
     * Counterpart of getUnifiedGroupsTable that joins only type 4 groups, by latest_message_uid.
     */
    public static String getUnifiedSPShortcutTable(String operation, boolean withUnseenOnly) {
        StringBuilder q = new StringBuilder();
        q.append("table_group");
        q.append(" JOIN ");
        q.append("(");
        q.append(unifiedLatestThreadByGroupSubquery(operation, withUnseenOnly));
        q.append(") AS t ");
        q.append(" ON ");
        q.append("(" +
                "table_group.type = 4"
                        + " AND "
                        + "table_group.latest_message_uid"
                        + " = "
                        + "t.group_id"
                        + ")"
        );
        q.append(" ");
        return q.toString();
    }

    /**
     * Gives a type IN list plus one time placeholder and no account placeholder; the account is
     * bound in the table expression's subquery.
     */
    public static String getGroupsByAccountAndLabelsWhere(int[] types) {
        final boolean withAccount = true;
        final boolean withTimeConstrain = true;
        return getQueryGroupWhereLabel(types, withAccount, withTimeConstrain);
    }

    /**
     * Adds placeholders for account, show_in_archive and the time bound, in that order, after the
     * subquery's two.
     */
    public static String getGroupsByAccountAndArchiveWhere(int[] types) {
        final boolean withAccount = true;
        final boolean withTimeConstrain = true;
        return getQueryGroupWhereArchive(types, withAccount, withTimeConstrain);
    }

    /**
     * Placeholder order is show_in_archive, the optional time bound, then account.
     * getUnifiedArchiveGroupsWhereArgs always supplies a time, so it fits only withTimeConstrain
     * true.
     */
    public static String getUnifiedGroupsByArchiveWhere(int[] types, boolean withTimeConstrain) {
        StringBuilder q = new StringBuilder();
        q.append("(");
        q.append("table_group.type");
        q.append(" IN ");
        q.append("( ");
        joinInt(q, types, ",");
        q.append(" )");
        q.append(")");
        q.append(" AND ");
        q.append("table_group.show_in_archive = ? ");
        if (withTimeConstrain) {
            q.append(" AND ");
            q.append("( ");
            q.append("t.latest_message_time");
            q.append(" >= ");
            q.append("?");
            q.append(" )");
        }
        q.append(" AND ");
        q.append("table_group.account");
        q.append(" = ? ");
        return q.toString();
    }

    /**
     * Placeholder order is the labels pattern, the optional time bound, then account.
     */
    public static String getUnifiedGroupsWhere(int[] types, boolean withTimeConstrain) {
        StringBuilder q = new StringBuilder();
        q.append("(");
        q.append("table_group.type");
        q.append(" IN ");
        q.append("( ");
        joinInt(q, types, ",");
        q.append(" )");
        q.append(")");
        q.append(" AND ");
        q.append("table_group.labels LIKE ? ");
        if (withTimeConstrain) {
            q.append(" AND ");
            q.append("( ");
            q.append("t.latest_message_time");
            q.append(" >= ");
            q.append("?");
            q.append(" )");
        }
        q.append(" AND ");
        q.append("table_group.account");
        q.append(" = ? ");
        return q.toString();
    }

    /**
     * Same as getUnifiedGroupsWhere without the account condition, so it spans all accounts.
     */
    public static String getUnifiedSPShortcutWhere(int[] types, boolean withTimeConstrain) {
        StringBuilder q = new StringBuilder();
        q.append("(");
        q.append("table_group.type");
        q.append(" IN ");
        q.append("( ");
        joinInt(q, types, ",");
        q.append(" )");
        q.append(")");
        q.append(" AND ");
        q.append("table_group.labels LIKE ? ");
        if (withTimeConstrain) {
            q.append(" AND ");
            q.append("( ");
            q.append("t.latest_message_time");
            q.append(" >= ");
            q.append("?");
            q.append(" )");
        }
        return q.toString();
    }

    private static String getQueryGroupWhereLabel(int[] types,
                                                  boolean withAccount,
                                                  boolean withTimeConstrain) {
        StringBuilder q = new StringBuilder();

        q.append("table_group.type");
        q.append(" IN ");
        q.append("( ");
        joinInt(q, types, ",");
        q.append(" )");
        q.append(" ");

        if (withTimeConstrain) {
            q.append(" AND ");
            q.append("( ");
            q.append("t.latest_message_time");
            q.append(" >= ");
            appendSyncRecordSubquery(q);
            q.append(" )");
        }
        return q.toString();
    }

    private static String getQueryGroupWhereArchive(int[] types,
                                                    boolean withAccount,
                                                    boolean withTimeConstrain) {
        StringBuilder q = new StringBuilder();

        q.append("table_group.type");
        q.append(" IN ");
        q.append("( ");
        joinInt(q, types, ",");
        q.append(" ) ");

        if (withAccount) {
            q.append(" AND ");
            q.append("table_group.account = ? ");
        }

        q.append(" AND ");
        q.append("table_group.show_in_archive = ? ");

        if (withTimeConstrain) {
            q.append(" AND ");
            q.append("( ");
            q.append("t.latest_message_time");
            q.append(" >= ");
            appendSyncRecordSubquery(q);
            q.append(" )");
        }
        return q.toString();
    }

    /**
     * Newest groups first, by the subquery's latest_message_time.
     */
    public static String getGroupsByAccountAndLabelsSort() {
        StringBuilder q = new StringBuilder();
        q.append("t.latest_message_time DESC ");
        return q.toString();
    }

    /**
     * Every bound value is a String, so for example 1500 becomes "1500".
     */
    public static String[] getGroupsByAccountAndLabelsWhereArgs(String account, String folder, long threadDateConstrain) {
        String dateAsString = String.valueOf(threadDateConstrain);
        return getGroupsByAccountAndLabelsWhereArgs(account, folder, dateAsString);
    }

    /**
     * The label pattern and account fill the subquery, and the time fills
     * getGroupsByAccountAndLabelsWhere: three values for three placeholders.
     */
    public static String[] getGroupsByAccountAndLabelsWhereArgs(String account, String folder, String threadDateConstrain) {
        String labelArgument = formattedLabelArgument(folder);
        return new String[]{
                labelArgument,
                account,
                threadDateConstrain
        };
    }

    /**
     * The label pattern and account go to the subquery. Then account,
     * MailFolderConst.WEMAIL_ARCHIVE for show_in_archive, and the time go to
     * getGroupsByAccountAndArchiveWhere.
     */
    public static String[] getGroupsByAccountAndArchiveWhereArgs(String account, String folder, long threadDateConstrain) {
        String labelArgument = formattedLabelArgument(folder);
        return new String[]{
                labelArgument,
                account,
                account,
                MailFolderConst.WEMAIL_ARCHIVE,
                String.valueOf(threadDateConstrain)
        };
    }

    /**
     * The two patterns come from the provider's trash and spam folder mapping for the account type
     * and fill the NOT LIKE placeholders of getAllMailGroupsByAccountAndLabelsTable. The account
     * follows, and the time fills one where placeholder.
     */
    public static String[] getGroupsByAccountAllMailWhereArgs(String account, int accountType, long threadDateConstrain) {
        return new String[]{
                formattedLabelArgument(MailFolderConst.getProviderDefaultFolderMapping(accountType, MailFolderConst.WEMAIL_TRASH)),
                formattedLabelArgument(MailFolderConst.getProviderDefaultFolderMapping(accountType, MailFolderConst.WEMAIL_SPAM)),
                account,
                String.valueOf(threadDateConstrain)
        };
    }

    /**
     * Account i takes slots i*4 to i*4+3: the label pattern for the subquery, then the archive
     * value, the time and the email for getUnifiedGroupsByArchiveWhere. folders needs at least as
     * many entries as accounts. For example, two accounts give eight values.
     */
    public static String[] getUnifiedArchiveGroupsWhereArgs(String[] folders, Account[] accounts, long threadDateConstrain) {
        String[] whereArgs = new String[accounts.length * 4];

        for (int i = 0; i < accounts.length; i++) {
            whereArgs[i * 4] = formattedLabelArgument(folders[i]);
            whereArgs[i * 4 + 1] = MailFolderConst.WEMAIL_ARCHIVE;
            whereArgs[i * 4 + 2] = String.valueOf(threadDateConstrain);
            whereArgs[i * 4 + 3] = accounts[i].getEmail();
        }

        return whereArgs;
    }

    /**
     * Each account takes four slots: the same label pattern for the subquery and the where clause,
     * then the time and the email. That matches getUnifiedGroupsTable followed by
     * getUnifiedGroupsWhere with a time bound. With two accounts the array holds 11 values:
     * indices 0 to 7 for the accounts and 8 to 10 for the tail.
     */
    public static String[] getUnifiedGroupsWhereArgs(String[] folders, Account[] accounts, long threadDateConstrain) {
        String[] whereArgs = new String[accounts.length * 4 + 3];

        for (int i = 0; i < accounts.length; i++) {
            final String labelArgument = formattedLabelArgument(folders[i]);
            whereArgs[i * 4] = labelArgument;
            whereArgs[i * 4 + 1] = labelArgument;
            whereArgs[i * 4 + 2] = String.valueOf(threadDateConstrain);
            whereArgs[i * 4 + 3] = accounts[i].getEmail();
        }

        // The tail fills getUnifiedSPShortcutTable and getUnifiedSPShortcutWhere: one inbox
        // pattern for each, then the time. No account is bound there.
        whereArgs[accounts.length * 4] = formattedLabelArgument("\\Inbox");
        whereArgs[accounts.length * 4 + 1] = whereArgs[accounts.length * 4];
        whereArgs[accounts.length * 4 + 2] = String.valueOf(threadDateConstrain);

        return whereArgs;
    }

    /**
     * Wraps the JsonUtil.toJson form of the folder in % wildcards, so LIKE matches it anywhere in
     * the labels text.
     */
    private static String formattedLabelArgument(String folder) {
        folder = JsonUtil.toJson(folder);
        return "%" + folder + "%";
    }

    private static String accountFolderLatestThreadByGroupSubquery(String operation,
                                                                   boolean withUnseenOnly) {
        StringBuilder q = new StringBuilder();
        // The operation text goes verbatim in front of the single labels placeholder.
        q.append("labels " + operation);
        q.append(" ? ");
        q.append(" AND ");
        q.append("account = ? ");
        // Keeps only threads with unseen messages, so groups without any fall out of the inner
        // join.
        if (withUnseenOnly) {
            q.append(" AND ");
            q.append("unseen_count");
            q.append(" > 0 ");
        }

        return latestThreadByGroupSubquery(q.toString());
    }

    private static String accountFolderLatestThreadByAllMailGroupSubquery(boolean withUnseenOnly) {
        StringBuilder q = new StringBuilder();
        q.append("labels NOT LIKE ? ");
        q.append(" AND ");

        q.append("labels NOT LIKE ? ");
        q.append(" AND ");
        q.append("account = ? ");

        if (withUnseenOnly) {
            q.append(" AND ");
            q.append("unseen_count");
            q.append(" > 0 ");
        }
        return latestThreadByGroupSubquery(q.toString());
    }

    private static String unifiedLatestThreadByGroupSubquery(String operation,
                                                             boolean withUnseenOnly) {
        StringBuilder q = new StringBuilder();
        q.append("labels " + operation);
        q.append(" ? ");
        if (withUnseenOnly) {
            q.append(" AND ");
            q.append("unseen_count");
            q.append(" > 0 ");
        }
        return latestThreadByGroupSubquery(q.toString());
    }

    /**
     * Turns a thread filter into one row per group_id, with the group holding the most recent
     * thread first. The outer query sorts again by t.latest_message_time.
     */
    private static String latestThreadByGroupSubquery(String whereClause) {
        StringBuilder q = new StringBuilder();
        q.append("SELECT ");
        q.append(LATEST_THREAD_SUBQUERY_PROJECTIONS);
        q.append(" FROM ");
        q.append("table_thread");
        q.append(" WHERE ");
        q.append(whereClause);
        q.append(" GROUP BY ");
        q.append("group_id");
        q.append(" ORDER BY ");
        q.append("MAX(latest_message_time)");
        q.append(" DESC");
        return q.toString();
    }

    /**
     * Appends only a placeholder; the minimum time comes from the args array.
     */
    private static void appendSyncRecordSubquery(StringBuilder q) {
        q.append("?");
    }

    /**
     * Writes the values straight into the SQL text, so {1, 3, 4} with "," gives 1,3,4. keyIndex
     * only tracks whether a separator is due.
     */
    private static void joinInt(StringBuilder q, int[] array, String joiner) {
        int keyIndex = 0;
        for (int key : array) {
            if (keyIndex > 0) {
                q.append(joiner);
            }
            keyIndex++;
            q.append(key);
        }
    }

    /**
     * Each Integer is unboxed, so a null element throws NullPointerException.
     */
    private static void joinInt(StringBuilder q, List<Integer> list, String joiner) {
        int keyIndex = 0;
        for (int key : list) {
            if (keyIndex > 0) {
                q.append(joiner);
            }
            keyIndex++;
            q.append(key);
        }
    }
}

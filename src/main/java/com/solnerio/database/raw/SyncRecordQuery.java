/*
 * Builds the where clause for table_sync_record lookups: an optional account placeholder followed
 * by a request-code IN list.
 */
package com.solnerio.database.raw;

import java.util.List;

public class SyncRecordQuery {
    public static String minSyncRecordWhere(List<Integer> requestCode, boolean withAccount) {
        StringBuilder q = new StringBuilder();

        if (withAccount) {
            q.append("table_sync_record.account = ? ");
            q.append(" AND ");
        }

        q.append("table_sync_record.request_code IN ");
        q.append("(");
        // The codes are written into the text, so [2, 5] gives IN (2,5); only the account is
        // bound.
        joinInt(q, requestCode, ",");
        q.append(") ");

        return q.toString();
    }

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

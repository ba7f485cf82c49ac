/*
 * Looks up sync records in table_sync_record. getMinSyncRecord takes the one row for an account
 * whose request code is in a list, lowest load_old_mail_last_time first, and maps it with
 * cursorToSyncRecord. getBoundSyncRecord repeats that for each account and keeps the earliest
 * result, or null when nothing matches.
 */
package com.solnerio.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.solnerio.database.raw.SyncRecordQuery;
import com.solnerio.model.Account;
import com.solnerio.model.SyncRecord;

import java.util.ArrayList;
import java.util.List;

public class SyncRecordDataSource {
    /**
     * The comparison is strict, so on equal times the record of the earlier account in the array
     * is kept. An empty array, or no matching rows, returns null.
     */
    public static SyncRecord getBoundSyncRecord(SQLiteDatabase database,
                                                Account[] accounts,
                                                List<Integer> requestCodes) {
        SyncRecord boundSyncRecord = null;
        long maxOldestDate = Long.MAX_VALUE;

        for (Account account : accounts) {
            SyncRecord syncRecord = SyncRecordDataSource.getMinSyncRecord(database,
                    account.getEmail(),
                    requestCodes);

            if (syncRecord != null && syncRecord.getLastTime() < maxOldestDate) {
                boundSyncRecord = syncRecord;
                maxOldestDate = syncRecord.getLastTime();
            }
        }
        return boundSyncRecord;
    }

    public static SyncRecord getMinSyncRecord(SQLiteDatabase database,
                                              String account,
                                              int requestCode1,
                                              int requestCode2) {
        // For example, the codes 3 and 7 become the filter request_code IN (3,7).
        ArrayList<Integer> requestCodes = new ArrayList<Integer>();
        requestCodes.add(requestCode1);
        requestCodes.add(requestCode2);

        return getMinSyncRecord(database, account, requestCodes);
    }

    public static SyncRecord getMinSyncRecord(SQLiteDatabase database,
                                              String account,
                                              List<Integer> requestCodes) {
        SyncRecord syncRecord = null;

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String[] projection = DatabaseHelper.allSyncRecordColumns;
        // The clause binds only the account, so selectionArgs holds that one value; the request
        // codes are written into the SQL text.
        String selection = SyncRecordQuery.minSyncRecordWhere(requestCodes, true);
        final String[] selectionArgs = {account};
        String sortOrder = "load_old_mail_last_time ASC";
        // Ascending order with limit 1 leaves at most the row with the smallest
        // load_old_mail_last_time.
        final String SQLLimitClause = "1";

        builder.setTables("table_sync_record");
        Cursor cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder, SQLLimitClause);

        if (cursor.moveToFirst()) {
            syncRecord = cursorToSyncRecord(cursor);
        }
        cursor.close();

        return syncRecord;
    }

    private static SyncRecord cursorToSyncRecord(Cursor cursor) {
        // Positions follow DatabaseHelper.allSyncRecordColumns, the projection used above, with
        // index 4 passed as lastTime and 3 as firstTime. Reordering that array changes which value
        // each field gets.
        long id = cursor.getLong(0);
        String account = cursor.getString(1);
        String folder = cursor.getString(2);
        long lastTime = cursor.getLong(4);
        long firstTime = cursor.getLong(3);
        int requestCode = cursor.getInt(5);

        return new SyncRecord(id, account, folder, lastTime, firstTime, requestCode);
    }
}

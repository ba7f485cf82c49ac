/*
 * Exposes the mail SQLite database through content URIs: a static UriMatcher maps each path under
 * one authority to an int code, and query, insert, update and delete switch on that code to pick a
 * table, a join or a raw SQL statement. Reads use the readable database and register the request
 * URI on the returned cursor. Writes use the writable database, then call notifyChange on
 * collection URIs and, for group-related changes, notifyGroups, so observers can re-query.
 * onCreate must run first because every operation uses the dbHelper it sets, and any URI the
 * matcher does not recognize raises IllegalArgumentException.
 */
package com.solnerio.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.solnerio.database.DatabaseHelper;
import com.solnerio.database.GroupDataSource;
import com.solnerio.database.raw.GroupSelectionQuery;
import com.solnerio.logging.ChannelLogger;
import com.solnerio.logging.config.ConfigKeys;

public class EmailContentProvider extends ContentProvider {

    /**
     * Optional query parameter read in query; only the GROUPS branch passes it on as a row limit,
     * and the other branches ignore it.
     */
    public static final String QUERY_PARAMETER_LIMIT = "limit";
    private static final String TAG = "EmailContentProvider";
    /**
     * Every public content URI below is built on this authority, and the matcher only recognizes
     * URIs under it.
     */
    private static final String AUTHORITY = "com.wemail.provider.email";
    private static final String MESSAGES_PATH = "messages";
    private static final String THREADS_PATH = "threads";
    private static final String GROUPS_PATH = "groups";
    private static final String ATTACHMENTS_PATH = "attachments";
    private static final String ATTACHMENTS_WITH_MESSAGE_PATH = "attachments_with_message";
    private static final String MESSAGE_WITH_ATTACHMENTS_PATH = "message_with_attachments";
    public static final Uri MESSAGES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MESSAGES_PATH);
    public static final Uri THREADS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + THREADS_PATH);
    public static final Uri GROUPS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + GROUPS_PATH);
    public static final Uri ATTACHMENTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ATTACHMENTS_PATH);
    public static final Uri ATTACHMENTS_WITH_MESSAGE_URI = Uri.parse("content://" + AUTHORITY + "/" + ATTACHMENTS_WITH_MESSAGE_PATH);
    public static final Uri MESSAGE_WITH_ATTACHMENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + MESSAGE_WITH_ATTACHMENTS_PATH);
    public static final String GROUPS_INCREMENT_NEW_COUNT_PATH = "incrementNewCount";
    /**
     * Codes returned by sURIMatcher.match; each must be distinct because all four operations
     * branch on them in a switch.
     */
    private static final int MESSAGES = 0;
    private static final int THREADS = 1;
    private static final int GROUPS = 2;
    private static final int ATTACHMENTS = 3;
    private static final int MESSAGE_ID = 10;
    private static final int THREAD_ID = 11;
    private static final int GROUP_ID = 12;
    private static final int ATTACHMENT_ID = 13;
    private static final int ATTACHMENT_MESSAGE_ID = 14;
    private static final int GROUP_INCREMENT_NEW_COUNT = 15;
    private static final int ATTACHMENTS_WITH_MESSAGE = 16;
    private static final int MESSAGE_WITH_ATTACHMENTS = 17;
    /**
     * With NO_MATCH as the root code, an unknown URI yields -1, which reaches the default branch
     * and throws.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, MESSAGES_PATH, MESSAGES);
        sURIMatcher.addURI(AUTHORITY, THREADS_PATH, THREADS);
        sURIMatcher.addURI(AUTHORITY, GROUPS_PATH, GROUPS);
        sURIMatcher.addURI(AUTHORITY, ATTACHMENTS_PATH, ATTACHMENTS);
        sURIMatcher.addURI(AUTHORITY, MESSAGES_PATH + "/#", MESSAGE_ID);
        sURIMatcher.addURI(AUTHORITY, THREADS_PATH + "/#", THREAD_ID);
        sURIMatcher.addURI(AUTHORITY, GROUPS_PATH + "/#", GROUP_ID);
        // The # wildcard matches one numeric segment, so only URIs with a numeric group id reach
        // GROUP_INCREMENT_NEW_COUNT.
        sURIMatcher.addURI(AUTHORITY, GROUPS_PATH + "/#" + "/" + GROUPS_INCREMENT_NEW_COUNT_PATH, GROUP_INCREMENT_NEW_COUNT);
        sURIMatcher.addURI(AUTHORITY, ATTACHMENTS_PATH + "/#", ATTACHMENT_ID);
        // A URI such as attachments/messages/5 lands here rather than on ATTACHMENT_ID because
        // "messages" is not numeric, and delete then treats 5 as a message id.
        sURIMatcher.addURI(AUTHORITY, ATTACHMENTS_PATH + "/" + MESSAGES_PATH + "/#", ATTACHMENT_MESSAGE_ID);
        sURIMatcher.addURI(AUTHORITY, ATTACHMENTS_WITH_MESSAGE_PATH, ATTACHMENTS_WITH_MESSAGE);
        sURIMatcher.addURI(AUTHORITY, MESSAGE_WITH_ATTACHMENTS_PATH, MESSAGE_WITH_ATTACHMENTS);
    }

    /**
     * Shared across calls and guarded by synchronized in query, because setTables changes the
     * builder's state right before each query runs.
     */
    SQLiteQueryBuilder groupsQB = new SQLiteQueryBuilder();
    SQLiteQueryBuilder threadsWithContactQB = new SQLiteQueryBuilder();

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = DatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // Null when the URI has no limit parameter, and SQLiteQueryBuilder adds no LIMIT clause
        // for a null limit.
        String limit = uri.getQueryParameter(QUERY_PARAMETER_LIMIT);

        switch (sURIMatcher.match(uri)) {
            case MESSAGES:
                cursor = dbHelper.getReadableDatabase().query("table_message", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case THREADS:
                cursor = dbHelper.getReadableDatabase().query("table_thread", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case GROUPS:
                // Requires selectionArgs to hold at least three entries, since the third is passed
                // to GroupDataSource.getLabelComparator to choose the table expression; a null or
                // shorter array throws before any query runs.
                String groupTables = GroupSelectionQuery.getGroupsByAccountAndLabelsTable(GroupDataSource.getLabelComparator(selectionArgs[2]), false);
                synchronized (groupsQB) {
                    groupsQB.setTables(groupTables);
                    cursor = groupsQB.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder, limit);
                }
                break;
            case ATTACHMENTS:
                cursor = dbHelper.getReadableDatabase().query("table_attachment", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case ATTACHMENTS_WITH_MESSAGE:
                // An inner join, so attachments whose message_id matches no message row are left
                // out of the result.
                String threadQuery = "table_message JOIN table_attachment ON table_attachment.message_id = table_message._id";
                cursor = dbHelper.getReadableDatabase().query(threadQuery, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case MESSAGE_WITH_ATTACHMENTS:
                String threadAttachment = "table_message LEFT JOIN table_attachment ON table_message._id = table_attachment.message_id";
                // The LEFT JOIN keeps messages that have no attachments, and grouping by
                // table_message._id folds a message with several attachments into a single row.
                cursor = dbHelper.getReadableDatabase().query(threadAttachment, projection, selection, selectionArgs, "table_message._id", null, sortOrder);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Watches the exact request URI, so this cursor's observers hear of later notifyChange
        // calls on that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        String pathSeg;

        switch (sURIMatcher.match(uri)) {
            case MESSAGES:
                // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails,
                // without throwing.
                id = dbHelper.getWritableDatabase().insert("table_message", null, values);
                pathSeg = MESSAGES_PATH;
                getContext().getContentResolver().notifyChange(MESSAGES_CONTENT_URI, null);
                break;
            case THREADS:
                id = dbHelper.getWritableDatabase().insert("table_thread", null, values);
                pathSeg = THREADS_PATH;
                getContext().getContentResolver().notifyChange(THREADS_CONTENT_URI, null);
                break;
            case GROUPS:
                id = dbHelper.getWritableDatabase().insert("table_group", null, values);
                pathSeg = GROUPS_PATH;
                getContext().getContentResolver().notifyChange(GROUPS_CONTENT_URI, null);
                notifyGroups();
                break;
            case ATTACHMENTS:
                id = dbHelper.getWritableDatabase().insert("table_attachment", null, values);
                pathSeg = ATTACHMENTS_PATH;
                getContext().getContentResolver().notifyChange(ATTACHMENTS_CONTENT_URI, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Builds the result from the path segment and row id alone, e.g. messages/7, or
        // messages/-1 after a failed insert.
        return Uri.parse(pathSeg + "/" + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int res;

        switch (sURIMatcher.match(uri)) {
            case MESSAGES:
                res = dbHelper.getWritableDatabase().update("table_message", values, selection, selectionArgs);
                // A message update also notifies the threads URI, so thread cursors re-query along
                // with message cursors.
                getContext().getContentResolver().notifyChange(THREADS_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(MESSAGES_CONTENT_URI, null);
                break;
            case THREADS:
                res = dbHelper.getWritableDatabase().update("table_thread", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(THREADS_CONTENT_URI, null);
                break;
            case GROUPS:
                res = dbHelper.getWritableDatabase().update("table_group", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(GROUPS_CONTENT_URI, null);
                notifyGroups();
                break;
            case GROUP_INCREMENT_NEW_COUNT:
                // Index 1 is the numeric id matched by #; for groups/42/incrementNewCount this
                // yields "42".
                String groupId = uri.getPathSegments().get(1);
                // The increment is done inside one SQL statement that reads and writes the column
                // together, and because execSQL reports no affected-row count, this branch returns
                // 0 whether or not a row changed.
                dbHelper.getWritableDatabase().execSQL(" UPDATE table_group SET new = new + 1  WHERE _id = ? ",
                        new String[]{groupId});
                getContext().getContentResolver().notifyChange(GROUPS_CONTENT_URI, null);
                notifyGroups();
                return 0;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return res;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted;

        switch (sURIMatcher.match(uri)) {
            case MESSAGE_ID:
                String mid = uri.getLastPathSegment();
                // Deleting a message notifies the threads and groups URIs, and the request URI
                // itself is notified after the switch.
                rowsDeleted = dbHelper.getWritableDatabase().delete("table_message", "_id = ?", new String[]{mid});
                getContext().getContentResolver().notifyChange(THREADS_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(GROUPS_CONTENT_URI, null);
                break;
            case THREAD_ID:
                String tid = uri.getLastPathSegment();
                rowsDeleted = dbHelper.getWritableDatabase().delete("table_thread", "_id = ?", new String[]{tid});
                getContext().getContentResolver().notifyChange(GROUPS_CONTENT_URI, null);
                notifyGroups();
                break;
            case ATTACHMENT_ID:
                String aid = uri.getLastPathSegment();
                rowsDeleted = dbHelper.getWritableDatabase().delete("table_attachment", "_id = ?", new String[]{aid});
                break;
            case ATTACHMENT_MESSAGE_ID:
                String attachmentMid = uri.getLastPathSegment();
                rowsDeleted = dbHelper.getWritableDatabase().delete("table_attachment", "message_id = ?", new String[]{attachmentMid});
                break;
            case GROUP_ID:
                String gid = uri.getLastPathSegment();
                rowsDeleted = dbHelper.getWritableDatabase().delete("table_group", "_id = ?", new String[]{gid});
                notifyGroups();
                break;
            case GROUPS:
                // Clears the database through dropAllTables instead of deleting rows, so no row
                // count exists and -1 is reported.
                dbHelper.dropAllTables();
                rowsDeleted = -1;
                notifyGroups();
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Runs for every matched branch, so observers of the exact URI passed to delete are
        // notified in every case.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /**
     * Posts a new ConfigKeys through ChannelLogger; it is called after group inserts and updates,
     * group count increments, thread and group deletions and clearing all tables, in addition to
     * the URI notifications.
     */
    private void notifyGroups() {
        ChannelLogger.post(new ConfigKeys());

    }

}

/*
 * Owns the app's single SQLite database: it builds a ten-table schema on a fresh install, migrates
 * stored versions 6 through 15 up to 16 by running numbered steps in sequence, and offers thin
 * wrappers over SQLiteDatabase query, insert, update and delete that take table and column names
 * as strings. Callers reach it only through getInstance, which lazily builds one shared helper.
 * Each wrapper gets its connection from the overridden getters, which turn on write-ahead logging
 * every time. The public constants give table names, column names, table-qualified names and
 * cursor index positions for building projections and reading cursors. An index value holds only
 * when the projection lists columns in the order of the matching create statement or column array.
 */
package com.solnerio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solnerio.CrashReport;

/**
 * Every table has an autoincrement integer _id primary key, and no foreign keys are declared.
 * Thread-to-group, message-to-thread and attachment-to-message links are plain stored ids, so
 * nothing in the schema stops an id from pointing at a deleted row.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * SQLiteOpenHelper calls this only when the file has no schema yet, runs it inside a
	 * transaction and then records DATABASE_VERSION. A fresh install therefore gets the version 16
	 * layout at once and never passes through onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		// Write-ahead logging is switched on each time a handle is handed out, so every read
		// wrapper below runs on a connection in WAL mode. SQLiteOpenHelper caches the database
		// object, so repeated calls act on the same connection.
		SQLiteDatabase sqLiteDatabase = super.getReadableDatabase();
		sqLiteDatabase.enableWriteAheadLogging();
		return sqLiteDatabase;
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		// Same as the readable getter: the insert, update and delete wrappers all come through
		// here and have WAL enabled before use.
		SQLiteDatabase writableDatabase = super.getWritableDatabase();
		writableDatabase.enableWriteAheadLogging();
		return writableDatabase;
	}

	/**
	 * The column order here is the order that the COLUMN_GROUP_*_INDEX constants and
	 * allGroupColumns follow, from 0 for _id to 14 for avatar. A column inserted anywhere but the
	 * end shifts every later index.
	 */
	private String generateCreateTableGroupSQL() {
		return "create table " + TABLE_GROUP + " (" +
				COLUMN_GROUP_ID + " integer primary key autoincrement, " +
				COLUMN_GROUP_TYPE + " integer, " +
				COLUMN_GROUP_LATEST_MESSAGE_UID + " integer, " +
				COLUMN_GROUP_LATEST_SUBJECT + " text, " +
				COLUMN_GROUP_LATEST_SENDER_NAME + " text, " +
				COLUMN_GROUP_LATEST_MESSAGE_PREVIEW + " text, " +
				COLUMN_GROUP_LATEST_MESSAGE_TIME + " integer, " +
				COLUMN_GROUP_MATCHER + " text, " +
				COLUMN_GROUP_MEMBERS + " text, " +
				COLUMN_GROUP_ACCOUNT + " text, " +
				COLUMN_GROUP_LATEST_MESSAGE_ID + " integer, " +
				COLUMN_GROUP_CONTAIN_NEW + " integer, " +
				COLUMN_GROUP_SHOW_IN_ARCHIVE + " text, " +
				COLUMN_GROUP_LABELS + " text, " +
				COLUMN_GROUP_AVATAR + " blob " +
				" );";
	}

	/**
	 * The message table with its UNIQUE key; the pending-message table reuses this column list
	 * without the key.
	 */
	private String generateCreateTableMessageSQL() {
		return generateCreateTableMessageSQL(TABLE_MESSAGE, true);
	}

	/**
	 * Builds the message layout under any table name. createConstraint adds UNIQUE(mail_uid,
	 * folder, status, account). For example, two rows with uid 42 and the same folder, status and
	 * account clash in the message table, while the pending-message table, built with false,
	 * stores both.
	 */
	private String generateCreateTableMessageSQL(String tableName, boolean createConstraint) {
		String sql =  "create table " + tableName + " (" +
				COLUMN_MESSAGE_ID + " integer primary key autoincrement, " +
				COLUMN_MESSAGE_FROM + " text, " +
				COLUMN_MESSAGE_TO + " text, " +
				COLUMN_MESSAGE_CC + " text, " +
				COLUMN_MESSAGE_BCC + " text, " +
				COLUMN_MESSAGE_SUBJECT + " text, " +
				COLUMN_MESSAGE_CONTENT + " text, " +
				COLUMN_MESSAGE_SEEN + " integer, " +
				COLUMN_MESSAGE_TIME + " integer, " +
				COLUMN_MESSAGE_TYPE + " integer, " +
				COLUMN_MESSAGE_LABELS + " text, " +
				COLUMN_MESSAGE_THREAD_ID + " integer, " +
				COLUMN_MESSAGE_MAIL_UID + " integer, " +
				COLUMN_MESSAGE_MAIL_RAW + " blob, " +
				COLUMN_MESSAGE_VENDOR_SPECIFIC + " text, " +
				COLUMN_MESSAGE_VENDOR_SPECIFIC_ID + " integer, " +
				COLUMN_MESSAGE_VENDOR_SPECIFIC_THREAD_ID + " integer, " +
				COLUMN_MESSAGE_ACCOUNT + " text, " +
				COLUMN_MESSAGE_HTML_CONTENT + " text, " +
				COLUMN_MESSAGE_STATUS + " integer, " +
				COLUMN_MESSAGE_HEADERS + " text, " +
				COLUMN_MESSAGE_FOLDER + " text, " +
				COLUMN_MESSAGE_FETCH_STATUS + " integer, " +
				COLUMN_MESSAGE_FLAGGED + " integer ";
		// The key is appended after flagged with a comma, so flagged stays the last column.
		// upgradeFrom11to12 relies on this: it strips the exact text "flagged integer , " from
		// this statement to get the version 12 layout.
		if (createConstraint) {
			sql += ", " +
				" UNIQUE (" + COLUMN_MESSAGE_MAIL_UID + " , " + COLUMN_MESSAGE_FOLDER + " , " + COLUMN_MESSAGE_STATUS + " , " + COLUMN_MESSAGE_ACCOUNT + ") ";
		}
		sql += " );";
		return sql;
	}

	/**
	 * Thread columns 0 to 14 line up with the COLUMN_THREAD_*_INDEX constants; important, the last
	 * column, has no index constant. upgradeForm14to15 adds an index on group_id.
	 */
	private String generateCreateTableThreadSQL() {
		return "create table " + TABLE_THREAD + " (" +
				COLUMN_THREAD_ID + " integer primary key autoincrement, " +
				COLUMN_THREAD_LATEST_MESSAGE_UID + " integer, " +
				COLUMN_THREAD_LATEST_SUBJECT + " integer, " +
				COLUMN_THREAD_LATEST_SENDER + " text, " +
				COLUMN_THREAD_LATEST_MESSAGE_PREVIEW + " text, " +
				COLUMN_THREAD_LATEST_MESSAGE_TIME + " integer, " +
				COLUMN_THREAD_VENDOR_SPECIFIC_THREAD_ID + " text, " +
				COLUMN_THREAD_GROUP_ID + " integer, " +
				COLUMN_THREAD_LABELS + " text, " +
				COLUMN_THREAD_ACCOUNT + " text, " +
				COLUMN_THREAD_LATEST_MESSAGE_ID + " integer, " +
				COLUMN_THREAD_UNSEEN_COUNT + " integer, " +
				COLUMN_THREAD_MESSAGE_COUNT + " integer, " +
				COLUMN_THREAD_LATEST_MESSAGE_CONTAIN_ATTACHMENT + " integer, " +
				COLUMN_THREAD_LATEST_MESSAGE_TYPE + " integer, " +
				COLUMN_THREAD_IMPORTANT + " integer " +
				" );";
	}

	/**
	 * Task queue layout; its six columns in this order are what the COLUMN_TASK_*_INDEX constants
	 * (0 to 5) and allTaskColumns follow.
	 */
	private String generateCreateTableTaskSQL() {
		return "create table " + TABLE_TASK + " (" +
				COLUMN_TASK_ID + " integer primary key autoincrement, " +
				COLUMN_TASK_ACCOUNT + " text, " +
				COLUMN_TASK_ACTION + " integer, " +
				COLUMN_TASK_INSERT_TIME + " integer, " +
				COLUMN_TASK_ARGUMENTS + " text, " +
				COLUMN_TASK_PRIORITY + " integer " +
				" );";
	}

	/**
	 * Same six columns in the same order as the task table, so the COLUMN_TASK_*_INDEX positions
	 * also fit a cursor built with allPendingTaskColumns.
	 */
	private String generateCreateTablePendingTaskSQL() {
		return "create table " + TABLE_PENDING_TASK + " (" +
				COLUMN_PENDING_TASK_ID + " integer primary key autoincrement, " +
				COLUMN_PENDING_TASK_ACCOUNT + " text, " +
				COLUMN_PENDING_TASK_ACTION + " integer, " +
				COLUMN_PENDING_TASK_INSERT_TIME + " integer, " +
				COLUMN_PENDING_TASK_ARGUMENTS + " text, " +
				COLUMN_PENDING_TASK_PRIORITY + " integer " +
				" );";
	}

	/**
	 * Allows one row per (account, folder, request_code). SQLiteDatabase.insert returns -1 for a
	 * second row with the same three values. To overwrite, a caller deletes first or passes a
	 * conflict algorithm through insertWithOnConflict.
	 */
	private String generateCreateTableSyncRecordSQL() {
		return "create table " + TABLE_SYNC_RECORD + " (" +
				COLUMN_SYNC_RECORD_ID + " integer primary key autoincrement, " +
				COLUMN_SYNC_RECORD_ACCOUNT + " text, " +
				COLUMN_SYNC_RECORD_FOLDER + " text, " +
				COLUMN_SYNC_RECORD_LOAD_OLD_MAIL_LAST_UID + " integer, " +
				COLUMN_SYNC_RECORD_LOAD_OLD_MAIL_LAST_TIME + " integer, " +
				COLUMN_SYNC_RECORD_REQUEST_CODE + " integer, " +
				" UNIQUE (" + COLUMN_SYNC_RECORD_ACCOUNT + " , " + COLUMN_SYNC_RECORD_FOLDER + " , " + COLUMN_SYNC_RECORD_REQUEST_CODE + ") " +
				" );";
	}

	/**
	 * Uses the shared COLUMN_ID for its key and AttachmentColumns for the rest. This order, with
	 * is_inline at position 8 just before account, is the order AttachmentIndex encodes.
	 */
	private String generateCreateTableAttachmentSQL() {
		return "create table " + TABLE_ATTACHMENT + " (" +
				COLUMN_ID + " integer primary key autoincrement, " +
				AttachmentColumns.ATTACHMENT_MESSAGE_ID + " integer, " +
				AttachmentColumns.ATTACHMENT_PART_ID + " text, " +
				AttachmentColumns.ATTACHMENT_FILE_NAME + " text, " +
				AttachmentColumns.ATTACHMENT_FILE_PATH + " text, " +
				AttachmentColumns.ATTACHMENT_MIME_TYPE + " text, " +
				AttachmentColumns.ATTACHMENT_SIZE + " integer, " +
				AttachmentColumns.ATTACHMENT_DOC_TYPE + " integer, " +
				AttachmentColumns.ATTACHMENT_IS_INLINE + " integer, " +
				AttachmentColumns.ATTACHMENT_ACCOUNT + " text, " +
				AttachmentColumns.ATTACHMENT_FOLDER + " text, " +
				AttachmentColumns.ATTACHMENT_MAIL_UID + " integer, " +
				AttachmentColumns.ATTACHMENT_ENCODING + " text " +
				" );";
	}

	/**
	 * UNIQUE(account, folder, folder_uidvalidity) allows one row per folder name per UIDVALIDITY
	 * value, so the same name under a new UIDVALIDITY gets a new row rather than a conflict.
	 * upgradeFrom10to11 builds this table from this statement with the attributes column text
	 * removed.
	 */
	private String generateCreateTableFolderSQL() {
		return "create table " + TABLE_FOLDER + " (" +
				COLUMN_FOLDER_ID + " integer primary key autoincrement, " +
				COLUMN_FOLDER_ACCOUNT + " text, " +
				COLUMN_FOLDER_NAME + " text, " +
				COLUMN_FOLDER_ATTRIBUTES + " text, " +
				COLUMN_FOLDER_UIDVALIDITY + " integer, " +
				" UNIQUE (" + COLUMN_FOLDER_ACCOUNT + " , " + COLUMN_FOLDER_NAME + " , " + COLUMN_FOLDER_UIDVALIDITY + ") " +
				" );";
	}

	/**
	 * Links an account's message_id to a mail_uid and folder; UNIQUE(account, message_id) allows
	 * one mapping per message per account.
	 */
	private String generateCreateTableTempMessageMappingSQL() {
		String sql = "create table " + TABLE_TEMPMESSAGE_MAPPING + " (" +
				COLUMN_TEMPMSG_ID + " integer primary key autoincrement, " +
				COLUMN_TEMPMSG_ACCOUNT + " text, " +
				COLUMN_TEMPMSG_MESSAGE_ID + " integer, " +
				COLUMN_TEMPMSG_MAIL_UID+ " integer, " +
				COLUMN_TEMPMSG_FOLDER + " text, " +
                " UNIQUE (" + COLUMN_TEMPMSG_ACCOUNT + " , " + COLUMN_TEMPMSG_MESSAGE_ID + ") )";
		return sql;
	}

	/**
	 * Runs ten plain "create table" statements, so it throws at the first table that already
	 * exists. Outside onCreate's transaction, tables created before that point stay in place.
	 * onCreate and createAllTables call it.
	 */
	private void createTables(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL(generateCreateTableGroupSQL());
		sqLiteDatabase.execSQL(generateCreateTableMessageSQL());
		sqLiteDatabase.execSQL(generateCreateTableThreadSQL());
		// Same layout as the message table but without the UNIQUE key.
		sqLiteDatabase.execSQL(generateCreateTableMessageSQL(TABLE_PENDING_MESSAGE, false));
		sqLiteDatabase.execSQL(generateCreateTableTaskSQL());
		sqLiteDatabase.execSQL(generateCreateTableAttachmentSQL());
		sqLiteDatabase.execSQL(generateCreateTableSyncRecordSQL());
		sqLiteDatabase.execSQL(generateCreateTableFolderSQL());
		sqLiteDatabase.execSQL(generateCreateTablePendingTaskSQL());
		sqLiteDatabase.execSQL(generateCreateTableTempMessageMappingSQL());
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// No case ends in break, so execution starts at the stored version and falls through every
		// later step in order. From 13, for example, it runs upgradeForm13to14, upgradeForm14to15
		// and upgradeFrom15to16. Version 9 shares version 10's entry point and has no step of its
		// own. A version below 6 matches no case and changes nothing, yet SQLiteOpenHelper still
		// records 16 afterwards. A new schema version needs its step appended after the last case.
		switch (oldVersion) {
			case 6:
				insertPriorityColumnToTaskTable(sqLiteDatabase);
			case 7:
				upgradeFrom7to8(sqLiteDatabase);
			case 8:
				upgradeFrom8to9(sqLiteDatabase);
			case 9:
			case 10:
				// upgradeFrom10to11 creates the folder table without the attributes column and
				// upgradeForm13to14 adds it later, so these two must run in this order.
				upgradeFrom10to11(sqLiteDatabase);
			case 11:
				// The message table is rebuilt here without flagged, which upgradeFrom15to16 then
				// adds. Building the full current layout at this point would make that later ALTER
				// fail on a duplicate column name.
				upgradeFrom11to12(sqLiteDatabase);
			case 12:
				upgradeFrom12to13(sqLiteDatabase);
			case 13:
				upgradeForm13to14(sqLiteDatabase);
			case 14:
				upgradeForm14to15(sqLiteDatabase);
			case 15:
				upgradeFrom15to16(sqLiteDatabase);

		}
	}

	/**
	 * Version 6 to 7: existing task rows read priority 0 from the column default.
	 */
	private void insertPriorityColumnToTaskTable(SQLiteDatabase sqLiteDatabase) {
		String sql = "ALTER TABLE " + TABLE_TASK + " ADD COLUMN " + COLUMN_TASK_PRIORITY + " INTEGER DEFAULT 0";
		sqLiteDatabase.execSQL(sql);
	}

	/**
	 * Version 7 to 8 appends three attachment columns after the existing ones. Existing rows read
	 * NULL for mime type and 0 for size and doc type.
	 */
	private void upgradeFrom7to8(SQLiteDatabase sqLiteDatabase) {
		String sql = "ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + AttachmentColumns.ATTACHMENT_MIME_TYPE + " TEXT";
		sqLiteDatabase.execSQL(sql);

		sql = "ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + AttachmentColumns.ATTACHMENT_SIZE + " INTTEGER DEFAULT 0";
		sqLiteDatabase.execSQL(sql);

		sql = "ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + AttachmentColumns.ATTACHMENT_DOC_TYPE + " INTEGER DEFAULT 0";
		sqLiteDatabase.execSQL(sql);
	}

	/**
	 * Version 8 to 9: existing attachment rows read is_inline 0.
	 */
	private void upgradeFrom8to9(SQLiteDatabase sqLiteDatabase) {
		String sql = "ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + AttachmentColumns.ATTACHMENT_IS_INLINE + " INTEGER DEFAULT 0";
		sqLiteDatabase.execSQL(sql);
	}

	/**
	 * Version 10 to 11 rebuilds the sync record table with folder in its key. Old rows are copied
	 * into a _temp table with folder set to the literal \AllMail. The table is then dropped,
	 * recreated from the current statement and refilled with SELECT *, which lines up because the
	 * temp table has the same columns in the same order. Rows get fresh _id values because the
	 * first copy leaves _id out. Two old rows with the same account and request_code collide on
	 * the new key, and that INSERT throws.
	 */
	private void upgradeFrom10to11(SQLiteDatabase db) {
		// The old table's account column is read by this literal name, which matches the current
		// text of COLUMN_SYNC_RECORD_ACCOUNT.
		String column_account_temp = "account";
		//create table table_sync_record_temp
		String create_table_sync_record_temp = "create table " + TABLE_SYNC_RECORD + "_temp (" +
				COLUMN_SYNC_RECORD_ID + " integer primary key autoincrement, " +
				COLUMN_SYNC_RECORD_ACCOUNT + " text, " +
				COLUMN_SYNC_RECORD_FOLDER + " text, " +
				COLUMN_SYNC_RECORD_LOAD_OLD_MAIL_LAST_UID + " integer, " +
				COLUMN_SYNC_RECORD_LOAD_OLD_MAIL_LAST_TIME + " integer, " +
				COLUMN_SYNC_RECORD_REQUEST_CODE + " integer, " +
				" UNIQUE (" + COLUMN_SYNC_RECORD_ACCOUNT + " , " + COLUMN_SYNC_RECORD_FOLDER + " , " + COLUMN_SYNC_RECORD_REQUEST_CODE + ") " +
				" );";
		db.execSQL(create_table_sync_record_temp);
		//add values to table table_sync_record_temp
		String add_value_to_table_sync_record_temp = "INSERT INTO " + TABLE_SYNC_RECORD + "_temp" +
				" (" + COLUMN_SYNC_RECORD_ACCOUNT + ", " +
				COLUMN_SYNC_RECORD_FOLDER + "," +
				COLUMN_SYNC_RECORD_LOAD_OLD_MAIL_LAST_UID + ", " +
				COLUMN_SYNC_RECORD_LOAD_OLD_MAIL_LAST_TIME + ", " +
				COLUMN_SYNC_RECORD_REQUEST_CODE + ")" +
				" SELECT " + column_account_temp + ", " +
				" '" + "\\AllMail" + "', " +
				COLUMN_SYNC_RECORD_LOAD_OLD_MAIL_LAST_UID + ", " +
				COLUMN_SYNC_RECORD_LOAD_OLD_MAIL_LAST_TIME + ", " +
				COLUMN_SYNC_RECORD_REQUEST_CODE +
				" FROM " + TABLE_SYNC_RECORD;
		db.execSQL(add_value_to_table_sync_record_temp);
		//drop table
		this.dropTable(db, TABLE_SYNC_RECORD);
		//create table
		db.execSQL(generateCreateTableSyncRecordSQL());
		//copy data
		String transfer_data_to_table_sync_record = "INSERT INTO " + TABLE_SYNC_RECORD +
				" SELECT * FROM " + TABLE_SYNC_RECORD + "_temp";
		db.execSQL(transfer_data_to_table_sync_record);
		//delete table
		this.dropTable(db, TABLE_SYNC_RECORD + "_temp");
		// The folder table as at version 11: upgradeForm13to14 adds the attributes column.
		db.execSQL(generateCreateTableFolderSQL().replace(COLUMN_FOLDER_ATTRIBUTES + " text, ", ""));
	}

	/**
	 * Version 11 to 12 creates the pending task and temp message mapping tables, then rebuilds the
	 * message table through a _temp copy so that it carries UNIQUE(mail_uid, folder, status,
	 * account). Both copies use SELECT *, so the old table must have exactly the 23 columns of the
	 * temp statement, in that order; a different count makes the INSERT throw. Old rows sharing
	 * all four key values break the temp table's key and also make the first INSERT throw.
	 */
	private void upgradeFrom11to12(SQLiteDatabase db) {
		//create temp table and data, drop table, create table
		db.execSQL(generateCreateTablePendingTaskSQL());
		db.execSQL(generateCreateTableTempMessageMappingSQL());
		String create_table_message_temp = "create table " + TABLE_MESSAGE + "_temp (" +
				COLUMN_MESSAGE_ID + " integer primary key autoincrement, " +
				COLUMN_MESSAGE_FROM + " text, " +
				COLUMN_MESSAGE_TO + " text, " +
				COLUMN_MESSAGE_CC + " text, " +
				COLUMN_MESSAGE_BCC + " text, " +
				COLUMN_MESSAGE_SUBJECT + " text, " +
				COLUMN_MESSAGE_CONTENT + " text, " +
				COLUMN_MESSAGE_SEEN + " integer, " +
				COLUMN_MESSAGE_TIME + " integer, " +
				COLUMN_MESSAGE_TYPE + " integer, " +
				COLUMN_MESSAGE_LABELS + " text, " +
				COLUMN_MESSAGE_THREAD_ID + " integer, " +
				COLUMN_MESSAGE_MAIL_UID + " integer, " +
				COLUMN_MESSAGE_MAIL_RAW + " blob, " +
				COLUMN_MESSAGE_VENDOR_SPECIFIC + " text, " +
				COLUMN_MESSAGE_VENDOR_SPECIFIC_ID + " integer, " +
				COLUMN_MESSAGE_VENDOR_SPECIFIC_THREAD_ID + " integer, " +
				COLUMN_MESSAGE_ACCOUNT + " text, " +
				COLUMN_MESSAGE_HTML_CONTENT + " text, " +
				COLUMN_MESSAGE_STATUS + " integer, " +
				COLUMN_MESSAGE_HEADERS + " text, " +
				COLUMN_MESSAGE_FOLDER + " text, " +
				COLUMN_MESSAGE_FETCH_STATUS + " integer, " +
				" UNIQUE (" + COLUMN_MESSAGE_MAIL_UID + " , " + COLUMN_MESSAGE_FOLDER + " , " + COLUMN_MESSAGE_STATUS + " , " + COLUMN_MESSAGE_ACCOUNT + ") "
				+
				" );";
		db.execSQL(create_table_message_temp);
		// Copies every column, _id included, so stored message ids survive the rebuild.
		db.execSQL("INSERT INTO " + TABLE_MESSAGE + "_temp SELECT * from " + TABLE_MESSAGE);
		dropTable(db, TABLE_MESSAGE);

		// The message table as at version 12: upgradeFrom15to16 adds the flagged column.
		db.execSQL(generateCreateTableMessageSQL().replace(COLUMN_MESSAGE_FLAGGED + " integer , ", ""));
		// The rebuilt table has the temp table's 23 columns in the same order, so SELECT * maps
		// each value back to its own column.
		db.execSQL("INSERT INTO " + TABLE_MESSAGE + " SELECT * FROM " + TABLE_MESSAGE + "_temp");
		dropTable(db, TABLE_MESSAGE + "_temp");
	}

	/**
	 * Version 12 to 13: existing threads read latest_message_type 0.
	 */
	private void upgradeFrom12to13(SQLiteDatabase db) {
		//add new column latest_message_type
		String addNewColumn = "ALTER TABLE " + TABLE_THREAD +
				" ADD COLUMN " + COLUMN_THREAD_LATEST_MESSAGE_TYPE + " INTEGER DEFAULT 0";
		db.execSQL(addNewColumn);

	}

	/**
	 * Version 13 to 14 adds the folder attribute column that upgradeFrom10to11 left out. Here it
	 * lands after folder_uidvalidity, and existing rows read NULL.
	 */
	private void upgradeForm13to14(SQLiteDatabase db) {
		String addNewColumn = "ALTER TABLE " + TABLE_FOLDER +
				" ADD COLUMN " + COLUMN_FOLDER_ATTRIBUTES + " TEXT";
		db.execSQL(addNewColumn);
	}

	/**
	 * Version 14 to 15 runs a plain CREATE INDEX, which throws if an index with that name already
	 * exists. The index lets SQLite find a group's threads without scanning the whole thread
	 * table.
	 */
	private void upgradeForm14to15(SQLiteDatabase db) {
		String addIndex = "CREATE INDEX " + INDEX_COLUMN_THREAD_GROUP_ID +
				" ON " + TABLE_THREAD + "(" + COLUMN_THREAD_GROUP_ID + ");";
		db.execSQL(addIndex);
	}

	/**
	 * Version 15 to 16: existing message and pending-message rows read flagged -1, and existing
	 * threads read important 0. The ALTER on the pending-message table expects that table to exist
	 * already.
	 */
	private void upgradeFrom15to16(SQLiteDatabase db) {
		String addNewColumn = "ALTER TABLE " + TABLE_MESSAGE + " ADD COLUMN " + COLUMN_MESSAGE_FLAGGED + " INTEGER DEFAULT " + String.valueOf(-1);
		db.execSQL(addNewColumn);
		addNewColumn = "ALTER TABLE " + TABLE_PENDING_MESSAGE + " ADD COLUMN " + COLUMN_MESSAGE_FLAGGED + " INTEGER DEFAULT " + String.valueOf(-1);
		db.execSQL(addNewColumn);

		addNewColumn = "ALTER TABLE " + TABLE_THREAD + " ADD COLUMN " + COLUMN_THREAD_IMPORTANT + " INTEGER DEFAULT 0";
		db.execSQL(addNewColumn);
	}

	/**
	 * Runs DROP TABLE IF EXISTS on each of the ten tables, so a database lacking some of them is
	 * still cleared without error. The group_id index is dropped along with the thread table.
	 */
	public void dropTables(SQLiteDatabase db) {
		dropTable(db, TABLE_GROUP);
		dropTable(db, TABLE_MESSAGE);
		dropTable(db, TABLE_THREAD);
		dropTable(db, TABLE_PENDING_MESSAGE);
		dropTable(db, TABLE_TASK);
		dropTable(db, TABLE_PENDING_TASK);
		dropTable(db, TABLE_SYNC_RECORD);
		dropTable(db, TABLE_ATTACHMENT);
		dropTable(db, TABLE_FOLDER);
		dropTable(db, TABLE_TEMPMESSAGE_MAPPING);
	}

	/**
	 * Leaves the database empty until createAllTables runs. The stored schema version does not
	 * change, so SQLiteOpenHelper will not call onCreate again on its own.
	 */
	public void dropAllTables() {
		SQLiteDatabase db = getWritableDatabase();
		dropTables(db);
	}

	/**
	 * Expects all ten tables to be absent, as after dropAllTables, because each CREATE throws if
	 * its table exists.
	 */
	public void createAllTables() {
		SQLiteDatabase db = getWritableDatabase();
		createTables(db);
	}

	/**
	 * The table name goes into the statement as given.
	 */
	public void dropTable(SQLiteDatabase sqLiteDatabase, String tableName) {
		String dropTableSql = "DROP TABLE IF EXISTS " + tableName;
		sqLiteDatabase.execSQL(dropTableSql);
	}

	/**
	 * Deletes the named database file through the context and returns whether it was removed. This
	 * method neither closes the helper's open connection nor clears the singleton.
	 */
	public boolean dropDatabase(Context context, String name) {
		return context.deleteDatabase(name);
	}

	/**
	 * The id is a long concatenated into the clause, so only digits reach the SQL.
	 */
	public int deleteById(String tableName, long _id) {
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();
		String whereClause = "_id = " + _id;
		// Returns the number of rows deleted, or 0 when no row has that _id.
		return sqLiteDatabase.delete(tableName, whereClause, null);
	}

	/**
	 * whereArgs fill the ? marks in whereClause in order; a null whereClause deletes every row.
	 */
	public int deleteWhere(String tableName, String whereClause, String[] whereArgs) {
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();
		return sqLiteDatabase.delete(tableName, whereClause, whereArgs);
	}

	/**
	 * Returns a cursor over every row; the caller owns it and must close it.
	 */
	public Cursor selectAll(String tableName, String[] columns) {
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		return sqLiteDatabase.query(tableName, columns, null, null, null, null, null);
	}

	/**
	 * orderBy is an ORDER BY body without the keywords, for example "time DESC".
	 */
	public Cursor selectAllOrderBy(String tableName, String[] columns, String orderBy) {
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		return sqLiteDatabase.query(tableName, columns, null, null, null, null, orderBy);
	}

	/**
	 * The limit becomes the text of the LIMIT clause. For example, a limit of 20 with orderBy
	 * "time DESC" returns the 20 rows with the highest time values.
	 */
	public Cursor selectAllOrderByWithLimit(String tableName, String[] columns, String orderBy, int limit) {
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		return sqLiteDatabase.query(tableName, columns, null, null, null, null, orderBy, String.valueOf(limit));
	}

	/**
	 * Passes groupBy as both GROUP BY and ORDER BY, so the cursor has one row per distinct value,
	 * sorted by it. For example, groupBy "account" over a hundred rows from three accounts gives
	 * three rows in account order. Columns other than groupBy come from one of each group's rows,
	 * and SQLite does not say which.
	 */
	public Cursor selectAllDistinct(String tableName, String[] columns, String groupBy) {
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		return sqLiteDatabase.query(tableName, columns, null, null, groupBy, null, groupBy);
	}

	/**
	 * whereArgs are bound to the ? marks in whereClause; grouping, having and ordering are left
	 * empty.
	 */
	public Cursor selectWhere(String tableName, String[] columns, String whereClause, String[] whereArgs) {
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		return sqLiteDatabase.query(tableName, columns, whereClause, whereArgs, null, null, null);
	}

	/**
	 * Same as selectWhere, plus an ORDER BY body in orderBy.
	 */
	public Cursor selectWhereOrderBy(String tableName, String[] columns, String selection, String[] selectionArgs, String orderBy) {
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		return sqLiteDatabase.query(tableName, columns, selection, selectionArgs, null, null, orderBy);
	}

	/**
	 * Unlike the other select wrappers, this one catches any failure, whether opening the database
	 * or running the query. It logs the failure through CrashReport and returns null, so callers
	 * must check for null before using the cursor.
	 */
	public Cursor selectWhereOrderByWithLimit(String tableName, String[] columns, String selection,
											  String[] selectionArgs, String orderBy, int limit) {
		Cursor cursor = null;
		try {
			SQLiteDatabase sqLiteDatabase = getReadableDatabase();
			cursor = sqLiteDatabase.query(tableName, columns, selection, selectionArgs, null, null, orderBy, String.valueOf(limit));
		} catch (Exception e) {
			CrashReport.logHandledException(e);
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * Groups matching rows by groupBy with no ORDER BY, so the order of the returned rows is not
	 * defined.
	 */
	public Cursor selectWhereGroupBy(String tableName, String[] columns, String whereClause, String[] whereArgs, String groupBy) {
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		return sqLiteDatabase.query(tableName, columns, whereClause, whereArgs, groupBy, null, null);
	}

	/**
	 * SQLiteDatabase.insert returns -1 instead of throwing when the row fails, for example on a
	 * UNIQUE conflict. The catch therefore sees exceptions raised outside that, such as a failure
	 * to open the database, and rethrows them after logging. Callers need to check for -1 as well
	 * as handle exceptions.
	 */
	public long insert(String tableName, ContentValues values) {
		try {
			return getWritableDatabase().insert(tableName, null, values);
		} catch (Exception e) {
			CrashReport.logHandledException(e);
			// Rethrowing the caught Exception needs no throws clause because the try body can only
			// throw unchecked exceptions.
			throw e;
		}
	}

	/**
	 * conflictAlgorithm is one of SQLiteDatabase's CONFLICT_ constants. With CONFLICT_REPLACE, a
	 * row clashing with a UNIQUE key, such as the sync record's (account, folder, request_code),
	 * deletes the old row and inserts the new one under a fresh _id. Unlike insert, SQL errors
	 * here throw; they are logged and then passed on.
	 */
	public long insertWithOnConflict(String tableName, ContentValues values, int conflictAlgorithm) {
		try {
			return getWritableDatabase().insertWithOnConflict(tableName, null, values, conflictAlgorithm);
		} catch (Exception e) {
			CrashReport.logHandledException(e);
			throw e;
		}
	}

	/**
	 * Binds the id as a ? argument and returns the number of rows changed, or 0 if no row has that
	 * id.
	 */
	public int updateById(String tableName, long _id, ContentValues values) {
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();
		return sqLiteDatabase.update(tableName, values, "_id = ? ", new String[]{String.valueOf(_id)});
	}

	/**
	 * whereArgs fill the ? marks in whereClause; a null clause updates every row.
	 */
	public int updateWhere(String tableName, String whereClause, String[] whereArgs, ContentValues contentValues) {
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();
		return sqLiteDatabase.update(tableName, contentValues, whereClause, whereArgs);
	}

	/**
	 * Builds SELECT SUM(targetColumn) AS resultName over the whole table. The cursor always has
	 * exactly one row. On an empty table, or when every value is NULL, that row holds NULL, so
	 * check isNull before reading a number.
	 */
	public Cursor selectSum(String tableName, String targetColumn, String resultName) {
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		String query = "SELECT SUM(" + targetColumn + ") AS " + resultName
				+ " FROM " + tableName;
		return sqLiteDatabase.rawQuery(query, null);
	}

	/**
	 * Sums only the rows matching whereClause. Only whereArgs are bound; the table, column, alias
	 * and clause go into the text as given, so whereClause needs one ? for each whereArgs entry.
	 */
	public Cursor selectSumWhere(String tableName, String targetColumn, String resultName,
								 String whereClause, String[] whereArgs) {
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		String query = "SELECT SUM(" + targetColumn + ") AS " + resultName
				+ " FROM " + tableName + " WHERE " + whereClause;
		return sqLiteDatabase.rawQuery(query, whereArgs);
	}

	/**
	 * Creates the single shared helper on first use, under the class lock. It keeps the
	 * application context, so passing an Activity does not tie the helper to that Activity's
	 * lifetime. Later calls ignore their context and return the first instance.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}


	/**
	 * Set once by getInstance and never reset in this class.
	 */
	private static DatabaseHelper instance = null;
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file to choose between
	 * onCreate and onUpgrade. Raising it needs a matching fall-through step at the end of
	 * onUpgrade.
	 */
	private final static int DATABASE_VERSION = 16;

	public static final String DATABASE_NAME = "solnerio.db";

	/**
	 * Key column name used by every table; the attachment table's create statement uses it
	 * directly.
	 */
	public static final String COLUMN_ID = "_id";

	public static final String TABLE_GROUP = "table_group";
	public static final String COLUMN_GROUP_ID = "_id";
	/**
	 * The group index constants follow the column order of generateCreateTableGroupSQL and
	 * allGroupColumns, from 0 for _id to 14 for avatar.
	 */
	public static final int COLUMN_GROUP_ID_INDEX = 0;
	public static final String COLUMN_GROUP_TYPE = "type";
	public static final int COLUMN_GROUP_TYPE_INDEX = 1;
	public static final String COLUMN_GROUP_LATEST_MESSAGE_UID = "latest_message_uid";
	public static final int COLUMN_GROUP_LATEST_MESSAGE_UID_INDEX = 2;
	public static final String COLUMN_GROUP_LATEST_SUBJECT = "latest_subject";
	public static final int COLUMN_GROUP_LATEST_SUBJECT_INDEX = 3;
	public static final String COLUMN_GROUP_LATEST_SENDER_NAME = "latest_sender_name";
	public static final int COLUMN_GROUP_LATEST_SENDER_NAME_INDEX = 4;
	public static final String COLUMN_GROUP_LATEST_MESSAGE_PREVIEW = "latest_message_preview";
	public static final int COLUMN_GROUP_LATEST_MESSAGE_PREVIEW_INDEX = 5;
	public static final String COLUMN_GROUP_LATEST_MESSAGE_TIME = "latest_message_time";
	public static final int COLUMN_GROUP_LATEST_MESSAGE_TIME_INDEX = 6;
	public static final String COLUMN_GROUP_MATCHER = "matcher";
	public static final int COLUMN_GROUP_MATCHER_INDEX = 7;
	public static final String COLUMN_GROUP_MEMBERS = "members";
	public static final int COLUMN_GROUP_MEMBERS_INDEX = 8;
	public static final String COLUMN_GROUP_ACCOUNT = "account";
	public static final int COLUMN_GROUP_ACCOUNT_INDEX = 9;
	public static final String COLUMN_GROUP_LATEST_MESSAGE_ID = "latest_message_id";
	public static final int COLUMN_GROUP_LATEST_MESSAGE_ID_INDEX = 10;
	public static final String COLUMN_GROUP_CONTAIN_NEW = "new";
	public static final int COLUMN_GROUP_CONTAIN_NEW_INDEX = 11;
	public static final String COLUMN_GROUP_SHOW_IN_ARCHIVE = "show_in_archive";
	public static final int COLUMN_GROUP_SHOW_IN_ARCHIVE_INDEX = 12;
	public static final String COLUMN_GROUP_LABELS = "labels";
	public static final int COLUMN_GROUP_LABELS_INDEX = 13;
	public static final String COLUMN_GROUP_AVATAR = "avatar";
	public static final int COLUMN_GROUP_AVATAR_INDEX = 14;
	/**
	 * No CREATE statement has this column. It appears only in the projection arrays below, at
	 * position 15, which is the value its index gives.
	 */
	public static final String COLUMN_COUNT_GROUP_UNSEEN_COUNT = "group_unseen_count";
	public static final int COLUMN_COUNT_GROUP_UNSEEN_COUNT_INDEX = 15;

	public static final String TABLE_MESSAGE = "table_message";
	public static final String COLUMN_MESSAGE_ID = "_id";
	public static final String COLUMN_MESSAGE_FROM = "send_from";
	public static final String COLUMN_MESSAGE_TO = "send_to";
	public static final String COLUMN_MESSAGE_CC = "send_cc";
	public static final String COLUMN_MESSAGE_BCC = "send_bcc";
	public static final String COLUMN_MESSAGE_SUBJECT = "subject";
	public static final String COLUMN_MESSAGE_CONTENT = "content";
	public static final String COLUMN_MESSAGE_SEEN = "seen";
	public static final String COLUMN_MESSAGE_TIME = "time";
	public static final String COLUMN_MESSAGE_TYPE = "type";
	public static final String COLUMN_MESSAGE_LABELS = "labels";
	public static final String COLUMN_MESSAGE_THREAD_ID = "thread_id";
	public static final String COLUMN_MESSAGE_MAIL_UID = "mail_uid";
	/**
	 * The message table still creates this column, but neither allMessage array below selects it.
	 */
	@Deprecated
	public static final String COLUMN_MESSAGE_MAIL_RAW = "mail_raw";
	public static final String COLUMN_MESSAGE_VENDOR_SPECIFIC = "vendor_specific";
	public static final String COLUMN_MESSAGE_VENDOR_SPECIFIC_ID = "vendor_specific_id";
	public static final String COLUMN_MESSAGE_VENDOR_SPECIFIC_THREAD_ID = "vendor_specific_thread_id";
	public static final String COLUMN_MESSAGE_ACCOUNT = "account";
	public static final String COLUMN_MESSAGE_HTML_CONTENT = "html_content";
	public static final String COLUMN_MESSAGE_STATUS = "status";
	public static final String COLUMN_MESSAGE_HEADERS = "headers";
	public static final String COLUMN_MESSAGE_FOLDER = "folder";
	public static final String COLUMN_MESSAGE_FETCH_STATUS = "fetch_status";
	public static final String COLUMN_MESSAGE_FLAGGED = "flagged";

	public static final String TABLE_PENDING_MESSAGE = "table_pending_message";
	/**
	 * Holds the same text as COLUMN_MESSAGE_MAIL_UID, so both names refer to the mail_uid column
	 * that the pending-message table shares with the message table.
	 */
	public static final String COLUMN_MESSAGE_PENDING_MOVE = "mail_uid";

	public static final String TABLE_THREAD = "table_thread";
	public static final String COLUMN_THREAD_ID = "_id";
	/**
	 * The thread index constants follow generateCreateTableThreadSQL and allThreadColumns, from 0
	 * for _id to 14 for latest_message_type.
	 */
	public static final int COLUMN_THREAD_ID_INDEX = 0;
	public static final String COLUMN_THREAD_LATEST_MESSAGE_UID = "latest_message_uid";
	public static final int COLUMN_THREAD_LATEST_MESSAGE_UID_INDEX = 1;
	public static final String COLUMN_THREAD_LATEST_SUBJECT = "latest_subject";
	public static final int COLUMN_THREAD_LATEST_SUBJECT_INDEX = 2;
	public static final String COLUMN_THREAD_LATEST_SENDER = "latest_sender";
	public static final int COLUMN_THREAD_LATEST_SENDER_INDEX = 3;
	public static final String COLUMN_THREAD_LATEST_MESSAGE_PREVIEW = "latest_message_preview";
	public static final int COLUMN_THREAD_LATEST_MESSAGE_PREVIEW_INDEX = 4;
	public static final String COLUMN_THREAD_LATEST_MESSAGE_TIME = "latest_message_time";
	public static final int COLUMN_THREAD_LATEST_MESSAGE_TIME_INDEX = 5;
	public static final String COLUMN_THREAD_VENDOR_SPECIFIC_THREAD_ID = "vendor_specific_thread_id";
	public static final int COLUMN_THREAD_VENDOR_SPECIFIC_THREAD_ID_INDEX = 6;
	public static final String COLUMN_THREAD_GROUP_ID = "group_id";
	public static final int COLUMN_THREAD_GROUP_ID_INDEX = 7;
	public static final String COLUMN_THREAD_LABELS = "labels";
	public static final int COLUMN_THREAD_LABELS_INDEX = 8;
	public static final String COLUMN_THREAD_ACCOUNT = "account";
	public static final int COLUMN_THREAD_ACCONT_INDEX = 9;
	public static final String COLUMN_THREAD_LATEST_MESSAGE_ID = "latest_message_id";
	public static final int COLUMN_THREAD_LATEST_MESSAGE_ID_INDEX = 10;
	public static final String COLUMN_THREAD_UNSEEN_COUNT = "unseen_count";
	public static final int COLUMN_THREAD_UNSEEN_COUNT_INDEX = 11;
	public static final String COLUMN_THREAD_MESSAGE_COUNT = "message_count";
	public static final int COLUMN_THREAD_MESSAGE_COUNT_INDEX = 12;
	public static final String COLUMN_THREAD_LATEST_MESSAGE_CONTAIN_ATTACHMENT = "latest_message_contain_attachment";
	public static final int COLUMN_THREAD_LATEST_MESSAGE_CONTAIN_ATTACHMENT_INDEX = 13;
	public static final String COLUMN_THREAD_LATEST_MESSAGE_TYPE = "latest_message_type";
	public static final int COLUMN_THREAD_LATEST_MESSAGE_TYPE_INDEX = 14;
	public static final String COLUMN_THREAD_IMPORTANT = "important";
	/**
	 * Name of the group_id index that upgradeForm14to15 creates.
	 */
	public static final String INDEX_COLUMN_THREAD_GROUP_ID = "index_table_thread_group_id";

	public static final String TABLE_ATTACHMENT = "table_attachment";

	public static final String TABLE_TASK = "table_task";
	public static final String COLUMN_TASK_ID = "_id";
	/**
	 * Task indices 0 to 5 match generateCreateTableTaskSQL and allTaskColumns.
	 */
	public static final int COLUMN_TASK_ID_INDEX = 0;
	public static final String COLUMN_TASK_ACCOUNT = "account";
	public static final int COLUMN_TASK_ACCOUNT_INDEX = 1;
	public static final String COLUMN_TASK_ACTION = "action";
	public static final int COLUMN_TASK_ACTION_INDEX = 2;
	public static final String COLUMN_TASK_INSERT_TIME = "insert_time";
	public static final int COLUMN_TASK_INSERT_TIME_INDEX = 3;
	public static final String COLUMN_TASK_ARGUMENTS = "arguments";
	public static final int COLUMN_TASK_ARGUMENTS_INDEX = 4;
	public static final String COLUMN_TASK_PRIORITY = "priority";
	public static final int COLUMN_TASK_PRIORITY_INDEX = 5;

	public static final String TABLE_PENDING_TASK = "table_pending_task";
	public static final String COLUMN_PENDING_TASK_ID = "_id";
	public static final String COLUMN_PENDING_TASK_ACCOUNT = "account";
	public static final String COLUMN_PENDING_TASK_ACTION = "action";
	public static final String COLUMN_PENDING_TASK_INSERT_TIME = "insert_time";
	public static final String COLUMN_PENDING_TASK_ARGUMENTS = "arguments";
	public static final String COLUMN_PENDING_TASK_PRIORITY = "priority";

	public static final String TABLE_SYNC_RECORD = "table_sync_record";
	public static final String COLUMN_SYNC_RECORD_ID = "_id";
	/**
	 * Sync record indices 0 to 5 match generateCreateTableSyncRecordSQL and allSyncRecordColumns.
	 */
	public static final int COLUMN_SYNC_RECORD_ID_INDEX = 0;
	public static final String COLUMN_SYNC_RECORD_ACCOUNT = "account";
	public static final int COLUMN_SYNC_RECORD_ACCOUNT_INDEX = 1;
	public static final String COLUMN_SYNC_RECORD_FOLDER = "folder";
	public static final int COLUMN_SYNC_RECORD_FOLDER_INDEX = 2;
	public static final String COLUMN_SYNC_RECORD_LOAD_OLD_MAIL_LAST_UID = "load_old_mail_last_uid";
	public static final int COLUMN_SYNC_RECORD_LOAD_OLD_MAIL_LAST_UID_INDEX = 3;
	public static final String COLUMN_SYNC_RECORD_LOAD_OLD_MAIL_LAST_TIME = "load_old_mail_last_time";
	public static final int COLUMN_SYNC_RECORD_LOAD_OLD_MAIL_LAST_TIME_INDEX = 4;
	public static final String COLUMN_SYNC_RECORD_REQUEST_CODE = "request_code";
	public static final int COLUMN_SYNC_RECORD_REQUEST_CODE_INDEX = 5;

    public static final String TABLE_TEMPMESSAGE_MAPPING = "table_tempmsg_mapping";
    public static final String COLUMN_TEMPMSG_ID = "_id";
    public static final String COLUMN_TEMPMSG_ACCOUNT = "account";
    public static final String COLUMN_TEMPMSG_MESSAGE_ID = "message_id";
    public static final String COLUMN_TEMPMSG_MAIL_UID = "mail_uid";
    public static final String COLUMN_TEMPMSG_FOLDER = "folder";

	public static final String TABLE_FOLDER = "table_folder";
	public static final String COLUMN_FOLDER_ID = "_id";
	public static final String COLUMN_FOLDER_ACCOUNT = "account";
	public static final String COLUMN_FOLDER_NAME = "folder";
	public static final String COLUMN_FOLDER_UIDVALIDITY = "folder_uidvalidity";
	/**
	 * This column's position depends on how the table was made: fourth in a fresh table, last
	 * after upgradeForm13to14. Reading it by name works in both cases.
	 */
	public static final String COLUMN_FOLDER_ATTRIBUTES = "folder_attribute";

	public static final String TOTAL_GROUP_UNSEEN_COUNT = "total_group_unseen_count";

	/**
	 * Table-qualified names such as table_group._id stay unambiguous when a query joins tables
	 * that share names like _id, account and labels. The index constants paired with them are
	 * positions in groupWithMessagePreviewColumns, not in the table.
	 */
	public static final String TABLE_GROUP_COLUMN_GROUP_ID = TABLE_GROUP + "." + COLUMN_GROUP_ID;
	public static final int TABLE_GROUP_COLUMN_GROUP_ID_INDEX = 0;
	public static final String TABLE_GROUP_COLUMN_GROUP_TYPE = TABLE_GROUP + "." + COLUMN_GROUP_TYPE;
	public static final int TABLE_GROUP_COLUMN_GROUP_TYPE_INDEX = 1;
	public static final String TABLE_GROUP_COLUMN_GROUP_MATCHER = TABLE_GROUP + "." + COLUMN_GROUP_MATCHER;
	public static final int TABLE_GROUP_COLUMN_GROUP_MATCHER_INDEX = 2;
	public static final String TABLE_GROUP_COLUMN_COLUMN_GROUP_MEMBERS = TABLE_GROUP + "." + COLUMN_GROUP_MEMBERS;
	public static final int TABLE_GROUP_COLUMN_GROUP_MEMBERS_INDEX = 3;
	public static final String TABLE_GROUP_COLUMN_COLUMN_GROUP_ACCOUNT = TABLE_GROUP + "." + COLUMN_GROUP_ACCOUNT;
	public static final int TABLE_GROUP_COLUMN_GROUP_ACCOUNT_INDEX = 4;
	public static final String TABLE_GROUP_COLUMN_GROUP_LATEST_MESSAGE_ID = TABLE_GROUP + "." + COLUMN_GROUP_LATEST_MESSAGE_ID;
	public static final int TABLE_GROUP_COLUMN_GROUP_LATEST_MESSAGE_ID_INDEX = 5;
	public static final String TABLE_GROUP_COLUMN_GROUP_CONTAIN_NEW = TABLE_GROUP + "." + COLUMN_GROUP_CONTAIN_NEW;
	public static final int TABLE_GROUP_COLUMN_GROUP_CONTAIN_NEW_INDEX = 6;
	public static final String TABLE_GROUP_COLUMN_GROUP_SHOW_IN_ARCHIVE = TABLE_GROUP + "." + COLUMN_GROUP_SHOW_IN_ARCHIVE;
	public static final int TABLE_GROUP_COLUMN_GROUP_SHOW_IN_ARCHIVE_INDEX = 7;
	public static final String TABLE_GROUP_COLUMN_GROUP_LABELS = TABLE_GROUP + "." + COLUMN_GROUP_LABELS;
	public static final int TABLE_GROUP_COLUMN_GROUP_LABELS_INDEX = 8;
	/**
	 * Same text as TABLE_GROUP_COLUMN_COLUMN_GROUP_ACCOUNT, with no index of its own.
	 */
	public static final String TABLE_GROUP_COLUMN_GROUP_ACCOUNT = TABLE_GROUP + "." + COLUMN_GROUP_ACCOUNT;
	public static final String TABLE_GROUP_COLUMN_GROUP_AVATAR = TABLE_GROUP + "." + COLUMN_GROUP_AVATAR;
	/**
	 * 16 is the avatar's slot in groupWithMessagePreviewColumns, after the computed unseen count
	 * at 15. In the group table itself, avatar is at 14 (COLUMN_GROUP_AVATAR_INDEX).
	 */
	public static final int TABLE_GROUP_COLUMN_GROUP_AVATAR_INDEX = 16;


	/**
	 * Message names qualified with table_message, for queries that join it with tables holding the
	 * same column names.
	 */
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_ACCOUNT = TABLE_MESSAGE + "." + COLUMN_MESSAGE_ACCOUNT;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_ID = TABLE_MESSAGE + "." + COLUMN_MESSAGE_ID;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_LABELS = TABLE_MESSAGE + "." + COLUMN_MESSAGE_LABELS;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_SEEN = TABLE_MESSAGE + "." + COLUMN_MESSAGE_SEEN;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_TYPE = TABLE_MESSAGE + "." + COLUMN_MESSAGE_TYPE;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_MAIL_UID = TABLE_MESSAGE + "." + COLUMN_MESSAGE_MAIL_UID;
	@Deprecated
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_MAIL_RAW = TABLE_MESSAGE + "." + COLUMN_MESSAGE_MAIL_RAW;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_FROM = TABLE_MESSAGE + "." + COLUMN_MESSAGE_FROM;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_TO = TABLE_MESSAGE + "." + COLUMN_MESSAGE_TO;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_CC = TABLE_MESSAGE + "." + COLUMN_MESSAGE_CC;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_BCC = TABLE_MESSAGE + "." + COLUMN_MESSAGE_BCC;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_SUBJECT = TABLE_MESSAGE + "." + COLUMN_MESSAGE_SUBJECT;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_CONTENT = TABLE_MESSAGE + "." + COLUMN_MESSAGE_CONTENT;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_TIME = TABLE_MESSAGE + "." + COLUMN_MESSAGE_TIME;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_THREAD_ID = TABLE_MESSAGE + "." + COLUMN_MESSAGE_THREAD_ID;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_VENDOR_SPECIFIC_ID = TABLE_MESSAGE + "." + COLUMN_MESSAGE_VENDOR_SPECIFIC_ID;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_VENDOR_SPECIFIC_THREAD_ID =
			TABLE_MESSAGE + "." + COLUMN_MESSAGE_VENDOR_SPECIFIC_THREAD_ID;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_VENDOR_SPECIFIC = TABLE_MESSAGE + "." + COLUMN_MESSAGE_VENDOR_SPECIFIC;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_HTML_CONTENT = TABLE_MESSAGE + "." + COLUMN_MESSAGE_HTML_CONTENT;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_STATUS = TABLE_MESSAGE + "." + COLUMN_MESSAGE_STATUS;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_HEADERS = TABLE_MESSAGE + "." + COLUMN_MESSAGE_HEADERS;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_FOLDER = TABLE_MESSAGE + "." + COLUMN_MESSAGE_FOLDER;
	public static final String TABLE_MESSAGE_COLUMN_MESSAGE_FETCH_STATUS = TABLE_MESSAGE + "." + COLUMN_MESSAGE_FETCH_STATUS;

	/**
	 * Thread names qualified with table_thread, which allThreadColumns is built from.
	 */
	public static final String TABLE_THREAD_COLUMN_THREAD_ID = TABLE_THREAD + "." + COLUMN_THREAD_ID;
	public static final String TABLE_THREAD_COLUMN_THREAD_LATEST_MESSAGE_UID = TABLE_THREAD + "." + COLUMN_THREAD_LATEST_MESSAGE_UID;
	public static final String TABLE_THREAD_COLUMN_THREAD_LATEST_SUBJECT = TABLE_THREAD + "." + COLUMN_THREAD_LATEST_SUBJECT;
	public static final String TABLE_THREAD_COLUMN_THREAD_LATEST_SENDER = TABLE_THREAD + "." + COLUMN_THREAD_LATEST_SENDER;
	public static final String TABLE_THREAD_COLUMN_THREAD_LATEST_MESSAGE_PREVIEW = TABLE_THREAD + "." + COLUMN_THREAD_LATEST_MESSAGE_PREVIEW;
	public static final String TABLE_THREAD_COLUMN_THREAD_LATEST_MESSAGE_TIME = TABLE_THREAD + "." + COLUMN_THREAD_LATEST_MESSAGE_TIME;
	public static final String TABLE_THREAD_COLUMN_THREAD_VENDOR_SPECIFIC_THREAD_ID =
			TABLE_THREAD + "." + COLUMN_THREAD_VENDOR_SPECIFIC_THREAD_ID;
	public static final String TABLE_THREAD_COLUMN_THREAD_GROUP_ID = TABLE_THREAD + "." + COLUMN_THREAD_GROUP_ID;
	public static final String TABLE_THREAD_COLUMN_THREAD_LABELS = TABLE_THREAD + "." + COLUMN_THREAD_LABELS;
	public static final String TABLE_THREAD_COLUMN_THREAD_ACCOUNT = TABLE_THREAD + "." + COLUMN_THREAD_ACCOUNT;
	public static final String TABLE_THREAD_COLUMN_THREAD_LATEST_MESSAGE_ID = TABLE_THREAD + "." + COLUMN_THREAD_LATEST_MESSAGE_ID;
	public static final String TABLE_THREAD_COLUMN_THREAD_UNSEEN_COUNT = TABLE_THREAD + "." + COLUMN_THREAD_UNSEEN_COUNT;
	public static final String TABLE_THREAD_COLUMN_THREAD_MESSAGE_COUNT = TABLE_THREAD + "." + COLUMN_THREAD_MESSAGE_COUNT;
	public static final String TABLE_THREAD_COLUMN_THREAD_LATEST_MESSAGE_CONTAIN_ATTACHMENT = TABLE_THREAD + "." + COLUMN_THREAD_LATEST_MESSAGE_CONTAIN_ATTACHMENT;
	public static final String TABLE_THREAD_COLUMN_THREAD_LATEST_MESSAGE_TYPE = TABLE_THREAD + "." + COLUMN_THREAD_LATEST_MESSAGE_TYPE;

	/**
	 * These names use the alias t, which a group query has to give the joined thread table. The
	 * index values are their positions in groupWithMessagePreviewColumns, for example the sender
	 * at 9 and the time at 14.
	 */
	public static final String GROUP_QUERY_COLUMN_MESSAGE_FROM = "t." + "latest_sender";
	public static final int GROUP_QUERY_COLUMN_MESSAGE_FROM_INDEX = 9;
	public static final String GROUP_QUERY_COLUMN_MESSAGE_SUBJECT = "t." + "latest_subject";
	public static final int GROUP_QUERY_COLUMN_MESSAGE_SUBJECT_INDEX = 12;
	public static final String GROUP_QUERY_COLUMN_MESSAGE_PREVIEW = "t." + "latest_message_preview";
	public static final int GROUP_QUERY_COLUMN_MESSAGE_PREVIEW_INDEX = 13;
	public static final String GROUP_QUERY_COLUMN_MESSAGE_CONTAIN_ATTACHMENT = "t." + "latest_message_contain_attachment";
	public static final int GROUP_QUERY_COLUMN_MESSAGE_CONTAIN_ATTACHMENT_INDEX = 10;
	public static final String GROUP_QUERY_COLUMN_MESSAGE_TIME = "t." + "latest_message_time";
	public static final int GROUP_QUERY_COLUMN_MESSAGE_TIME_INDEX = 14;
	public static final String GROUP_QUERY_COLUMN_MESSAGE_UID = "t." + "latest_message_uid";
	public static final int GROUP_QUERY_COLUMN_MESSAGE_UID_INDEX = 11;
	public static final String GROUP_QUERY_COLUMN_MESSAGE_TYPE = "t." + "latest_message_type";

	public static final String GROUP_QUERY_COLUMN_THREAD_UNSEEN_COUNT = "t." + "unseen_count";
	/**
	 * Position 17, the last entry of groupWithMessagePreviewColumns.
	 */
	public static final int GROUP_QUERY_COLUMN_THREAD_UNSEEN_COUNT_INDEX = 17;
	public static final String GROUP_QUERY_COLUMN_THREAD_IMPORTANT = "t." + "important";


	/**
	 * Projection for a group row: group columns at 0 to 8, the thread preview fields from alias t
	 * at 9 to 14, the computed group unseen count at 15, the avatar at 16 and the thread unseen
	 * count at 17. Each position matches its index constant above.
	 */
	public static String[] groupWithMessagePreviewColumns
			= new String[]{TABLE_GROUP_COLUMN_GROUP_ID, TABLE_GROUP_COLUMN_GROUP_TYPE, TABLE_GROUP_COLUMN_GROUP_MATCHER,
			TABLE_GROUP_COLUMN_COLUMN_GROUP_MEMBERS, TABLE_GROUP_COLUMN_COLUMN_GROUP_ACCOUNT,
			TABLE_GROUP_COLUMN_GROUP_LATEST_MESSAGE_ID, TABLE_GROUP_COLUMN_GROUP_CONTAIN_NEW,
			TABLE_GROUP_COLUMN_GROUP_SHOW_IN_ARCHIVE, TABLE_GROUP_COLUMN_GROUP_LABELS,
			GROUP_QUERY_COLUMN_MESSAGE_FROM, GROUP_QUERY_COLUMN_MESSAGE_CONTAIN_ATTACHMENT,
			GROUP_QUERY_COLUMN_MESSAGE_UID, GROUP_QUERY_COLUMN_MESSAGE_SUBJECT,
			GROUP_QUERY_COLUMN_MESSAGE_PREVIEW, GROUP_QUERY_COLUMN_MESSAGE_TIME,
			DatabaseHelper.COLUMN_COUNT_GROUP_UNSEEN_COUNT, TABLE_GROUP_COLUMN_GROUP_AVATAR,
			GROUP_QUERY_COLUMN_THREAD_UNSEEN_COUNT};


	// The thread columns here come from the joined thread alias "t"
	public static String[] groupWithThreadsColumns =
			new String[]{TABLE_GROUP_COLUMN_GROUP_ID, TABLE_GROUP_COLUMN_GROUP_TYPE, TABLE_GROUP_COLUMN_GROUP_MATCHER,
					TABLE_GROUP_COLUMN_COLUMN_GROUP_MEMBERS, TABLE_GROUP_COLUMN_COLUMN_GROUP_ACCOUNT,
					TABLE_GROUP_COLUMN_GROUP_LATEST_MESSAGE_ID, TABLE_GROUP_COLUMN_GROUP_CONTAIN_NEW,
					TABLE_GROUP_COLUMN_GROUP_SHOW_IN_ARCHIVE, TABLE_GROUP_COLUMN_GROUP_LABELS,
					GROUP_QUERY_COLUMN_MESSAGE_FROM, GROUP_QUERY_COLUMN_MESSAGE_CONTAIN_ATTACHMENT,
					GROUP_QUERY_COLUMN_MESSAGE_UID, GROUP_QUERY_COLUMN_MESSAGE_SUBJECT,
					GROUP_QUERY_COLUMN_MESSAGE_PREVIEW, GROUP_QUERY_COLUMN_MESSAGE_TIME,
					DatabaseHelper.COLUMN_COUNT_GROUP_UNSEEN_COUNT, TABLE_GROUP_COLUMN_GROUP_AVATAR,
					GROUP_QUERY_COLUMN_THREAD_UNSEEN_COUNT,
					"t." + COLUMN_THREAD_ID, "t." + COLUMN_THREAD_LATEST_MESSAGE_ID,
					"t." + COLUMN_THREAD_LATEST_MESSAGE_UID, "t." + COLUMN_THREAD_LATEST_SUBJECT,
					"t." + COLUMN_THREAD_LATEST_SENDER, "t." + COLUMN_THREAD_LATEST_MESSAGE_PREVIEW,
					"t." + COLUMN_THREAD_LATEST_MESSAGE_TIME, "t." + COLUMN_THREAD_VENDOR_SPECIFIC_THREAD_ID,
					"t." + COLUMN_THREAD_GROUP_ID, "t." + COLUMN_THREAD_LABELS,
					"t." + COLUMN_THREAD_ACCOUNT, "t." + COLUMN_THREAD_LATEST_MESSAGE_ID,
					"t." + COLUMN_THREAD_UNSEEN_COUNT, "t." + COLUMN_THREAD_MESSAGE_COUNT,
					"t." + COLUMN_THREAD_LATEST_MESSAGE_CONTAIN_ATTACHMENT, "t." + COLUMN_THREAD_LATEST_MESSAGE_TYPE,
					GROUP_QUERY_COLUMN_THREAD_IMPORTANT};

	/**
	 * Unqualified group columns in table order, so the COLUMN_GROUP_*_INDEX values read a cursor
	 * built with this array.
	 */
	public static String[] allGroupColumns =
			new String[]{COLUMN_GROUP_ID, COLUMN_GROUP_TYPE,
					COLUMN_GROUP_LATEST_MESSAGE_UID, COLUMN_GROUP_LATEST_SUBJECT,
					COLUMN_GROUP_LATEST_SENDER_NAME, COLUMN_GROUP_LATEST_MESSAGE_PREVIEW,
					COLUMN_GROUP_LATEST_MESSAGE_TIME, COLUMN_GROUP_MATCHER,
					COLUMN_GROUP_MEMBERS, COLUMN_GROUP_ACCOUNT,
					COLUMN_GROUP_LATEST_MESSAGE_ID, COLUMN_GROUP_CONTAIN_NEW,
					COLUMN_GROUP_SHOW_IN_ARCHIVE, COLUMN_GROUP_LABELS, COLUMN_GROUP_AVATAR};

	/**
	 * The 23 message columns other than mail_raw, in table order with flagged last. Because
	 * mail_raw sits between mail_uid and vendor_specific in the table, every cursor position from
	 * 13 on is one lower than the table position.
	 */
	public static String[] allMessageWithoutRawColumns = new String[]{
			COLUMN_MESSAGE_ID,
			COLUMN_MESSAGE_FROM,
			COLUMN_MESSAGE_TO,
			COLUMN_MESSAGE_CC,
			COLUMN_MESSAGE_BCC,
			COLUMN_MESSAGE_SUBJECT,
			COLUMN_MESSAGE_CONTENT,
			COLUMN_MESSAGE_SEEN,
			COLUMN_MESSAGE_TIME,
			COLUMN_MESSAGE_TYPE,
			COLUMN_MESSAGE_LABELS,
			COLUMN_MESSAGE_THREAD_ID,
			COLUMN_MESSAGE_MAIL_UID,
			COLUMN_MESSAGE_VENDOR_SPECIFIC,
			COLUMN_MESSAGE_VENDOR_SPECIFIC_ID,
			COLUMN_MESSAGE_VENDOR_SPECIFIC_THREAD_ID,
			COLUMN_MESSAGE_ACCOUNT,
			COLUMN_MESSAGE_HTML_CONTENT,
			COLUMN_MESSAGE_STATUS,
			COLUMN_MESSAGE_HEADERS,
			COLUMN_MESSAGE_FOLDER,
			COLUMN_MESSAGE_FETCH_STATUS,
			COLUMN_MESSAGE_FLAGGED
	};

	/**
	 * Also leaves out content and html_content, giving 21 columns, so the cursor carries no
	 * message body text.
	 */
	public static String[] allMessageWithoutRawColumnsWithoutContent = new String[]{
			COLUMN_MESSAGE_ID,
			COLUMN_MESSAGE_FROM,
			COLUMN_MESSAGE_TO,
			COLUMN_MESSAGE_CC,
			COLUMN_MESSAGE_BCC,
			COLUMN_MESSAGE_SUBJECT,
			COLUMN_MESSAGE_SEEN,
			COLUMN_MESSAGE_TIME,
			COLUMN_MESSAGE_TYPE,
			COLUMN_MESSAGE_LABELS,
			COLUMN_MESSAGE_THREAD_ID,
			COLUMN_MESSAGE_MAIL_UID,
			COLUMN_MESSAGE_VENDOR_SPECIFIC,
			COLUMN_MESSAGE_VENDOR_SPECIFIC_ID,
			COLUMN_MESSAGE_VENDOR_SPECIFIC_THREAD_ID,
			COLUMN_MESSAGE_ACCOUNT,
			COLUMN_MESSAGE_STATUS,
			COLUMN_MESSAGE_HEADERS,
			COLUMN_MESSAGE_FOLDER,
			COLUMN_MESSAGE_FETCH_STATUS,
			COLUMN_MESSAGE_FLAGGED
	};

	/**
	 * Qualified with table_thread so the array works in a join. important has no qualified
	 * constant and is written inline; it sits at 15, after the 0 to 14 covered by the thread index
	 * constants.
	 */
	public static String[] allThreadColumns = new String[]{
			TABLE_THREAD_COLUMN_THREAD_ID,
			TABLE_THREAD_COLUMN_THREAD_LATEST_MESSAGE_UID,
			TABLE_THREAD_COLUMN_THREAD_LATEST_SUBJECT,
			TABLE_THREAD_COLUMN_THREAD_LATEST_SENDER,
			TABLE_THREAD_COLUMN_THREAD_LATEST_MESSAGE_PREVIEW,
			TABLE_THREAD_COLUMN_THREAD_LATEST_MESSAGE_TIME,
			TABLE_THREAD_COLUMN_THREAD_VENDOR_SPECIFIC_THREAD_ID,
			TABLE_THREAD_COLUMN_THREAD_GROUP_ID,
			TABLE_THREAD_COLUMN_THREAD_LABELS,
			TABLE_THREAD_COLUMN_THREAD_ACCOUNT,
			TABLE_THREAD_COLUMN_THREAD_LATEST_MESSAGE_ID,
			TABLE_THREAD_COLUMN_THREAD_UNSEEN_COUNT,
			TABLE_THREAD_COLUMN_THREAD_MESSAGE_COUNT,
			TABLE_THREAD_COLUMN_THREAD_LATEST_MESSAGE_CONTAIN_ATTACHMENT,
			TABLE_THREAD_COLUMN_THREAD_LATEST_MESSAGE_TYPE,
			TABLE_THREAD + "." + COLUMN_THREAD_IMPORTANT
	};

	/**
	 * Task columns in table order, matching COLUMN_TASK_*_INDEX.
	 */
	public static String[] allTaskColumns = new String[]{
			COLUMN_TASK_ID,
			COLUMN_TASK_ACCOUNT,
			COLUMN_TASK_ACTION,
			COLUMN_TASK_INSERT_TIME,
			COLUMN_TASK_ARGUMENTS,
			COLUMN_TASK_PRIORITY
	};

	/**
	 * Sync record columns in table order, matching COLUMN_SYNC_RECORD_*_INDEX.
	 */
	public static String[] allSyncRecordColumns = new String[]{
			COLUMN_SYNC_RECORD_ID,
			COLUMN_SYNC_RECORD_ACCOUNT,
			COLUMN_SYNC_RECORD_FOLDER,
			COLUMN_SYNC_RECORD_LOAD_OLD_MAIL_LAST_UID,
			COLUMN_SYNC_RECORD_LOAD_OLD_MAIL_LAST_TIME,
			COLUMN_SYNC_RECORD_REQUEST_CODE
	};

	/**
	 * Pending task columns in the same order as the task columns, so the task index constants fit
	 * here too.
	 */
	public static String[] allPendingTaskColumns = new String[]{
			COLUMN_PENDING_TASK_ID,
			COLUMN_PENDING_TASK_ACCOUNT,
			COLUMN_PENDING_TASK_ACTION,
			COLUMN_PENDING_TASK_INSERT_TIME,
			COLUMN_PENDING_TASK_ARGUMENTS,
			COLUMN_PENDING_TASK_PRIORITY
	};

	/**
	 * Mapping columns in the order of generateCreateTableTempMessageMappingSQL.
	 */
	public static String[] allTempMsgMappingColumns = new String[] {
			COLUMN_TEMPMSG_ID,
			COLUMN_TEMPMSG_ACCOUNT,
			COLUMN_TEMPMSG_MESSAGE_ID,
			COLUMN_TEMPMSG_MAIL_UID,
			COLUMN_TEMPMSG_FOLDER
	};

	/**
	 * Private, so the only instance comes from getInstance; the null factory gives default
	 * cursors.
	 */
	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	/**
	 * ATTACHMENT_ID has the same text as COLUMN_ID, which the attachment create statement uses
	 * instead.
	 */
	public interface AttachmentColumns {
		String ATTACHMENT_ID = "_id";
		String ATTACHMENT_MESSAGE_ID = "message_id";
		String ATTACHMENT_PART_ID = "attachment_part_id";
		String ATTACHMENT_FILE_NAME = "file_name";
		String ATTACHMENT_FILE_PATH = "file_path";
		String ATTACHMENT_MIME_TYPE = "mime_type";
		String ATTACHMENT_SIZE = "size";
		String ATTACHMENT_DOC_TYPE = "doc_type";
		String ATTACHMENT_ACCOUNT = "account";
		String ATTACHMENT_FOLDER = "folder";
		String ATTACHMENT_MAIL_UID = "mail_uid";
		String ATTACHMENT_ENCODING = "encoding";
		String ATTACHMENT_IS_INLINE = "is_inline";
	}

	@SuppressWarnings("unused")
	public interface AttachmentIndex {
		int ATTACHMENT_ID = 0;
		int ATTACHMENT_MESSAGE_ID = 1;
		int ATTACHMENT_PART_ID = 2;
		int ATTACHMENT_FILE_NAME = 3;
		int ATTACHMENT_FILE_PATH = 4;
		int ATTACHMENT_MIME_TYPE = 5;
		int ATTACHMENT_SIZE = 6;
		int ATTACHMENT_DOC_TYPE = 7;
		int ATTACHMENT_ACCOUNT = 9;
		int ATTACHMENT_FOLDER = 10;
		int ATTACHMENT_MAIL_UID = 11;
		int ATTACHMENT_ENCODING = 12;
		int ATTACHMENT_IS_INLINE = 8;
	}
}

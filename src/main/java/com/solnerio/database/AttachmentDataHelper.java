/*
 * Moves attachments to a folder by setting the folder column on every table_attachment row whose
 * message_id matches, through DatabaseHelper.updateWhere.
 */
package com.solnerio.database;

import android.content.ContentValues;

public class AttachmentDataHelper {

    public static void updateFolderByMessageId(DatabaseHelper helper, long messageId, String folder){
        String whereClause = "message_id = ? ";
        String[] whereArgs = {Long.toString(messageId)};

        ContentValues values = new ContentValues();
        values.put("folder", folder);
        helper.updateWhere("table_attachment", whereClause, whereArgs, values);

    }
}

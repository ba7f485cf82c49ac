/*
 * Builds an attachment record from one joined cursor row. Message data is read from columns
 * prefixed table_message and attachment data from columns prefixed table_attachment. A local
 * download path is then derived from the account, folder, UID and file name.
 */
package com.solnerio.model;

import android.database.Cursor;

import com.solnerio.util.SolnerioUtil;

import java.util.Date;

public class MediaAttachmentInfo extends AttachmentInfo {

	public static MediaAttachmentInfo getInfo(Cursor c) {
		return new MediaAttachmentInfo(c);
	}

	public String path;

	public long messageId;
	public Member from;
	public Date time;
	public String subject;
	public String preview;

	private MediaAttachmentInfo(Cursor c) {
		folder = c.getString(c.getColumnIndex("table_message.folder"));
		uid = c.getLong(c.getColumnIndex("table_message.mail_uid"));
		account = c.getString(c.getColumnIndex("table_message.account"));
		Member[] froms = Member
				.deserializeToMemberArray(c.getString(c.getColumnIndex("table_message.send_from")));
		// The sender is kept only when the stored sender string decodes to exactly one member;
		// otherwise from stays null.
		if (froms != null && froms.length == 1) {
			from = froms[0];
		}
		time = new Date(c.getLong(c.getColumnIndex("table_message.time")));
		subject = c.getString(c.getColumnIndex("table_message.subject"));
		preview = c.getString(c.getColumnIndex("table_message.content"));

		partId = c.getString(c
				.getColumnIndex("table_attachment.attachment_part_id"));
		mimeType = c.getString(c.getColumnIndex("table_attachment.mime_type"));
		// is_inline is stored as an integer, and any positive value means inline.
		isInline = c.getInt(c.getColumnIndex("table_attachment.is_inline")) > 0 ? true : false;
		encoding = c.getString(c.getColumnIndex("table_attachment.encoding"));
		messageId = c.getLong(c.getColumnIndex("table_attachment.message_id"));
		filename = c
				.getString(c.getColumnIndex("table_attachment.file_name"));
		size = c.getLong(c
				.getColumnIndex("table_attachment.size"));

		// This runs last because it needs account, folder, uid and filename, which are all set
		// above.
		path = SolnerioUtil.getDownloadFilePath(account, folder, uid, filename);

	}
}

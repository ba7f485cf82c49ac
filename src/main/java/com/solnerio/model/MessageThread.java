/*
 * Holds the summary of one message thread for display: account, ids, the latest message's sender,
 * subject, preview, time, type and attachment flag, plus counts, labels, a group id and an
 * importance flag. All fields are set once by the constructor; only the preview can be replaced
 * later, through setPreview. The account also selects the thread's indicator color.
 */
package com.solnerio.model;

import android.text.TextUtils;

import com.solnerio.util.AccountIndicatorUtil;

import java.util.Date;

public class MessageThread {

	private String account;
	private long id;
	private long latest_message_id;
	private long latest_message_uid;
	private Member latestSender;
	private String latestMessageSubject;

	private String latestMessagePreview;
	private Date latestMessageTime;
	private String matcher;

	private int latestMessageType;
	private int message_count;
	private int unseen_count;
	private boolean is_latest_message_contain_attachment;
	private boolean is_important;

	private String[] labels;

	private long group_id;

	/**
	 * Parameter order differs from field order: matcher and group_id follow latestMessageType, and
	 * unseen_count comes before message_count, so callers must pass arguments in exactly this
	 * order.
	 */
	public MessageThread(String account, long id, long latest_message_id,
			long latest_message_uid, Member latestSender,
			String latestMessageSubject, String latestMessagePreview,
			Date latestMessageTime, int latestMessageType, String matcher, long group_id,
			String[] labels, int unseen_count,
			int message_count, boolean is_latest_message_contain_attachment, boolean is_important) {
		this.account = account;
		this.id = id;
		this.latest_message_id = latest_message_id;
		this.latest_message_uid = latest_message_uid;
		this.latestSender = latestSender;
		this.latestMessageSubject = latestMessageSubject;
		this.latestMessagePreview = latestMessagePreview;
		this.latestMessageTime = latestMessageTime;
		this.latestMessageType = latestMessageType;
		this.matcher = matcher;
		this.group_id = group_id;
		this.labels = labels;
		this.unseen_count = unseen_count;
		this.message_count = message_count;
		this.is_latest_message_contain_attachment = is_latest_message_contain_attachment;
		this.is_important = is_important;
	}

	public String[] getLabels() {
		return labels;
	}

	public String getMatcher() {
		return matcher;
	}

	public long getId() {
		return id;
	}

	public long getGroupId() {
		return group_id;
	}

	public long getLatestMessageId() {
		return latest_message_id;
	}

	public long getLatestMessageUid() {
		return latest_message_uid;
	}

	/**
	 * Falls back to a name guessed from the address when the sender has no name, and needs
	 * latestSender to be non-null.
	 */
	public String getLatestSenderName() {
		return latestSender.getName();
	}

	public Member getLatestSender() {
		return latestSender;
	}

	public String getSubject() {
		return latestMessageSubject;
	}

	public String getPreview() {
		return latestMessagePreview;
	}

	public Date getTime() {
		return latestMessageTime;
	}

	public int getMessageType() {
		return latestMessageType;
	}

	public int getMessageCount() {
		return message_count;
	}

	public int getUnseenCount() {
		return unseen_count;
	}

	public boolean isLatestMessageContainAttachment() {
		return is_latest_message_contain_attachment;
	}

	public void setPreview(String preview) {
		latestMessagePreview = preview;
	}

	public String getAccount() {
		return account;
	}

	/**
	 * Returns -1 for a null or empty account instead of asking AccountIndicatorUtil for a color.
	 */
	public int getAccountIndicatorColor() {
		return TextUtils.isEmpty(account) ? -1 : AccountIndicatorUtil
				.getColor(account);
	}

	public boolean isImportant() {
		return is_important;
	}

}

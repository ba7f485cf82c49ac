/*
 * Specializes Group and always passes false for the constructor argument that follows
 * unread_count. getLatestSocialPromotionGroupId returns the inherited latestMessageUID field
 * rather than a separate id.
 */
package com.solnerio.model;

import android.graphics.Bitmap;

import java.util.Date;

public class SocialPromotionShortcutGroup extends Group {

	public SocialPromotionShortcutGroup(String account, long id,
			int messageType, long latestMessageId, long latestMessageUID,
			String latestMessageSubject, String latestMessagePreview, String matcher,
			Date latestMessageDate, Member[] members, int unread_count,
			String[] labels, int message_count, Bitmap senderPhoto) {
		
		
		// Every other argument goes to Group unchanged and in the same order.
		super(account, id, messageType, latestMessageId, latestMessageUID,
				latestMessageSubject, latestMessagePreview, matcher, 
				latestMessageDate, members, unread_count,
				false, labels, message_count, senderPhoto);
	}

	public long getLatestSocialPromotionGroupId() {
		return latestMessageUID;
	}

}

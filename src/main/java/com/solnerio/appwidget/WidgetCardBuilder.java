/*
 * Turns one card group into a RemoteViews row of the widget list. buildView first works out two
 * flags, social/promotion and self note, and then fillCard themes the card and picks the avatar,
 * header and unread badges. For an ordinary group, fillCard passes the first thread to
 * fillThreadDetails. Both paths attach a fill-in intent whose extras come from buildExtras, which
 * subclasses may extend. The theme is read from ThemeManager on each build, so every view reflects
 * the current theme.
 */
package com.solnerio.appwidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.solnerio.constant.MailFolderConst;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.TextUtil;
import com.wemail.R;

/**
 * Use this class to build card layout
 */
public abstract class WidgetCardBuilder{
	private Context context;
	protected GroupCardState state;
	protected int widgetId;
	public WidgetCardBuilder(Context context, int widgetId, GroupCardState state) {
		this.context = context;
		this.widgetId = widgetId;
		this.state = state;
	}

	/**
	 * A self note is a group with exactly one member whose email equals the group's account:
	 * account a@x with members [a@x] is a self note, while [b@x] or two members is not.
	 */
	protected boolean isSelfNote(CardGroupInfo group) {
		boolean isSelfNote = false;
		{
			Member[] members = group.getMembers();
			if(members != null && members.length == 1)
				isSelfNote = members[0].getEmail().equals(group.getAccount());
		}
		return isSelfNote;
	}

	protected boolean isSocialPromotion(CardGroupInfo group) {
		// Group type 4 is the only type routed to the social/promotion avatar, header, layout and
		// click extras.
		return group.getGroupType() == 4;
	}

	/**
	 * fillAccount runs after fillCard on the same RemoteViews, so a subclass can add to or
	 * override what fillCard set.
	 */
	public RemoteViews buildView(CardGroupInfo group) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_item);
		boolean isSelfNote = isSelfNote(group);
		fillCard(remoteViews, group, isSocialPromotion(group), isSelfNote);
		//fill account
		fillAccount(remoteViews, group.getAccount());
		return remoteViews;
	}

	private void fillCard(RemoteViews view, CardGroupInfo group, boolean isSocialPromotion, boolean isSelfNote) {
		Theme theme = ThemeManager.getCurrentTheme(context);
		view.setInt(R.id.card_layout, "setBackgroundResource", theme.getCardTopKitkatSelector());
		view.setInt(R.id.separator, "setBackgroundResource", theme.getCardBottomKitkatSelector());
		// This header color is only a default, because the unread block below sets header1's color
		// again in every branch.
		view.setTextColor(R.id.header1, theme.getHeaderTextColor());
		view.setTextColor(R.id.button_more_time, theme.getHeaderTextColor());
		view.setInt(R.id.card_divider, "setBackgroundColor", theme.getLightGray4ColorAlias());
		view.setImageViewResource(R.id.unseen_count, theme.getUnreadIndicatorDrawable());

		// setup avatar
		if (isSocialPromotion) {
			// Avatar precedence is the social/promotion icon, then the self-note icon, then the
			// group's bitmap, and the anonymous icon when the bitmap is null.
			view.setImageViewResource(R.id.avatar, R.drawable.icon_tag_big);
		} else if (isSelfNote) {
			view.setImageViewResource(R.id.avatar, R.drawable.icon_self_note);
		} else if (group.getAvatar() != null) {
			view.setImageViewBitmap(R.id.avatar, group.getAvatar());
		} else {
			view.setImageViewResource(R.id.avatar, R.drawable.anonymous);
		}

		// setup header1
		if (isSocialPromotion) {
			// The header follows the same precedence, and other groups get their text from
			// getSenderHeader.
			view.setTextViewText(R.id.header1, context.getString(R.string.social_promotion));
		} else if (isSelfNote) {
			view.setTextViewText(R.id.header1, context.getString(R.string.self_note));
		} else {
			view.setTextViewText(R.id.header1, getSenderHeader(group));
		}

		// setup unread count
		if(group.getUnseenCount() > 0) {
			// The unread count shows whenever the group has unseen messages, but the unseen
			// indicator and highlighted header need getContain_new above 0 as well: count 3 with
			// getContain_new 0 shows "3" and leaves the indicator invisible.
			view.setTextViewText(R.id.unread_count, String.valueOf(group.getUnseenCount()));
			view.setTextColor(R.id.unread_count, context.getResources().getColor(R.color.light_gray));
			view.setViewVisibility(R.id.unread_count, View.VISIBLE);

			if(group.getContain_new() > 0) {
				//set theme
				view.setTextColor(R.id.header1, theme.getUnseenIndicatorColor());
				view.setViewVisibility(R.id.unseen_count, View.VISIBLE);
			} else {
				view.setTextColor(R.id.header1, theme.getHeaderTextColor());
				view.setViewVisibility(R.id.unseen_count, View.INVISIBLE);
			}
		} else {
			// With nothing unseen, both badges are GONE rather than INVISIBLE, so they take no
			// space.
			view.setViewVisibility(R.id.unread_count, View.GONE);
			//set theme
			view.setTextColor(R.id.header1, theme.getHeaderTextColor());
			view.setViewVisibility(R.id.unseen_count, View.GONE);
		}

		// setup threads
		if (isSocialPromotion) {
			// Social/promotion cards show only the latest message time in place of thread content.
			view.setTextViewText(R.id.button_more_time, TextUtil.parseDateText(group.getLatestMessageTime()));
			view.setViewVisibility(R.id.button_more_time, View.VISIBLE);
			view.setViewVisibility(R.id.card_content, View.GONE);
			view.setViewVisibility(R.id.card_divider, View.GONE);

			Bundle extras = buildExtras(widgetId, group);
			Intent intent = new Intent();
			intent.putExtras(extras);
			view.setOnClickFillInIntent(R.id.card_layout, intent);
		} else {
			view.setViewVisibility(R.id.button_more_time, View.GONE);
			view.setViewVisibility(R.id.card_content, View.VISIBLE);
			view.setViewVisibility(R.id.card_divider, View.VISIBLE);
			// Only the first thread of the group is shown; a null or empty list hides the card
			// content.
			MessageThread thread = null;
			if (group.getThreads() != null && !group.getThreads().isEmpty()) {
				thread = group.getThreads().get(0);
			}
			if (thread != null)
				fillThreadDetails(view, group, thread, isSelfNote);
			else
				view.setViewVisibility(R.id.card_content, View.GONE);
		}
	}

	/**
	 * Unseen threads get a bold subject and preview, judged by the thread's own unseen count
	 * rather than the group's.
	 */
	private void fillThreadDetails(RemoteViews view, CardGroupInfo group, MessageThread thread, boolean isSelfNote) {
		//set theme
		Theme theme = ThemeManager.getCurrentTheme(context);
		view.setTextColor(R.id.subject, theme.getHeaderTextColor());
		view.setTextColor(R.id.preview, theme.getDividerColor());
		view.setTextColor(R.id.time, theme.getHeaderTextColor());

		int unseenCount = thread.getUnseenCount();
		// set subject
		String subject = thread.getSubject();
		if(TextUtils.isEmpty(subject))
			subject = context.getString(R.string.no_subject);

		if(unseenCount > 0) {
			SpannableString boldSubject = new SpannableString(subject);
			boldSubject.setSpan(new StyleSpan(Typeface.BOLD), 0, subject.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			view.setTextViewText(R.id.subject, boldSubject);
		} else {
			view.setTextViewText(R.id.subject, subject);
		}

		String preview = thread.getPreview();
		//set preview
		if(TextUtils.isEmpty(preview))
			preview = "";
		else if(thread.getMessageType() == 3) {
			// A non-empty preview of message type 3 is replaced with the voice-message text, and
			// an empty preview stays empty whatever the type.
			preview = context.getString(R.string.voice_message_default_content_for_wemail_user);
		}

		// This runs after the type check, so the replacement text is also flattened, cut to 80
		// characters and possibly prefixed with the sender.
		preview = buildPreview(group, thread.getLatestSender(), preview);

		if(unseenCount > 0) {
			SpannableString boldPreview = new SpannableString(preview);
			boldPreview.setSpan(new StyleSpan(Typeface.BOLD), 0, preview.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
			view.setTextViewText(R.id.preview, boldPreview);
		} else {
			view.setTextViewText(R.id.preview, preview);
		}

		// set time
		view.setTextViewText(R.id.time, TextUtil.parseDateText(thread.getTime()));
		// setup reply indicator
		Member latestSender = thread.getLatestSender();
		// The reply indicator shows when the account itself sent the latest message, except on
		// self notes, where every message comes from the account. latestSender must be non-null
		// here.
		if(group.getAccount().equals(latestSender.getEmail()) && !isSelfNote) {
			view.setViewVisibility(R.id.reply_indicator, View.VISIBLE);
		} else {
			view.setViewVisibility(R.id.reply_indicator, View.GONE);
		}
		//setup attachment indicator
		if(thread.isLatestMessageContainAttachment()) {
			view.setViewVisibility(R.id.attachment_indicator, View.VISIBLE);
		} else {
			view.setViewVisibility(R.id.attachment_indicator, View.INVISIBLE);
		}
		//set onclick intent
		Bundle extras = buildExtras(widgetId, group);
		Intent intent = new Intent();
		if (extras != null) {
			intent.putExtras(extras);
		}
		// This fill-in intent is combined with the collection's pending-intent template when the
		// row is tapped.
		view.setOnClickFillInIntent(R.id.card_layout, intent);
	}

	/**
	 * This method will be implemented by subclasses
	 */
	protected void fillAccount(RemoteViews view, String accountEmail) {
		//for sub class to implement
	}

	/**
	 * Social/promotion cards carry the account, the social/promotion folder and a shortcut flag.
	 * Other cards carry the first thread's id, the account, the state's folder and the self-note
	 * flag. With a null thread list, the bundle is returned empty.
	 */
	protected Bundle buildExtras(int widgetId, CardGroupInfo group) {
		Bundle extras = new Bundle();
		//goto social and promotions
		if(isSocialPromotion(group)) {
			extras.putString("com.solnerio.appwidget.EXTRA_ACC_EMAIL", group.getAccount());
			extras.putString("com.solnerio.appwidget.EXTRA_FOLDER", MailFolderConst.WEMAIL_SOCIAL_PROMOTION);
			extras.putBoolean("com.solnerio.appwidget.EXTRA_IS_SP_SHORTCUT", true);
		}
		else {
			MessageThread thread = null;
			if (group.getThreads() != null) {
				thread = group.getThreads().get(0);
			}
			if(thread != null) {
				extras.putLong("com.solnerio.appwidget.EXTRA_THREAD_ID", thread.getId());
				extras.putString("com.solnerio.appwidget.EXTRA_ACC_EMAIL", group.getAccount());
				extras.putString("com.solnerio.appwidget.EXTRA_FOLDER", state.getLocalFolder());
				extras.putBoolean("com.solnerio.appwidget.EXTRA_IS_SELF_NOTE", isSelfNote(group));
			}
		}
		return extras;
	}

	/**
	 * Get sender display name
	 */
	private String getSenderHeader(CardGroupInfo group) {
		// One member yields that member's name. Several yield getMembersNameWithoutMe with a limit
		// argument of 2, leaving out a Member built from the account's display name (empty if the
		// account is unknown) and the account email. A null array yields the fixed Social /
		// Promotions label.
		Member[] members = group.getMembers();
		if (members != null) {
			if (members.length == 1) {
				return members[0].getName();
			} else {
				Account account = AccountHelper.getAccount(context, group.getAccount());
				Member me = new Member(account != null ? account.getDisplayName() : "", group.getAccount());
				return group.getMembersNameWithoutMe(context, me, 2);
			}
		}
		return "Social / Promotions";
	}

	/**
	 * build preview
	 */
	private String buildPreview(CardGroupInfo group, Member sender, String preview) {
		if(preview == null) {
			preview = "";
		}
		// Newlines become spaces, then text of 80 or more characters is cut to its first 80: a
		// 120-character preview keeps characters 0 to 79.
		preview = preview.replace("\n", " ");
		if(preview.length() >= 80)
			preview = preview.substring(0, 80);

		//show sender name at preview block for group
		if(group != null && sender != null && !sender.getEmail().equals(group.getAccount())
				&& group.getGroupType() == 1) {
			// For group type 1, a latest message from anyone but the account gets the sender's
			// name in front: name X and preview hi give "X: hi". The prefix is added after
			// truncation, so the result can exceed 80 characters.
			preview = sender.getName()+": "+preview;
		}
		return preview;
	}
}

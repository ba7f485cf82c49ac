/*
 * Binds one message-thread row inside a group card: it caches the row's child views in a holder
 * stored as the view's tag, fills subject, preview and time from a MessageThread, styles them from
 * the current Theme and wires click and long-click to the listeners passed in. The member, theme
 * and account-indicator flag live in fields that updateConfig can swap, so every later bind uses
 * the new values. updateThreadViewBg repeats only the background and indicator part and needs a
 * view that bindThreadView has already tagged. Preview text goes through setPreviewText, which
 * flattens, caps and optionally prefixes the snippet.
 */
package com.solnerio.card;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerio.theme.Theme;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.util.TextUtil;
import com.solnerio.widget.BottomRightRoundedView;
import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;

public class GroupCardThreadRowViewRenderer {

	Context mContext;

	Member me;

	Theme mTheme;

	boolean mIdentifyAccount;

	public GroupCardThreadRowViewRenderer(Context context, Member member, Theme theme, boolean isIdentifyAccount) {
		mContext = context;
		me = member;
		mTheme = theme;
		mIdentifyAccount = isIdentifyAccount;
	}

	/**
	 * Replaces the member only when the emails differ and the theme only when the theme ids
	 * differ, so a new Theme object with the same id leaves the old instance in place. Both
	 * arguments and both current fields are dereferenced, so none may be null; TextUtils.equals
	 * treats two null emails as equal.
	 */
	public void updateConfig(Member member, Theme theme, boolean identifyAccount) {
		if (!TextUtils.equals(member.getEmail(), me.getEmail()))
			me = member;
		if (theme.getThemeId() != mTheme.getThemeId())
			mTheme = theme;
		if (mIdentifyAccount != identifyAccount)
			mIdentifyAccount = identifyAccount;
	}

	/**
	 * Looks the child views up once and stores them as the view's tag, so rebinding a recycled row
	 * skips the findViewById calls.
	 */
	private void newThreadView(View expandView) {
		ExpandThreadViewHolder holder = new ExpandThreadViewHolder();

		holder.unseenCount = (ImageView) expandView.findViewById(R.id.unseen_count);
		holder.ivReply = (ImageView) expandView.findViewById(R.id.reply_indicator);
		holder.ivAttachment = (ImageView) expandView.findViewById(R.id.attachment_indicator);
		holder.ivStar = (ImageView) expandView.findViewById(R.id.star_indicator);
		holder.tvPreview = (TextView) expandView.findViewById(R.id.preview);
		holder.tvSubject = (TextView) expandView.findViewById(R.id.subject);
		holder.tvTime = (TextView) expandView.findViewById(R.id.time);

		holder.accountIndicator = expandView.findViewById(R.id.thread_account_indicator);
		holder.accountIndicatorBottom = (BottomRightRoundedView) expandView
				.findViewById(R.id.thread_account_indicator_bottom);

		expandView.setTag(holder);
	}

	public void bindThreadView(View expandView, MessageThread thread, final Card card, boolean isBottom,
			final ThreadCard.OnThreadClickListener onThreadClickListener,
			final ThreadCard.OnGroupLongClickListener onGroupLongClickListener) {

		// A recycled row already carries its holder; only a row bound for the first time has a
		// null tag and gets one created here.
		ExpandThreadViewHolder holder = (ExpandThreadViewHolder) expandView.getTag();
		if (holder == null) {
			newThreadView(expandView);
			holder = (ExpandThreadViewHolder) expandView.getTag();
		}

		// The last row of a card takes the shadow drawable so the card's bottom edge is drawn;
		// other rows use the plain body selector.
		expandView.setBackgroundResource(isBottom ? mTheme.getCardShadowDrawable() : mTheme.getCardBodySelector());

		String snippet = thread.getPreview();
		String subject = thread.getSubject();

		snippet = TextUtils.isEmpty(snippet) ? "" : snippet;
		// An empty or null subject shows the no_subject string, while an empty preview becomes an
		// empty string rather than a placeholder.
		subject = TextUtils.isEmpty(subject) ? mContext.getString(R.string.no_subject) : subject;
		holder.tvSubject.setText(subject);

		// Only a GroupCard supplies group info; for other cards it stays null, which turns off the
		// sender-name prefix in setPreviewText.
		CardGroupInfo groupInfo = null;
		if (card instanceof GroupCard)
			groupInfo = ((GroupCard) card).getGroupInfo();
		setPreviewText(thread, groupInfo, thread.getLatestSender(), snippet, holder.tvPreview, expandView);
		holder.tvTime.setText(TextUtil.parseDateText(thread.getTime()));
		holder.tvPreview.setTextColor(mTheme.getHeaderTextColor());
		holder.tvSubject.setTextColor(mTheme.getHeaderTextColor());
		holder.tvTime.setTextColor(mTheme.getHeaderTextColor());

		expandView.findViewById(R.id.card_divider).setBackgroundColor(mTheme.getLightGray4ColorAlias());

		final MessageThread threadFinal = thread;
		final Card cardFinal = card;

		Member latestSender = thread.getLatestSender();

		// The reply arrow marks threads whose latest message came from the current member, except
		// in self-note cards. me must be non-null here.
		holder.ivReply.setVisibility(me.equals(latestSender) && !(card instanceof SelfNoteGroupCard) ? View.VISIBLE
				: View.GONE);
		holder.ivAttachment.setVisibility(thread.isLatestMessageContainAttachment() ? View.VISIBLE : View.GONE);
		holder.ivStar.setVisibility(View.GONE);

		// Both branches set the typeface, since a recycled row may still carry the bold style from
		// a thread that had unseen messages.
		if (thread.getUnseenCount() > 0) {
			TextUtil.setRobotoBold(holder.tvSubject);
			TextUtil.setRobotoBold(holder.tvPreview);
			TextUtil.setRobotoBold(holder.tvTime);
		} else {
			TextUtil.setRobotoLight(holder.tvSubject);
			TextUtil.setRobotoLight(holder.tvPreview);
			TextUtil.setRobotoLight(holder.tvTime);
		}

		if (mIdentifyAccount) {
			int accountIndicatorColor = thread.getAccountIndicatorColor();
			holder.accountIndicator.setVisibility(View.VISIBLE);
			// On the bottom row the plain strip is made transparent (colour 0) and the rounded
			// bottom piece carries the colour, so the indicator follows the card's rounded corner;
			// other rows colour the strip and hide that piece.
			if (isBottom) {
				holder.accountIndicator.setBackgroundColor(0);
				holder.accountIndicatorBottom.setViewColor(accountIndicatorColor);
				holder.accountIndicatorBottom.setVisibility(View.VISIBLE);
			} else {
				holder.accountIndicator.setBackgroundColor(accountIndicatorColor);
				holder.accountIndicatorBottom.setVisibility(View.GONE);
			}
		} else {
			holder.accountIndicator.setVisibility(View.GONE);
		}

		// Listeners are replaced on every bind so a recycled row reports the current thread's id
		// and latest message id; with a null listener a tap does nothing.
		expandView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onThreadClickListener != null)
					onThreadClickListener.onClick(threadFinal.getId(), threadFinal.getLatestMessageId());
			}
		});

		expandView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returns true only when a listener took the event, so with no listener the long
				// press stays unhandled.
				boolean isHandled = false;
				if (onGroupLongClickListener != null) {
					onGroupLongClickListener.onClick(cardFinal);
					isHandled = true;
				}

				return isHandled;
			}
		});

		// Forced visible because a recycled row may have been hidden earlier.
		expandView.setVisibility(View.VISIBLE);
	}

	/**
	 * Updates the row background and the account indicator, depending on
	 * whether the row is the bottom one of its card.
	 */
	public void updateThreadViewBg(final View view, boolean isBottom, int accountColor) {
		view.setBackgroundResource(isBottom ? mTheme.getCardShadowDrawable() : mTheme.getCardBodySelector());
		// Relies on the holder that bindThreadView stored; on a row never bound the tag is null
		// and the field accesses below fail.
		ExpandThreadViewHolder holder = (ExpandThreadViewHolder) view.getTag();
		if (mIdentifyAccount) {
			holder.accountIndicator.setVisibility(View.VISIBLE);
			if (isBottom) {
				holder.accountIndicator.setBackgroundColor(0);
				holder.accountIndicatorBottom.setViewColor(accountColor);
				holder.accountIndicatorBottom.setVisibility(View.VISIBLE);
			} else {
				holder.accountIndicator.setBackgroundColor(accountColor);
				holder.accountIndicatorBottom.setVisibility(View.GONE);
			}
		} else {
			holder.accountIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Child views of one thread row, kept in the row's tag so each lookup happens only once per
	 * view.
	 */
	static class ExpandThreadViewHolder {
		ImageView unseenCount;
		ImageView ivReply;
		ImageView ivAttachment;
		ImageView ivStar;
		TextView tvPreview;
		TextView tvSubject;
		TextView tvTime;
		View view;
		View accountIndicator;
		BottomRightRoundedView accountIndicatorBottom;
	}

	private void setPreviewText(MessageThread thread, CardGroupInfo groupInfo, Member member, String snippet,
			TextView tvSnippet, View view) {
		int width = view.getWidth();

		// The voice-message text replaces only a non-empty snippet; an empty snippet for a voice
		// message stays empty.
		if (TextUtils.isEmpty(snippet)) {
			snippet = "";
		} else {
			// message type 3 is a voice message
			if (thread.getMessageType() == 3) {
				snippet = mContext.getString(R.string.voice_message_default_content_for_wemail_user);
			}
		}

		TextPaint p = tvSnippet.getPaint();

		// Newlines are flattened before the cap, so the 80 counts flattened characters: a
		// 100-character snippet keeps its first 80.
		snippet = snippet.replace("\n", " ");

		if (snippet.length() >= 80)
			snippet = snippet.substring(0, 80);

		// group type 1: prefix the preview with the sender's name
		if (me != null && groupInfo != null && member != null && !member.equals(me)
				&& groupInfo.getGroupType() == 1) {

			// The prefix is added after the cap, so with a sender named Ann an 80-character
			// snippet becomes 85 characters.
			snippet = member.getName() + ": " + snippet;

		}

		// Trimming removes edge spaces, including those left where a leading or trailing newline
		// was replaced.
		snippet = snippet.trim();

		tvSnippet.setText(snippet);
	}
}

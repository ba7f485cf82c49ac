/*
 * Group card for the social and promotion shortcut group: it puts SPShortCutHeader in place of the
 * usual header and hides the card's own body, so only the header is shown. The header runs
 * GroupHeader's binding and then changes the background, avatar and title, shows the latest
 * message time and hides the expand arrow and unread count. The listener kept here is read by
 * GroupHeader's tap handler for group type 4.
 */
package com.solnerio.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solnerio.theme.Theme;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.util.ArrayList;

public class SPShortCutGroupCard extends GroupCard {

	static class SPShortCutHeader extends GroupHeader {

		public SPShortCutHeader(Context context, CardGroupInfo info, Member me, Theme theme) {
			// Passes false so this header never shows an account indicator.
			super(context, info, me, theme, false);
		}

		@Override
		public void setupInnerViewElements(ViewGroup parent, View view) {
			// The base binding runs first, so the changes below overwrite what it set; in the
			// other order they would be undone.
			super.setupInnerViewElements(parent, view);

			view.setBackgroundResource(mTheme.getCardBackgroundSelector());

			ivExpand.setVisibility(View.GONE);
			ivAvatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_tag_big));
			tvGroupSubject.setText(R.string.social_promotion);

			tvHeaderTime.setTextColor(getTheme().getHeaderTextColor());
			tvHeaderTime.setVisibility(View.VISIBLE);
			tvHeaderTime.setText(TextUtil.parseDateText(getGroupInfo().getLatestMessageTime()));

			tvUnreadCount.setVisibility(View.GONE);

			TextUtil.setRobotoLight(tvHeaderTime);
		}

	}

	private OnSPShortCutClickListener mOnSPShortCutClickListener;

	public SPShortCutGroupCard(Context context, ArrayList<MessageThread> messages, CardGroupInfo info,
			GroupCardThreadRowViewRenderer groupInfoR, Member member, Theme currentTheme) {
		super(context, messages, info, groupInfoR, member, false, currentTheme);
	}

	public void setOnSPShortCutClickListener(OnSPShortCutClickListener listener) {
		mOnSPShortCutClickListener = listener;
	}

	public OnSPShortCutClickListener getOnSPShortCutClickListener() {
		return mOnSPShortCutClickListener;
	}

	@Override
	protected void initHeader() {
		// Builds the shortcut header from groupInfo, me and mTheme, all fields taken over from
		// GroupCard.
		mCardHeader = new SPShortCutHeader(mContext, groupInfo, me, mTheme);
		addCardHeader(mCardHeader);
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		// The body is hidden so the card shows only its header.
		if (view != null)
			view.setVisibility(View.GONE);
	}

	public interface OnSPShortCutClickListener {
		void onClick();
	}

}

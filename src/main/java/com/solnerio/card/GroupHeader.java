/*
 * Header of a group card built on the cardslib CardHeader: setupInnerViewElements fills the
 * inflated layout with the avatar, a title made from the members, the unread count and colours
 * that depend on unseen and new state, sets the arrow's orientation and the subject margin, and
 * shows the account indicator. It also picks the tap behaviour: group type 4 calls the shortcut
 * listener and then the header listener, groups with more than one thread expand on tap, and a
 * group with exactly one thread opens that thread. The public view fields are filled only there,
 * so setSubjectText, setAvatarDrawable and startArrowAnimation need it to have run, and the parent
 * card has to be a GroupCard.
 */
package com.solnerio.card;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnerio.theme.Theme;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.util.AccountIndicatorUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.widget.TopRightRoundedView;
import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

public class GroupHeader extends CardHeader {

	/**
	 * Called without a null check from the tap handlers, so it has to be set before the header can
	 * be tapped.
	 */
	private OnHeaderClickListener mOnHeaderClickListener;

	public View indicatorUnseen;
	public TextView tvUnreadCount;

	public TextView tvNewlyLoadedCount;
	public TextView tvGroupSubject;
	public TextView tvHeaderTime;
	private CardGroupInfo info;

	protected Theme mTheme;
	private Member me;

	private TopRightRoundedView accountIndicator;
	private boolean mShowAccountIndicator;

	public ImageView ivAvatar;
	public ImageView ivExpand;

	/**
	 * The overload with a thread serves a one-thread group; the one without serves expand and
	 * shortcut taps.
	 */
	public interface OnHeaderClickListener {
		void onClick(Card card, MessageThread thread);

		void onClick(Card card);
	}

	public View getHeaderInnerView() {
		return mInnerView;
	}

	public GroupHeader(Context context, CardGroupInfo info, Member member, Theme theme,
			boolean isShowAccountIndicator) {
		super(context, R.layout.new_card_group_header);
		this.info = info;
		me = member;
		mTheme = theme;
		mShowAccountIndicator = isShowAccountIndicator;
	}

	public void setSubjectText(String subject) {
		tvGroupSubject.setText(subject);
	}

	public void setAvatarDrawable(Drawable drawable) {
		ivAvatar.setImageDrawable(drawable);
	}

	public CardGroupInfo getGroupInfo() {
		return info;
	}

	public Theme getTheme() {
		return mTheme;
	}

	/**
	 * The cast requires the parent card to be a GroupCard or a subclass of it.
	 */
	@Override
	public GroupCard getParentCard() {
		return (GroupCard) super.getParentCard();
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		if (view == null)
			return;

		view.setBackgroundResource(mTheme.getCardTopSelector());

		ivAvatar = (ImageView) view.findViewById(R.id.avatar);

		// Without a bitmap in the group info, the avatar keeps whatever image the layout gives it.
		if (info.getAvatar() != null)
			ivAvatar.setImageBitmap(info.getAvatar());

		ivExpand = (ImageView) view.findViewById(R.id.card_header_button_expand);

		indicatorUnseen = view.findViewById(R.id.unseen_count);
		indicatorUnseen.setBackgroundResource(mTheme.getUnreadIndicatorDrawable());
		tvGroupSubject = (TextView) view.findViewById(R.id.header1);
		final String groupTitle = getGroupTitle();
		tvGroupSubject.setText(groupTitle);
		TextUtil.setRobotoLight(tvGroupSubject);

		tvUnreadCount = (TextView) view.findViewById(R.id.unread_count);
		TextUtil.setRobotoLight(tvUnreadCount);

		if (info.getUnseenCount() > 0) {
			tvUnreadCount.setText(String.valueOf(info.getUnseenCount()));
			tvUnreadCount.setVisibility(View.VISIBLE);
		} else {
			tvUnreadCount.setVisibility(View.GONE);
		}

		// A tap on the avatar goes to the same group listener as a long press on the header.
		ivAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getParentCard().getOnGroupLongClickListener().onClick(getParentCard());
			}
		});

		// group type 4: social/promotion shortcut group
		if (info.getGroupType() == 4) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A type 4 group has to sit on an SPShortCutGroupCard for this cast to hold;
					// the header listener runs even when no shortcut listener is set.
					SPShortCutGroupCard card = (SPShortCutGroupCard) getParentCard();
					if (card != null && card.getOnSPShortCutClickListener() != null) {
						card.getOnSPShortCutClickListener().onClick();
					}
					mOnHeaderClickListener.onClick(card);
				}
			});
			view.setOnLongClickListener(null);
		} else {
			// With more than one thread, the header is registered as the parent card's
			// click-to-expand view, and the header listener is kept on it so it can be read back
			// through getOriginalViewClickListener.
			if (getParentCard().getThreads().size() > 1) {
				ivExpand.setVisibility(View.VISIBLE);
				GroupViewToClickToExpand viewToClickToExpand = GroupViewToClickToExpand.builder();
				viewToClickToExpand.setupView(view);
				getParentCard().setViewToClickToExpand(viewToClickToExpand);
				viewToClickToExpand.setOriginalViewClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mOnHeaderClickListener.onClick(getParentCard());
					}
				});
			} else {
				// With no threads the header stays unclickable; with exactly one,
				// setOnClickListener makes it clickable again and a tap opens the thread captured
				// at bind time.
				view.setClickable(false);
				ivExpand.setVisibility(View.GONE);
				if (getParentCard().getThreads().size() == 1) {
					final MessageThread thread = getParentCard().getThreads().get(0);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mOnHeaderClickListener.onClick(getParentCard(), thread);
						}
					});
				}
			}

			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					getParentCard().getOnGroupLongClickListener().onClick(getParentCard());
					return true;
				}
			});
		}

		tvHeaderTime = (TextView) view.findViewById(R.id.button_more_time);
		tvHeaderTime.setVisibility(View.GONE);

		// Three states: unseen and new shows the highlighted title, a visible dot and the unseen
		// colour; unseen but not new makes the dot INVISIBLE so it keeps its space; nothing unseen
		// removes the dot with GONE.
		if (info.getUnseenCount() > 0) {
			if (info.getContain_new() > 0) {
				setFontBold();
				indicatorUnseen.setVisibility(View.VISIBLE);
				tvUnreadCount.setTextColor(mTheme.getUnseenIndicatorColor());
			} else {
				setFontNormal();
				indicatorUnseen.setVisibility(View.INVISIBLE);
				tvUnreadCount.setTextColor(mTheme.getHeaderTextColor());
			}
		} else {
			setFontNormal();
			indicatorUnseen.setVisibility(View.GONE);
			tvUnreadCount.setTextColor(mTheme.getHeaderTextColor());
		}

		setArrow();

		View subject_row = view.findViewById(R.id.subject_group);
		int button_expand_width = mContext.getResources().getDimensionPixelOffset(R.dimen.group_row_avatar_width);
		int button_expand_padding = mContext.getResources().getDimensionPixelOffset(
				R.dimen.card_thread_row_padding_bottom);
		RelativeLayout.LayoutParams header_layoutParams = (RelativeLayout.LayoutParams) subject_row.getLayoutParams();

		// The subject row keeps a right margin of one avatar width only when the overflow button
		// is visible and the expand arrow is not, so text does not run under the button; otherwise
		// the margin is zero.
		if (mIsButtonOverflowVisible) {
			if (ivExpand.getVisibility() != View.VISIBLE) {
				header_layoutParams.setMargins(0, 0, button_expand_width, 0);
			} else {
				header_layoutParams.setMargins(0, 0, 0, 0);
			}
		} else {
			header_layoutParams.setMargins(0, 0, 0, 0);
		}

		subject_row.setLayoutParams(header_layoutParams);

		accountIndicator = (TopRightRoundedView) view.findViewById(R.id.group_account_indicator);
		if (mShowAccountIndicator) {
			int accountIndicatorColor = AccountIndicatorUtil.getColor(info.getAccount());
			accountIndicator.setVisibility(View.VISIBLE);
			accountIndicator.setViewColor(accountIndicatorColor);
		} else {
			accountIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * A single-value ofFloat animates from the current rotation, so each call adds a half turn (0
	 * to 180, then 180 to 360); setArrow sets it back to 0 or 180 on the next bind.
	 */
	public void startArrowAnimation() {
		float from = ivExpand.getRotationX();
		float to = from + 180;
		ObjectAnimator.ofFloat(ivExpand, View.ROTATION_X, to).start();
	}

	protected void setArrow() {
		if (getParentCard().isExpanded()) {
			ivExpand.setRotationX(180);
		} else {
			ivExpand.setRotationX(0);
		}

		ivExpand.setImageResource(getArrowResId());
	}

	protected int getArrowResId() {
		// The arrow is blue only when the group has unseen messages that include new ones;
		// otherwise it is gray.
		if (info.getUnseenCount() > 0 && info.getContain_new() > 0) {
			return R.drawable.ic_group_list_show_more_blue_down;
		}
		return R.drawable.ic_group_list_show_more_gray_down;
	}

	/**
	 * A single member shows that member's name; more members are named through
	 * getMembersNameWithoutMe with 2; a null member array gives the literal "Not handle".
	 */
	private String getGroupTitle() {
		Member[] members = info.getMembers();
		if (members != null) {
			if (members.length == 1)
				return members[0].getName();
			else
				return info.getMembersNameWithoutMe(mContext, me, 2);
		}
		return "Not handle";
	}

	/**
	 * Only the title colour changes; the typeface set during binding stays as it is.
	 */
	private void setFontNormal() {
		tvGroupSubject.setTextColor(mTheme.getHeaderTextColor());
	}

	private void setFontBold() {
		tvGroupSubject.setTextColor(mTheme.getUnseenIndicatorColor());
	}

	public void setOnHeaderClickListener(OnHeaderClickListener listener) {
		mOnHeaderClickListener = listener;
	}

}

/*
 * Footer card, neither swipeable nor shadowed, that shows either a loading message or a load-more
 * or error text. Its child views are found in setupInnerViewElements, and until then the show
 * methods only record state or do nothing. Visibility comes from three flags: no-more hides the
 * card in getInnerView, unread hides it in setupInnerViewElements, and enable switches between
 * VISIBLE and INVISIBLE.
 */
package com.solnerio.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnerio.theme.Theme;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;

public class LoadMoreCard extends Card {

	public TextView mTvLoadingText;
	public TextView mTvLoadMoreText;
	public View mLoadingGroup, mLoadMoreLayout;
	private boolean mIsNoMore = false;
	private Theme mTheme;
	private boolean mUnread;
	private boolean enable = true;
	/**
	 * Field initializers run after the Card constructor, so getContext() already has the context
	 * here.
	 */
	private String mLoadingText = getContext().getString(R.string.start_loading);

	public LoadMoreCard(Context context) {
		super(context, R.layout.card_load_more_view);
		setSwipeable(false);
		setShadow(false);
	}

	private int getVisibilityForCardView() {
		// INVISIBLE rather than GONE, so a disabled footer still keeps its space in the list.
		return enable ? View.VISIBLE : View.INVISIBLE;
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		super.setupInnerViewElements(parent, view);
		mTvLoadingText = (TextView) view.findViewById(R.id.loading_text);
		mTvLoadMoreText = (TextView) view.findViewById(R.id.load_more_text);
		mLoadingGroup = view.findViewById(R.id.loading_group);
		mLoadMoreLayout = view.findViewById(R.id.load_more_layout);

		TextUtil.setRobotoLight(mTvLoadingText);
		TextUtil.setRobotoLight(mTvLoadMoreText);

		// Unread takes priority over enable while the views are set up.
		if (mUnread)
			view.setVisibility(View.INVISIBLE);
		else
			view.setVisibility(getVisibilityForCardView());
	}

	@Override
	public View getInnerView(Context context, ViewGroup parent) {
		View v = super.getInnerView(context, parent);
		// The views may have been inflated again, so the saved loading text is applied once more;
		// no-more takes priority over the unread and enable flags.
		if (v != null) {
			if (mTvLoadingText != null) {
				mTvLoadingText.setText(mLoadingText);
			}
		}
		if (mIsNoMore && v != null)
			v.setVisibility(View.INVISIBLE);
		else if (v != null && !mUnread) {
			v.setVisibility(getVisibilityForCardView());
		}

		// Theme backgrounds apply only when setTheme was called before the view was built.
		if (mTvLoadMoreText != null && mLoadingGroup != null && mTheme != null) {
			mTvLoadMoreText.setBackgroundResource(mTheme.getCardBackgroundSelector());
			mLoadingGroup.setBackgroundResource(mTheme.getCardBackgroundSelector());
		}
		return v;
	}

	public void setTheme(Theme theme) {
		mTheme = theme;
	}

	public void showLoading() {
		mLoadingText = getContext().getString(R.string.start_loading);
		showLoading(mLoadingText);
	}

	public void showLoading(String loadingText) {
		// With no views yet the given text is dropped; isShown is also false when an ancestor is
		// hidden, which brings the loading group back in that case too.
		if (mTvLoadingText != null) {
			mLoadingText = loadingText;
			if (!mTvLoadingText.isShown()) {
				mTvLoadingText.setVisibility(View.VISIBLE);
				mLoadingGroup.setVisibility(View.VISIBLE);
				mTvLoadMoreText.setVisibility(View.INVISIBLE);
			}
			setClickable(false);
			mTvLoadingText.setText(mLoadingText);
		}
	}

	/**
	 * A count of 0 falls back to the plain loading text; otherwise the plural resource is used
	 * with the count, for example 5.
	 */
	public void showLoading(int lastConversationCount) {
		if (isClickable()) {
			setClickable(false);
		}

		// mLoadingGroup is used without its own check and is assumed to be set along with the two
		// text views.
		if (mTvLoadingText != null && mTvLoadMoreText != null) {
			if (!mLoadingGroup.isShown()) {
				mLoadingGroup.setVisibility(View.VISIBLE);
				mTvLoadMoreText.setVisibility(View.INVISIBLE);
			}
			if (lastConversationCount == 0) {
				showLoading();
			} else {
				mLoadingText = getContext().getResources().getQuantityString(R.plurals.start_loading_count,
						lastConversationCount, lastConversationCount);
				mTvLoadingText.setText(mLoadingText);
			}

		}
	}

	/**
	 * The error text takes the load-more slot, and the card's clickable state is left as it was.
	 */
	public void showNoConnection() {
		if (mTvLoadingText != null && mTvLoadMoreText != null) {
			mTvLoadMoreText.setText(getContext().getString(R.string.error_no_connections));
			mTvLoadMoreText.setVisibility(View.VISIBLE);
			mLoadingGroup.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Only this state makes the card clickable, so a tap can start another load.
	 */
	public void showManuLoadMore() {
		if (mTvLoadMoreText != null && mTvLoadingText != null) {
			mLoadingGroup.setVisibility(View.INVISIBLE);
			mTvLoadMoreText.setVisibility(View.VISIBLE);
			mTvLoadMoreText.setText(getContext().getString(R.string.load_more));
			setClickable(true);
		}
	}

	public void showNoMore() {
		// Nothing here clears this flag again, and toggleVisibility honours it, so once set the
		// footer stays hidden.
		mIsNoMore = true;
		if (mLoadMoreLayout != null)
			mLoadMoreLayout.setVisibility(View.INVISIBLE);
		setClickable(false);
	}

	public void setIsUnread(boolean isUnread) {
		mUnread = isUnread;
		if (mLoadMoreLayout != null)
			mLoadMoreLayout.setVisibility(isUnread ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * A later getInnerView applies this through getVisibilityForCardView unless the card is unread
	 * or has no more to load.
	 */
	public void toggleVisibility(boolean show) {
		enable = show;
		if (mLoadMoreLayout != null)
			mLoadMoreLayout.setVisibility(show && !mIsNoMore ? View.VISIBLE : View.INVISIBLE);
	}
}

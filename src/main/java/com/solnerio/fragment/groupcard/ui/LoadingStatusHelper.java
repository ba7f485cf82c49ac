/*
 * Drives a load-more footer shown in two forms, a LoadMoreView and a LoadMoreCard, from one
 * LoadingStatus value. The two-argument init creates the view, so it must run before most other
 * methods, which use mLoadMoreView without a null check. showLoadingStatus stores the status and
 * updates both widgets. The ADDING_CARD/FINISH_ADD_CARD and DISABLE/ENABLE pairs set flags that
 * shouldShowView combines when visibility is restored. A click on either widget posts a
 * ScrollEvent and tracks a "sync_more" click, but only while the view is not showing loading.
 * Subclasses answer isGmail.
 */
package com.solnerio.fragment.groupcard.ui;

import android.content.Context;
import android.view.View;

import com.solnerio.card.LoadMoreCard;
import com.solnerio.fragment.groupcard.GroupCardComponent;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.fragment.groupcard.util.GroupCardGA;
import com.solnerio.logging.events.ScrollEvent;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.DebugLogger;
import com.solnerio.widget.LoadMoreView;

import it.gmariotti.cardslib.library.internal.Card;

public abstract class LoadingStatusHelper extends GroupCardComponent {
	private static final String TAG = "LoadingStatusHelper";
	public final static boolean SHOW_LOADING_PROGRESS_HEADER = false;
	private LoadMoreView mLoadMoreView;

	/**
	 * Set from ADDING_CARD until FINISH_ADD_CARD. While it is set, LOADING only keeps the view
	 * invisible and HAS_MORE does nothing.
	 */
	private boolean mAddingCard = false;
	private LoadingStatus mLoadingStatus;

	private boolean mTriggeredByHuman = false;

	/**
	 * Count passed to the LOADING displays. It is raised one step at a time by
	 * incrementNewlyLoadedCount and zeroed by resetNewlyLoadedCount.
	 */
	private int mNewlyLoadedCount = 0;
	/**
	 * Cleared by DISABLE and set by ENABLE. Together with mAddingCard it decides whether
	 * FINISH_ADD_CARD or ENABLE may make the view visible again.
	 */
	private boolean enable = true;
	private GroupCardGA mGA;
	private LoadMoreCard mLoadMoreCard;

	public LoadingStatusHelper(Context context, GroupCardState state, GroupCardGA ga, LoadMoreCard loadMoreCard) {
		super(context, state);
		mGA = ga;
		mLoadMoreCard = loadMoreCard;
	}

	public abstract boolean isGmail();

	public void resumeProgressAnimation() {
		mLoadMoreView.resumeProgressbarAnimation();
	}

	/**
	 * Default setup: uses the current theme, and the listener only acts when the view is not in
	 * its loading display.
	 */
	public void init() {
		init(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DebugLogger.wtf("onclick, loading status:" + getLoadingStatus());
				if (isShowingSyncMore()) {
					postEvent(new ScrollEvent());
					mGA.trackButtonClick("sync_more");
				}
			}
		}, ThemeManager.getCurrentTheme(getBaseActivity()));
	}

	public void init(final View.OnClickListener listener, Theme theme) {
		// The view exists only from here on, so getView returns null and most methods throw until
		// this has run.
		mLoadMoreView = new LoadMoreView(getBaseActivity(), true, true);
		mLoadMoreView.setStyle(theme);

		mLoadMoreView.setOnClickListener(listener);
		// The card gets its own listener with the sync_more behaviour rather than the listener
		// argument, so a custom listener affects only the view.
		mLoadMoreCard.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				DebugLogger.wtf("onclick, loading status:" + getLoadingStatus());
				if (isShowingSyncMore()) {
					postEvent(new ScrollEvent());
					mGA.trackButtonClick("sync_more");
				}
			}
		});

		mLoadMoreCard.setTheme(theme);
	}

	public LoadMoreView getView() {
		return mLoadMoreView;
	}

	public void setStyle(Theme theme) {
		if (mLoadMoreView != null) {
			mLoadMoreView.setStyle(theme);
		}
		if (mLoadMoreCard != null) {
			mLoadMoreCard.setTheme(theme);
		}
	}

	public int getVisibility() {
		return mLoadMoreView.getVisibility();
	}

	public void incrementNewlyLoadedCount() {
		mNewlyLoadedCount++;
	}

	/**
	 * Besides zeroing the count, this switches the card to its loading display without a count.
	 */
	public void resetNewlyLoadedCount() {
		mNewlyLoadedCount = 0;
		mLoadMoreCard.showLoading();
	}

	/**
	 * Example: ADDING_CARD, then LOADING, keeps the view INVISIBLE and leaves the card untouched.
	 * FINISH_ADD_CARD then makes the view VISIBLE only if enabled, keeping whatever content it
	 * last showed.
	 */
	public void showLoadingStatus(LoadingStatus status) {
		DebugLogger.d("autoload!!! - showloadingstatus: " + status);
		mLoadingStatus = status;
		switch (status) {
			case LOADING:
				if (mAddingCard) {
					mLoadMoreView.setVisibility(View.INVISIBLE);
				} else {
					mLoadMoreView.showLoading(mNewlyLoadedCount);
					mLoadMoreCard.showLoading(mNewlyLoadedCount);
				}
				break;

			case HAS_MORE:
				if (!mAddingCard) {
					mLoadMoreView.showLoadMore();
					// Schedules the delayed switch below right after showing load-more.
					hideLoadingCountIfPossible();
				}
				break;
			case NO_MORE:
				// NO_MORE and DISABLE use GONE, so the view gives up its layout space. The
				// adding-card states use INVISIBLE, which keeps that space.
				mLoadMoreView.setVisibility(View.GONE);
				mLoadMoreCard.showNoMore();
				break;
			case ADDING_CARD:
				mAddingCard = true;
				mLoadMoreView.setVisibility(View.INVISIBLE);
				break;
			case FINISH_ADD_CARD:
				mAddingCard = false;
				if (shouldShowView()) {
					mLoadMoreView.setVisibility(View.VISIBLE);
				}
				break;
			case DISABLE:
				enable = false;
				mLoadMoreView.setVisibility(View.GONE);
				mLoadMoreCard.toggleVisibility(false);
				break;
			case ENABLE:
				enable = true;
				if (shouldShowView()) {
					mLoadMoreView.setVisibility(View.VISIBLE);
				}
				mLoadMoreCard.toggleVisibility(true);
				break;
			case HAS_MORE_MANUALLY:
				mLoadMoreView.forceShowLoadMore();
				mLoadMoreCard.showManuLoadMore();
				break;
			case NO_NETWORK:
				mLoadMoreView.showNoConnection();
				mLoadMoreCard.showNoConnection();
				break;
		}
	}

	private boolean shouldShowView() {
		return enable && (!mAddingCard);
	}

	/**
	 * True whenever the view is not in its loading display, so clicks during loading are ignored.
	 */
	private boolean isShowingSyncMore() {
		return !mLoadMoreView.isShowingLoading();
	}

	/**
	 * After 1000 ms the runnable reads the status at that moment, not the status when it was
	 * posted. If the status is then LOADING, HAS_MORE_MANUALLY or NO_NETWORK, nothing happens. Any
	 * other status switches the view to showLoading() with no count.
	 */
	public void hideLoadingCountIfPossible() {
		mLoadMoreView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getLoadingStatus() != LoadingStatus.LOADING
					&& getLoadingStatus() != LoadingStatus.HAS_MORE_MANUALLY
					&& getLoadingStatus() != LoadingStatus.NO_NETWORK) {
					mLoadMoreView.showLoading();
				}
			}
		}, 1000);
	}

	public LoadingStatus getLoadingStatus() {
		return mLoadingStatus;
	}

	public boolean isTriggeredByHuman() {
		return mTriggeredByHuman;
	}

	public void setTriggeredByHuman(boolean triggered) {
		mTriggeredByHuman = triggered;
	}
}

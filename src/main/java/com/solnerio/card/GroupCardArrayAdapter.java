/*
 * Backs a list of message-thread cards with swipe-to-dismiss, an undo bar, a multi-select action
 * mode for batch moves, and row animations. A swipe reaches mCallback through the shared touch
 * listener. The callback removes the cards, then either hands them to a custom dismiss listener or
 * shows the undo bar, and onUndo puts them back from mInternalObjects. A batch action animates
 * each selected card out through discardCard, and a BatchDiscarder waits for every card to report
 * back, or for a timeout, before it updates the data source and removes the cards. Views collapsed
 * by those animations are remembered by hash code so getView can restore them when they are
 * reused. setEnableUndo(true) must run with an Activity context before any undo bar can appear,
 * and swiping is switched off while an action mode is open.
 */
package com.solnerio.card;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import com.solnerio.activity.BaseActivity;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.model.Account;
import com.solnerio.model.MessageThread;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.widget.WemailUndoBarController;
import com.wemail.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayMultiChoiceAdapter;
import it.gmariotti.cardslib.library.view.CardView;
import it.gmariotti.cardslib.library.view.listener.SwipeDismissListViewTouchListener;
import it.gmariotti.cardslib.library.view.listener.SwipeOnScrollListener;
import it.gmariotti.cardslib.library.view.listener.UndoBarController;
import it.gmariotti.cardslib.library.view.listener.UndoCard;
import it.gmariotti.cardslib.library.view.listener.dismiss.DefaultDismissableManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the undo listener so the undo bar controller built in setEnableUndo can call onUndo
 * with the token that showUndo created.
 */
public class GroupCardArrayAdapter extends CardArrayMultiChoiceAdapter
		implements UndoBarController.UndoListener {
	protected static String TAG = GroupCardArrayAdapter.class.getSimpleName();
	/**
	 * Receives undo-bar shown, hidden and replaced events as dismiss start, end and replaced
	 * calls.
	 */
	private GroupCardArrayMultiChoiceAdapter.CardLoadingAnimationListener mCardLoadingAnimationListener = null;
	/**
	 * When true, getView plays the slide-up animation on each row bound beyond lastPosition.
	 */
	private boolean enableLoadingAnim = false;
	/**
	 * Highest position bound so far, starting at -1 so that position 0 counts as new. After
	 * positions 0 to 5 are bound, scrolling back to 3 plays no animation, while binding 6 animates
	 * and sets this to 6.
	 */
	private int lastPosition = -1;
	/**
	 * Position of the latest undo reinsertion. getView plays the insert animation there once and
	 * then resets this to -1.
	 */
	private int archivedPosition = -1;
	/**
	 * Hash codes of card views that discardCard or forceClearAnimation left collapsed to 1 pixel
	 * and hidden. getView matches reused views against these codes.
	 */
	private List<Integer> cardViewToRecover = new ArrayList<>();
	/**
	 * Dismiss callbacks handed to the swipe touch listener created in setupSwipeableAnimation.
	 */
	SwipeDismissListViewTouchListener.DismissCallbacks mCallback = new SwipeDismissListViewTouchListener.DismissCallbacks() {
		@Override
		public boolean canDismiss(int position, Card card) {
			return mDismissable.isDismissable(position, card);
		}

		@Override
		public void onDismiss(ListView listView, int[] reversePositions) {

			// Both arrays are sized to the requested count. removeCard packs found cards at the
			// front, so trailing slots stay 0 or null when a position does not resolve to a Card.
			final int[] removedPositions = new int[reversePositions.length];
			final String[] removedIds = new String[reversePositions.length];

			removeCard(listView, reversePositions, removedPositions, removedIds);

			// A custom dismiss listener takes the place of the built-in undo bar.
			if (mOnCardDismissListener != null) {
				mOnCardDismissListener.onCardDismiss(listView, reversePositions, removedPositions, removedIds);
			} else {
				//No custom undo
				showUndo(listView, reversePositions, removedPositions, removedIds);
			}
		}
	};
	private String mLocalFolder;
	private Account mAccount;

	/**
	 * Undo is not set up here; mInternalObjects and the undo bar controller are only created by
	 * setEnableUndo(true).
	 */
	public GroupCardArrayAdapter(Context context, List<Card> cards, Account account, String localFolder) {
		super(context, cards);
		mAccount = account;
		mLocalFolder = localFolder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// A reused view that was collapsed for a discard still has height 1 and is invisible.
		// Without this reset, the new card bound to it would show as an empty row.
		if(cardViewToRecover.contains(v.hashCode())) {
			v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			v.setVisibility(View.VISIBLE);
			// The Integer cast selects remove(Object) rather than remove(int index).
			cardViewToRecover.remove((Integer)v.hashCode());
		}
		if (position > lastPosition) {
			if(enableLoadingAnim) {
				Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.card_up_from_bottom);
				v.startAnimation(animation);
			}
			lastPosition = position;
		}
		// archivedPosition is set by onUndo, so only a restored card slides in from the right.
		if(position == archivedPosition) {
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.card_inserted_from_right);
			v.startAnimation(animation);
			archivedPosition = -1;
		}
		return v;
	}

	@Override
	public void notifyDataSetChanged() {
		DebugLogger.d("notifyDataSetChanged!!!!!!!");
		super.notifyDataSetChanged();
	}

	public void setCardLoadingAnimationListener(
			GroupCardArrayMultiChoiceAdapter.CardLoadingAnimationListener onCardLoadingAnimationListener) {
		mCardLoadingAnimationListener = onCardLoadingAnimationListener;
	}

	@Override
	protected void setupSwipeableAnimation(Card card, CardView cardView) {
		// The touch listener is created once, for the first swipeable card, and then shared by the
		// list and every card view. Non-swipeable cards get null so a reused view does not keep
		// swipe handling.
		if (card.isSwipeable()) {
			if (mOnTouchListener == null) {

				// Other methods cast mOnTouchListener to this subclass, so it has to stay this
				// type.
				mOnTouchListener = new WMSwipeDismissListViewTouchListener(mCardListView,
						mCallback);

				if (mDismissable == null)
					mDismissable = new DefaultDismissableManager();
				mDismissable.setAdapter(this);

				//Assign Dismissable
				mOnTouchListener.setDismissable(mDismissable);

				// Reuses an existing SwipeOnScrollListener, or installs one when none is set. A
				// scroll listener of any other kind is left in place and gets no touch listener.
				if (mCardListView.getOnScrollListener() == null) {
					SwipeOnScrollListener onScrollListener
							= new SwipeOnScrollListener();
					onScrollListener.setTouchListener(mOnTouchListener);
					mCardListView.setOnScrollListener(onScrollListener);
				} else {
					AbsListView.OnScrollListener onScrollListener
							= mCardListView.getOnScrollListener();
					if (onScrollListener instanceof SwipeOnScrollListener) {
						((SwipeOnScrollListener) onScrollListener).setTouchListener(mOnTouchListener);
					}
				}

				mCardListView.setOnTouchListener(mOnTouchListener);
			}
			cardView.setOnTouchListener(mOnTouchListener);
		} else {
			cardView.setOnTouchListener(null);
		}
	}

	/**
	 * Removes the card item
	 *
	 * @param listView
	 * @param reversePositions indices of cards to remove
	 * @param removedPositions indices of cards removed
	 * @param removedIds
	 */
	public void removeCard(ListView listView, int[] reversePositions, int[] removedPositions, String[] removedIds) {
		// Counts cards actually removed, so removedPositions and removedIds are filled from index
		// 0 without gaps.
		int i = 0;
		// Each lookup reads the list as already shortened by earlier removals, so positions must
		// come highest first. With [5, 2], removing 5 leaves index 2 unchanged. With [2, 5], the
		// second removal would hit the card that used to sit at 6.
		for (int position : reversePositions) {
			Card card = null;
			if (listView.getAdapter() != null &&
					listView.getAdapter().getItem(position) instanceof Card) {
				card = (Card) listView.getAdapter().getItem(position);
			}

			if (card != null) {

				//Save position
				removedPositions[i] = position;

				removedIds[i] = card.getId();

				i++;
				remove(card);

				// The card's swipe listener runs after the card has left the adapter.
				if (card.getOnSwipeListener() != null) {
					card.getOnSwipeListener().onSwipe(card);
				}
			} else {
				LogUtil.e(TAG, "Error on swipe action. Impossible to retrieve the card from position");
			}
		}
		// A single refresh runs after all the removals instead of one per card.
		notifyDataSetChanged();
	}

	/**
	 * Shows the undoBar and set the related listener
	 *
	 * @param listView
	 * @param reversePositions
	 * @param removedPositions
	 * @param removedIds
	 */
	public void showUndo(ListView listView, int[] reversePositions, int[] removedPositions, String[] removedIds) {
		//Create undo Card
		if (isEnableUndo() && mUndoBarController != null) {
			// The token carries the packed positions and ids that onUndo and getDismissedCards
			// read back.
			Parcelable parcelable = new UndoCard(removedPositions, removedIds);
			String messageUndo = null;
			// A message from the UI elements wins. The plural fallback counts
			// reversePositions.length, so it counts requested positions even if some were not
			// found.
			if (getUndoBarController().getUndoBarUIElements() != null) {
				messageUndo = getUndoBarController().getUndoBarUIElements().getMessageUndo(this, removedIds, removedPositions);
			}
			if (messageUndo == null && getContext() != null) {
				Resources res = getContext().getResources();
				if (res != null) {
					messageUndo = res.getQuantityString(R.plurals.list_card_undo_items, reversePositions.length, reversePositions.length);
				}
			}

			mUndoBarController.showUndoBar(false, messageUndo, parcelable);
		}
	}

	/**
	 * Called when the user clicks on an Undo action
	 *
	 * @param token
	 */
	@Override
	public void onUndo(Parcelable token) {
		// Restore card to the position in the list
		if (token != null) {
			// Assumes the token is the UndoCard built in showUndo, and that ids is as long as
			// positions.
			UndoCard undoCard = (UndoCard) token;
			int[] positions = undoCard.itemPosition;
			String[] ids = undoCard.itemId;
			if (positions != null) {
				// Walks the packed entries from last to first, which is lowest original position
				// first when removal ran highest first. Removed [5, 2] is reinserted at 2 and then
				// at 5, so each card lands at its old index.
				for (int i = positions.length - 1; i >= 0; i--) {
					int position = positions[i];
					String itemId = ids[i];
					if (itemId != null) {

						// Only cards present when setEnableUndo(true) last ran are in
						// mInternalObjects; any other id is skipped.
						Card card = mInternalObjects.get(itemId);
						if (card != null) {
							insert(card, position);
							// With several cards, archivedPosition is overwritten on each pass, so
							// only the last reinserted position gets the insert animation.
							archivedPosition = position;
							notifyDataSetChanged();

							if (card.getOnUndoSwipeListListener() != null) {
								card.getOnUndoSwipeListListener().onUndoSwipe(card);
							}
						}
					} else {

						//No ID
						LogUtil.d(TAG, "You have to set a id value to use the undo action");
					}
				}
			}
		}
	}

	/**
	 * Enabled Undo action
	 *
	 * @param enable
	 */
	@Override
	public void setEnableUndo(boolean enable) {

		// Turning undo off only drops the controller; the existing mInternalObjects map is kept.
		mEnableUndo = enable;

		if (mEnableUndo) {
			// Rebuilds the id-to-card map from the current items. A repeated id keeps the later
			// card.
			mInternalObjects = new HashMap<>();
			for (int i = 0; i < getCount(); i++) {
				Card card = getItem(i);
				mInternalObjects.put(card.getId(), card);
			}

			// The controller is built only once; later calls just refresh the map.
			if (mUndoBarController == null) {
				if (mUndoBarUIElements == null) {
					mUndoBarUIElements = new UndoBarController.DefaultUndoBarUIElements();
				}

				// A non-Activity context throws. An Activity without the undo view leaves the
				// controller null, so showUndo then does nothing.
				if (mContext != null && mContext instanceof Activity) {
					View undoView = ((Activity) mContext).findViewById(mUndoBarUIElements.getUndoBarId());
					if (undoView != null) {
						mUndoBarController = new WemailUndoBarController(undoView, this, mUndoBarUIElements);
						((WemailUndoBarController) mUndoBarController).setUndoBarControllerListener(new WemailUndoBarController.UndoBarControllerListener() {
							@Override
							public void onUndoBarShown() {
								if (mCardLoadingAnimationListener != null) {
									DebugLogger.e("swipe - onCardDismissStart");
									mCardLoadingAnimationListener.onCardDismissStart();
								}
							}

							@Override
							public void onUndoBarHidden(boolean forced, Parcelable clearedToken) {
								if (mCardLoadingAnimationListener != null) {
									// A forced hide reports no card list; otherwise the cleared
									// token is resolved into cards.
									List<Card> cardsDismissed = forced ? null : getDismissedCards(clearedToken);
									mCardLoadingAnimationListener.onCardDismissEnd(forced, cardsDismissed);
								}
							}

							@Override
							public void onUndoBarReplaced(Parcelable clearedToken) {
								if (mCardLoadingAnimationListener != null) {
									List<Card> cardsDismissed = getDismissedCards(clearedToken);
									mCardLoadingAnimationListener.onCardDismissReplaced(cardsDismissed);
								}
							}
						});
					}
				} else {
					LogUtil.e(TAG, "Undo Action requires a valid Activity context");
					throw new IllegalArgumentException("Undo Action requires a valid Activity context");
				}
			}
		} else {

			//Clear undoBarController
			mUndoBarController = null;
		}

	}

	/**
	 * Batch actions call this first so that an undo bar still open from a swipe is closed before
	 * the new action starts.
	 */
	public void dismissCardListUndoBarIfAny() {
		if (mUndoBarController != null && mUndoBarController instanceof WemailUndoBarController) {
			((WemailUndoBarController) mUndoBarController).dismissUndoBar();
		}
	}

	/*
	 * Return card list matching UndoCard in token parcelable.
	 */
	public List<Card> getDismissedCards(Parcelable token) {
		// Returns null for a null token, null ids or no ids. Otherwise it returns the cards found
		// in mInternalObjects in reverse id order, skipping unknown ids, so the list can be
		// shorter than ids or even empty.
		if (token == null) return null;
		UndoCard undoCard = (UndoCard) token;
		String[] ids = undoCard.itemId;
		if (ids == null) return null;
		final int count = ids.length;
		if (count == 0) return null;
		List<Card> cards = new ArrayList<>();
		for (int i = count - 1; i >= 0; i--) {
			String itemId = ids[i];
			if (itemId != null) {
				Card card = mInternalObjects.get(itemId);
				if (card != null) {
					cards.add(card);
				}
			} else {
				Log.w(TAG, "You have to set a id value to get this dismissed card");
			}
		}
		return cards;
	}

	/**
	 * When set, it receives swiped cards instead of the built-in undo bar.
	 */
	public interface OnCardDismissListener {
		void onCardDismiss(ListView listView, int[] reversePositions, int[] removedPositions, String[] removedIds);
	}

	public interface OnActionModeChangeListener {
		void onCreateActionMode(ActionMode mode);

		void onDestroyActionMode();
	}

	public OnCardDismissListener mOnCardDismissListener;
	/**
	 * Milliseconds BatchDiscarder waits before it treats still-animating cards as discarded.
	 */
	public static final long DISCARD_ANIMATION_TIMEOUT_DURATION = 2000;
	private OnActionModeChangeListener mOnActionModeChangeListener;
	protected SwipeDismissListViewTouchListener mOnTouchListener;
	/**
	 * True from discardSelectedItems until discardCards runs. While it is set, onDestroyActionMode
	 * leaves swipe disabled and does not notify, and discardCards does both once the animations
	 * end.
	 */
	boolean pendingDestroyActionMode = false;

	public boolean isEnableLoadingAnim() {
		return enableLoadingAnim;
	}

	public void setEnableLoadingAnim(boolean enableLoadingAnim) {
		this.enableLoadingAnim = enableLoadingAnim;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		super.onDestroyActionMode(mode);
		// When a batch discard is pending, this work is deferred to discardCards.
		if (!pendingDestroyActionMode) {
			if (mOnTouchListener != null) {
				((WMSwipeDismissListViewTouchListener) mOnTouchListener).setSwipeEnable(true);
			}
			if (mOnActionModeChangeListener != null) {
				mOnActionModeChangeListener.onDestroyActionMode();
			}
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		super.onCreateActionMode(mode, menu);
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.thread_list_activity_long_click_actions, menu);
		// Hides menu items that do not apply to the current folder or account.
		hideActionMenu(menu, mLocalFolder);

		// Swiping stays off while the action mode is open and comes back in onDestroyActionMode or
		// discardCards.
		if (mOnTouchListener != null) {
			((WMSwipeDismissListViewTouchListener) mOnTouchListener).setSwipeEnable(false);
		}
		if (mOnActionModeChangeListener != null) {
			mOnActionModeChangeListener.onCreateActionMode(mode);
		}
		return true;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked, CardView cardView, Card card) {

	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework that the menu was not changed on prepare.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = true;
		// The four move actions go through the animated batch discard, and discardSelectedItems
		// finishes the mode itself. Mark-as-unread changes cards in place and finishes the mode
		// here.
		switch (item.getItemId()) {
			case R.id.action_delete:
			case R.id.action_archive:
			case R.id.action_move_to_inbox:
			case R.id.action_move_to_social_promotion:
				dismissCardListUndoBarIfAny();
				discardSelectedItems(mode, item.getItemId());
				break;
			case R.id.action_mark_as_unread:
				dismissCardListUndoBarIfAny();
				markSelectedItemsAsUnread();
				mode.finish();
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	@Override
	public Card getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		if (position < 0) {
			DebugLogger.e("!!!!!!!!!!! position < 0 !!!!!!!!!!!!");
		}

		return position >= getCount() || position < 0 ? null : super.getItem(position);
	}

	/**
	 * Tracks one batch action. Each card reports to onDiscardReady, and discardCards runs once
	 * every card is accounted for, either through those reports or through the timeout check.
	 */
	public class BatchDiscarder implements GroupCardArrayMultiChoiceAdapter.DiscardCardListener {

		/**
		 * Number of cards expected in this batch, fixed when the batch is built.
		 */
		private int count = 0;
		private int menuItemId = 0;
		private ArrayList<Card> discardingCards = null;
		private ArrayList<Card> discardedCards = new ArrayList<Card>();
		/**
		 * Card to view hash code for cards whose discard animation has started. The timeout uses
		 * it to queue those views for recovery.
		 */
		private HashMap<Card, Integer> transformedViewCodeMap = new HashMap<>();

		public BatchDiscarder(ArrayList<Card> cardsToDiscard, int menuItemId) {
			discardingCards = cardsToDiscard;
			count = discardingCards != null ? discardingCards.size() : 0;
			this.menuItemId = menuItemId;
		}

		@Override
		public void onDiscardReady(Card discardedCard, boolean succeeded) {
			// Failed discards are counted too, so a card with no view still completes the batch.
			discardedCards.add(discardedCard);
			if (discardingCards != null && discardingCards.contains(discardedCard))
				discardingCards.remove(discardedCard);
			if (transformedViewCodeMap.containsKey(discardedCard)) {
				transformedViewCodeMap.remove(discardedCard);
			}
			// The test is for equality, so it fires on the report that reaches count: with 3
			// cards, the third report. Once the timeout has filled the list to count, any late
			// report pushes it past count and does not run discardCards again.
			if (discardedCards.size() == count) {
				discardCards();
			}
		}

		private void discardCards() {
			// Order: batch finish listener, then the data-source update, then removal from the
			// list, then swipe re-enabled, then the action-mode listener, and finally the pending
			// flag is cleared.
			if (mBatchDiscardCardListener != null) {
				mBatchDiscardCardListener.onBatchDiscardFinish();
			}
			//each delete action handler must inform data change to original data holder
			updateDataSource(discardedCards);
			for (Card card : discardedCards) {
				remove(card);
			}
			if (mOnTouchListener != null) {
				((WMSwipeDismissListViewTouchListener) mOnTouchListener).setSwipeEnable(true);
			}
			if (mOnActionModeChangeListener != null) {
				mOnActionModeChangeListener.onDestroyActionMode();
			}
			pendingDestroyActionMode = false;
		}

		private void updateDataSource(ArrayList<Card> discardedCards) {
			// menuItemId is the clicked action, which picks the listener method that receives the
			// threads.
			switch (menuItemId) {
				case R.id.action_delete:
					deleteSelectedItems(discardedCards);
					break;
				case R.id.action_archive:
					archiveSelectedItems(discardedCards);
					break;
				case R.id.action_move_to_inbox:
					moveSelectedItemsToInbox(discardedCards);
					break;
				case R.id.action_move_to_social_promotion:
					moveSelectedItemsToSP(discardedCards);
					break;
				default:
					break;
			}
		}

		@Override
		public void onDiscardAnimationStart(Card card, CardView cardView) {
			transformedViewCodeMap.put(card, cardView.hashCode());
		}

		public void startTimer() {
			// The Handler binds to the calling thread's looper, which here is the thread that
			// handled the menu click.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					checkAllAnimationEnd();
				}
			}, DISCARD_ANIMATION_TIMEOUT_DURATION);
		}

		protected void checkAllAnimationEnd() {
			// Any card that has not reported by the timeout is treated as discarded. Views whose
			// animation had started are queued so getView restores them.
			if (discardingCards != null && discardingCards.size() > 0) {
				DebugLogger.d("animation end listener not fired!!!");
				for (Card card : discardingCards) {
					if (transformedViewCodeMap.containsKey(card)) {
						int viewCode = transformedViewCodeMap.get(card);
						forceClearAnimation(card, viewCode);
					}
				}
				discardedCards.addAll(discardingCards);
				discardCards();
				// Clearing both collections afterwards makes a later run of this check do nothing.
				discardingCards.clear();
				transformedViewCodeMap.clear();
			}
		}
	}

	BatchDiscardCardListener mBatchDiscardCardListener = null;

	private void discardSelectedItems(ActionMode mode, int menuItemId) {
		ArrayList<Card> checkedCards = getSelectedCards();
		if (mBatchDiscardCardListener != null) {
			mBatchDiscardCardListener.onBatchDiscardStart();
		}
		// Create a new list to avoid to change it during operation.
		ArrayList<Card> animatingCards = new ArrayList<>();
		animatingCards.addAll(checkedCards);
		BatchDiscarder discarder = new BatchDiscarder(animatingCards, menuItemId);
		// Set before mode.finish() so that the onDestroyActionMode it triggers defers its work to
		// discardCards.
		pendingDestroyActionMode = true;
		// Loops over checkedCards rather than the copy, because the discarder removes cards from
		// its copy as they report back, and a card without a view reports right away.
		for (Card card : checkedCards) {
			discardCard(card, R.anim.card_removed_to_right, discarder);
		}
		discarder.startTimer();
		mode.finish();
	}

/*
	Convert position array to human-readable string.
	 */
	private String formatCheckedCard() {
		// Lists only positions whose checked value is true. For example, {2: true, 5: false, 7:
		// true} gives "\nPosition=2\nPosition=7".
		SparseBooleanArray sparseBooleanArray = mCardListView.getCheckedItemPositions();
		StringBuffer sBuffer = new StringBuffer();
		for (int index = 0; index < sparseBooleanArray.size(); index++) {
			if (sparseBooleanArray.valueAt(index)) {
				sBuffer.append("\nPosition=" + sparseBooleanArray.keyAt(index));
			}
		}
		return sBuffer.toString();
	}

	private void hideActionMenu(Menu menu, String localFolder) {
		// With an empty folder name, every action stays visible.
		if (!TextUtils.isEmpty(localFolder)) {
			menu.findItem(R.id.action_move_to_social_promotion).setVisible(false);
			// Any provider value other than 0 also hides archive.
			if (mAccount.getProvider() != 0) {
				menu.findItem(R.id.action_archive).setVisible(false);
				menu.findItem(R.id.action_move_to_social_promotion).setVisible(false);
			}
			// The current folder's own action is hidden; the trash folder also hides delete.
			if (localFolder.equals(MailFolderConst.WEMAIL_INBOX)) {
				menu.findItem(R.id.action_move_to_inbox).setVisible(false);
			} else if (localFolder.equals(MailFolderConst.WEMAIL_TRASH)) {
				menu.findItem(R.id.action_delete).setVisible(false);
				menu.findItem(R.id.action_archive).setVisible(false);
			} else if (localFolder.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
				menu.findItem(R.id.action_archive).setVisible(false);
			}
		}
	}

	public void setOnActionModeChangeListener(OnActionModeChangeListener onActionModeChangeListener) {
		mOnActionModeChangeListener = onActionModeChangeListener;
	}

	private OnActionItemClickedListener mOnActionItemClickedListener;

	public void setOnActionItemClickedListener(OnActionItemClickedListener onActionItemClickedListener) {
		mOnActionItemClickedListener = onActionItemClickedListener;
	}

	public interface OnActionItemClickedListener {
		void onArchive(ArrayList<MessageThread> selectedItems);

		void onDelete(ArrayList<MessageThread> selectedItems);

		void onMoveToInbox(ArrayList<MessageThread> selectedItems);

		void onMarkAsUnread(ArrayList<MessageThread> selectedItems, ArrayList<Card> selectedCards);

		void onMoveToSocialPromotion(ArrayList<MessageThread> selectedItems);
	}

	private void archiveSelectedItems(ArrayList<Card> checkedCards) {
		// Each card is cast to ThreadListCard, so a card of another type throws here. The same
		// holds for the three helpers below.
		ArrayList<MessageThread> selectedItems = new ArrayList<>(checkedCards.size());
		for (int i = 0; i < checkedCards.size(); i++) {
			ThreadListCard checkCard = (ThreadListCard) checkedCards.get(i);
			selectedItems.add(checkCard.getThread());
		}
		if (mOnActionItemClickedListener != null) {
			mOnActionItemClickedListener.onArchive(selectedItems);
		} else {
			LogUtil.e(TAG, "mOnActionItemClickedListener is null in GrouCardArrayMultiChoiceAdapter");
		}
	}

	private void deleteSelectedItems(ArrayList<Card> checkedCards) {
		ArrayList<MessageThread> selectedItems = new ArrayList<>(checkedCards.size());
		for (int i = 0; i < checkedCards.size(); i++) {
			ThreadListCard checkCard = (ThreadListCard) checkedCards.get(i);
			selectedItems.add(checkCard.getThread());
		}
		if (mOnActionItemClickedListener != null) {
			mOnActionItemClickedListener.onDelete(selectedItems);
		} else {
			LogUtil.e(TAG, "mOnActionItemClickedListener is null in GrouCardArrayMultiChoiceAdapter");
		}
	}

	private void moveSelectedItemsToInbox(ArrayList<Card> checkedCards) {
		ArrayList<MessageThread> selectedItems = new ArrayList<>(checkedCards.size());
		for (int i = 0; i < checkedCards.size(); i++) {
			ThreadListCard checkCard = (ThreadListCard) checkedCards.get(i);
			selectedItems.add(checkCard.getThread());
		}
		if (mOnActionItemClickedListener != null) {
			mOnActionItemClickedListener.onMoveToInbox(selectedItems);
		} else {
			LogUtil.e(TAG, "mOnActionItemClickedListener is null in GrouCardArrayMultiChoiceAdapter");
		}
	}

	private void moveSelectedItemsToSP(ArrayList<Card> checkedCards) {
		ArrayList<MessageThread> selectedItems = new ArrayList<>(checkedCards.size());
		for (int i = 0; i < checkedCards.size(); i++) {
			ThreadListCard checkCard = (ThreadListCard) checkedCards.get(i);
			selectedItems.add(checkCard.getThread());
		}
		if (mOnActionItemClickedListener != null) {
			mOnActionItemClickedListener.onMoveToSocialPromotion(selectedItems);
		} else {
			LogUtil.e(TAG, "mOnActionItemClickedListener is null in GrouCardArrayMultiChoiceAdapter");
		}
	}

	private void markSelectedItemsAsUnread() {
		// Marks each selected card unseen locally before passing both threads and cards to the
		// listener.
		ArrayList<Card> cards = getSelectedCards();
		ArrayList<MessageThread> threads = new ArrayList<>(cards.size());
		for (int i = 0; i < cards.size(); i++) {
			ThreadListCard card = (ThreadListCard) cards.get(i);
			card.setSeen(false);
			threads.add(card.getThread());
		}
		if (mOnActionItemClickedListener != null) {
			mOnActionItemClickedListener.onMarkAsUnread(threads, cards);
		} else {
			LogUtil.e(TAG, "mOnActionItemClickedListener is null in GrouCardArrayMultiChoiceAdapter");
		}
	}

	/**
	 * Runs two stages: the view animation animId plays first, and when it ends a ValueAnimator
	 * shrinks the row height from its current value down to 1 pixel. A card with no view, or whose
	 * view now shows a different card, reports false at once with no animation.
	 */
	public void discardCard(Card card, int animId, GroupCardArrayMultiChoiceAdapter.DiscardCardListener listener) {
		CardView cardView = card.getCardView();
		if (cardView == null) {
			DebugLogger.d("no cardView!!!");
			if (listener != null) {
				listener.onDiscardReady(card, false);
			}
		} else if (!card.equals(cardView.getCard())) {
			DebugLogger.d("cardView has bound to another card already!!!");
			if (listener != null) {
				listener.onDiscardReady(card, false);
			}
		} else {
			Animation animation = AnimationUtils.loadAnimation(mContext, animId);
			ViewGroup.LayoutParams lp = cardView.getLayoutParams();
			// The height stops at 1 rather than 0, and the view stays collapsed until getView
			// restores it.
			ValueAnimator valueAnimator = ValueAnimator.ofInt(cardView.getHeight(), 1)
					.setDuration(getContext().getResources().getInteger(
							android.R.integer.config_mediumAnimTime));

			valueAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (listener != null) {
						listener.onDiscardReady(card, true);
					}
					// The view's hash is queued after the listener runs, so the restore happens on
					// the view's next bind.
					cardViewToRecover.add(cardView.hashCode());
				}

				@Override
				public void onAnimationStart(Animator animation) {
					// The view is hidden as the height starts to shrink, so the collapsing row
					// shows blank.
					cardView.setVisibility(View.INVISIBLE);
				}
			});

			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					lp.height = (Integer) animation.getAnimatedValue();
					cardView.setLayoutParams(lp);
				}
			});
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The height collapse starts only once the view animation has ended.
					valueAnimator.start();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			cardView.startAnimation(animation);
		}
	}

	/**
	 * Marks the card view so its row is restored the next time it is bound.
	 *
	 * @param card
	 * @param cardViewHashCode
	 * @hide
	 */
	public void forceClearAnimation(Card card, int cardViewHashCode) {
		// Only queues the view; getView does the restoring when the view is bound again.
		cardViewToRecover.add(Integer.valueOf(cardViewHashCode));
	}

	public void setBatchDiscardCardListener(BatchDiscardCardListener listener) {
		mBatchDiscardCardListener = listener;
	}

	public int getCurrentTouchAction() {
		// Returns -1 until the first swipeable card has created the touch listener.
		return mOnTouchListener != null ? ((WMSwipeDismissListViewTouchListener) mOnTouchListener).getCurrentTouchState() : -1;
	}

	public void setOnTouchStateChangeListener(WMSwipeDismissListViewTouchListener.OnTouchStateChangedListener onTouchStateChangeListener) {
		// Before the touch listener exists, this call has no effect.
		if (mOnTouchListener != null) {
			((WMSwipeDismissListViewTouchListener) mOnTouchListener).setOnTouchStateChangedListener(onTouchStateChangeListener);
		}
	}

	public interface BatchDiscardCardListener {
		void onBatchDiscardStart();

		void onBatchDiscardFinish();
	}

	@Override
	public boolean startActionMode(Activity activity) {
		// For a BaseActivity, this starts a support action mode whose callback leaves every event
		// unhandled. The method returns false in every case.
		if(activity instanceof BaseActivity) {
			((BaseActivity) activity).startSupportActionMode(new android.support.v7.view.ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
					return false;
				}

				@Override
				public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {

				}
			});
		}
		return false;
	}

}

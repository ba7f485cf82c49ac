/*
 * Adapts a list of swipeable cards, mostly GroupCard instances wrapping CardGroupInfo, for a
 * ListView with multi-choice action mode, swipe-to-dismiss with an undo bar, and animated removal.
 * getView animates cards entering the list and restores views that a removal shrank. A swipe goes
 * through mCallback to removeCard and then to either an OnCardDismissListener or showUndo; onUndo
 * reinserts cards from the id map that setEnableUndo builds. Menu actions start a BatchDiscarder,
 * which waits until every card has finished its slide-and-shrink animation, or until a 2000 ms
 * timeout, before it reports the batch to OnActionItemClickedListener and removes the cards. Swipe
 * is off while the action mode is open and comes back on only after any running batch ends.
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
import android.widget.ProgressBar;

import com.solnerio.activity.BaseActivity;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.widget.LoadMoreView;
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
 * Implements UndoListener so that the undo bar controller created in setEnableUndo calls onUndo
 * back on this adapter. Several loops here treat the last adapter position differently from the
 * cards before it.
 */
public class GroupCardArrayMultiChoiceAdapter extends CardArrayMultiChoiceAdapter implements UndoBarController.UndoListener {
    protected static String TAG = "GroupCardArrayMultiChoiceAdapter";
    /**
     * Delay in milliseconds added per position to the long entry animation in getView. Position 4
     * starts 400 ms late, so the first cards appear one after another.
     */
    public static final int DEBUT_LOADING_START_OFFSET = 100;
    private LoadCardListener mLoadCardListener = null;
    private CardLoadingAnimationListener mCardLoadingAnimationListener = null;
    /**
     * When false, getView uses the long staggered entry animation, if mShouldShowAnim is set. When
     * true, it uses the short entry animation with no offset.
     */
    private boolean enableLoadingAnim = false;
    private LoadMoreView mFooterView;

    public static final int DEBUT_LOADING_COUNT = 6;
    private View mFooterViewPlaceHolder;
    private Menu currentActionMenu;

    /**
     * Highest position that has gone through the entry animation. getView animates only positions
     * above it, so scrolling back up does not replay the animation; -1 means no position has been
     * animated yet.
     */
    private int lastPosition = -1;

    /**
     * Position most recently reinserted by onUndo. getView plays the slide-in animation on that
     * one view and then resets this to -1.
     */
    private int archivedPosition = -1;


    /**
     * Interface to listen the single item dismissal
     */
    public OnCardDismissListener mOnCardDismissListener;

    /**
     * Created once, on the first swipeable card, by setupSwipeableAnimation and then shared by the
     * list and every card view. Other methods cast it to WMSwipeDismissListViewTouchListener.
     */
    protected SwipeDismissListViewTouchListener mOnTouchListener;

    private OnActionModeChangeListener mOnActionModeChangeListener;

    /**
     * In the shown code this value is only stored, read back and reset.
     */
    private int currentAnimatedIndex = -1;

    private OnActionItemClickedListener mOnActionItemClickedListener;

    /**
     * The batch most recently started. reenableSwipe reads its isDiscardingCards flag to decide
     * whether swipe may be turned back on yet.
     */
    private BatchDiscarder batchDiscarder = null;

    /**
     * Milliseconds that BatchDiscarder.startTimer waits before it forces through any card whose
     * animation end has not been reported.
     */
    public static final long DISCARD_ANIMATION_TIMEOUT_DURATION = 2000;

    /**
     * Set when the action mode ends while a batch is still animating. BatchDiscarder.discardCards
     * clears it and re-enables swipe once the batch is done.
     */
    private boolean pendingEnbaleSwipeAction = false;

    /**
     * Callback to dismiss item
     */
    SwipeDismissListViewTouchListener.DismissCallbacks mCallback = new SwipeDismissListViewTouchListener.DismissCallbacks() {

        // Defers to mDismissable. setupSwipeableAnimation ensures mDismissable exists before it
        // installs the touch listener that calls this.
        @Override
        public boolean canDismiss(int position, Card card) {
            return mDismissable.isDismissable(position, card);
        }

        @Override
        public void onDismiss(ListView listViewBase, int[] reverseSortedPositions) {
            // The recovery arrays are sized for every swiped position. removeCard fills only the
            // slots of cards it actually found, in order, so the remaining slots stay 0 and null.
            int[] emptyReversedList = new int[reverseSortedPositions.length];
            String[] emptyIds = new String[reverseSortedPositions.length];
            removeCard(listViewBase, reverseSortedPositions, emptyReversedList, emptyIds);

            // A set OnCardDismissListener takes over completely, so no undo bar appears unless
            // that listener shows one itself.
            if (mOnCardDismissListener != null) {
                mOnCardDismissListener.onCardDismiss(listViewBase, reverseSortedPositions, emptyReversedList, emptyIds);
            } else {
                //Default action to show undo
                showUndo(listViewBase, reverseSortedPositions, emptyReversedList, emptyIds);
            }
        }
    };

    /**
     * Hash codes of card views that discardCard shrank to height 1 and hid. When a recycled view
     * with one of these codes comes back, getView restores its height and visibility and removes
     * the code, so the restore happens once.
     */
    private List<Integer> cardViewToRecover = new ArrayList<Integer>();
    /**
     * In unread-only mode the mark-as-unread action is hidden, and marking cards as read removes
     * them from the list.
     */
    private boolean unreadOnly = false;
    /**
     * These flags set the visibility of the matching action-mode menu items in updateActionMenu.
     * The setters change the flags, but an open menu only changes after updateActionMenu() is
     * called.
     */
    private boolean mEnableArchive;
    private boolean mEnableDelete;
    private boolean mEnableMoveToSpam;
    private boolean mEnableMoveToInbox;
    private boolean mEnableMoveToFolder;
    private boolean mShouldShowAnim;
    /**
     * View handed to WemailUndoBarController in setEnableUndo. Enabling undo while this is null
     * throws.
     */
    private View mUndoBarView;

    public GroupCardArrayMultiChoiceAdapter(Context context, List<Card> cards, View undoBarView, LoadCardListener loadCardListener, boolean enableArchive,
                                            boolean enableDelete, boolean enableMoveToSpam, boolean enableMoveToInbox, boolean enableMoveToFolder, boolean shouldShowAnim) {
        super(context, cards);
        mUndoBarView = undoBarView;
        mLoadCardListener = loadCardListener;
        mEnableArchive = enableArchive;
        mEnableDelete = enableDelete;
        mEnableMoveToSpam = enableMoveToSpam;
        mEnableMoveToInbox = enableMoveToInbox;
        mEnableMoveToFolder = enableMoveToFolder;
        mShouldShowAnim = shouldShowAnim;

        // The field is still null at this point in the constructor, so every adapter creates a
        // plain placeholder View here.
        if (mFooterViewPlaceHolder == null)
            mFooterViewPlaceHolder = new View(getContext());
    }

    @Override
    public Card getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getItemViewType(int position) {

        // Only positions 0 to getCount() - 2 get the superclass view type; the last position and
        // any out-of-range value get type 0. getAllItems and setEnableUndo also stop before the
        // last position.
        if (position < getCount() - 1 && position >= 0) {
            return super.getItemViewType(position);
        } else {
            return 0;
        }
    }

    /**
     * Clears the animation bookkeeping, so the next getView calls replay the entry animation
     * starting from position 0 and use the long staggered variant when mShouldShowAnim is set.
     */
    public void reset() {
        lastPosition = -1;
        currentAnimatedIndex = -1;
        enableLoadingAnim = false;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }


    public void setFooterView(LoadMoreView view) {
        mFooterView = view;
    }

    /**
     * Only a bar that is currently VISIBLE is touched. It is switched to INVISIBLE and straight
     * back, so it ends VISIBLE as before; hidden bars are left alone.
     */
    public static void resumeProgressBarAnimation(ProgressBar progressBar) {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View myView = super.getView(position, convertView, parent);

        // A recycled view that discardCard left at height 1 and INVISIBLE must be restored before
        // reuse. Without this, the card now bound to it would show as an invisible one-pixel row.
        if (cardViewToRecover.contains(myView.hashCode())) {
            //We should recover the height of this card
            ViewGroup.LayoutParams layoutParams = myView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            myView.setVisibility(View.VISIBLE);
            cardViewToRecover.remove(Integer.valueOf(myView.hashCode()));
        }

        // Called for every position on every getView call, including repeated calls for the same
        // position.
        if (mLoadCardListener != null) {
            mLoadCardListener.onCardLoaded(position);
        }

        // Same example, with mShouldShowAnim set and enableLoadingAnim false: position 0 starts at
        // once and position 5 waits 500 ms, both using card_up_from_bottom_long. With
        // enableLoadingAnim true, card_up_from_bottom starts with no offset. Either way the same
        // listener reports the start and end for this position.
        if (position > lastPosition) {
            Animation.AnimationListener animationListener = new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    if (mCardLoadingAnimationListener != null) {
                        mCardLoadingAnimationListener.onCardLoadingStart(position);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mCardLoadingAnimationListener != null) {
                        mCardLoadingAnimationListener.onCardLoadingEnd(position);
                    }
                }
            };

            if (!enableLoadingAnim) {


                if (mShouldShowAnim) {
                    Animation animation;

                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.card_up_from_bottom_long);

                    animation.setStartOffset(position * DEBUT_LOADING_START_OFFSET);
                    animation.setAnimationListener(animationListener);
                    myView.startAnimation(animation);
                }
            } else {

                if (enableLoadingAnim) {
                    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.card_up_from_bottom);
                    animation.setAnimationListener(animationListener);
                    myView.startAnimation(animation);
                }

            }
            lastPosition = position;
        }

        // Only the one position recorded by onUndo gets card_inserted_from_right. The end of that
        // animation is reported through onCardDismissUndoEnd.
        if (position == archivedPosition) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.card_inserted_from_right);

            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mCardLoadingAnimationListener != null) {
                        mCardLoadingAnimationListener.onCardDismissUndoEnd();
                    }
                }
            });
            myView.startAnimation(animation);
            archivedPosition = -1;
        }


        return myView;
    }

    public int getCurrentAnimatedIndex() {
        return currentAnimatedIndex;
    }

    public void setCurrentAnimatedIndex(int currentAnimatedIndex) {
        this.currentAnimatedIndex = currentAnimatedIndex;
    }

    public void setCardLoadingAnimationListener(
            CardLoadingAnimationListener mCardLoadingAnimationListener) {
        this.mCardLoadingAnimationListener = mCardLoadingAnimationListener;
    }


    @Override
    protected void setupSwipeableAnimation(Card card, CardView cardView) {
        // Installs the shared swipe touch listener on the list once, then on each swipeable card
        // view. Non-swipeable card views have their touch listener cleared, because a recycled
        // view may still hold the listener from an earlier card.
        if (card.isSwipeable()) {
            if (mOnTouchListener == null) {

                mOnTouchListener = new WMSwipeDismissListViewTouchListener(
                        mCardListView,
                        mCallback);

                // mDismissable decides, card by card, through canDismiss in mCallback. A default
                // manager is supplied when none was set.
                if (mDismissable == null) {
                    mDismissable = new DefaultDismissableManager();
                }
                mDismissable.setAdapter(this);
                mOnTouchListener.setDismissable(mDismissable);
                // An existing scroll listener is kept as it is. It is only handed the touch
                // listener if it is a SwipeOnScrollListener.
                if (mCardListView.getOnScrollListener() == null) {
                    SwipeOnScrollListener listener = new SwipeOnScrollListener();
                    listener.setTouchListener(mOnTouchListener);
                    mCardListView.setOnScrollListener(listener);
                } else {
                    AbsListView.OnScrollListener onScrollListener = mCardListView
                            .getOnScrollListener();
                    if (onScrollListener instanceof SwipeOnScrollListener)
                        ((SwipeOnScrollListener) onScrollListener)
                                .setTouchListener(mOnTouchListener);
                }

                mCardListView.setOnTouchListener(mOnTouchListener);
            }

            cardView.setOnTouchListener(mOnTouchListener);

        } else {
            cardView.setOnTouchListener(null);
        }
    }

    public int getCurrentTouchAction()
    {
        // Returns -1 until the first swipeable card has created the touch listener.
        return mOnTouchListener!=null? ((WMSwipeDismissListViewTouchListener)mOnTouchListener).getCurrentTouchState():-1;
    }

    public boolean isUnreadOnly() {
        return unreadOnly;
    }

    public void setUnreadOnly(boolean readyOnly) {
        this.unreadOnly = readyOnly;
    }

    public int getSelectedCardCount() {
        return this.getSelectedCards().size();
    }

    /**
     * Positions arrive in reverse sorted order, so removing the highest first keeps the lower
     * positions valid for the following getItem calls. For example, swiped positions [7, 2] remove
     * index 7 and then index 2. Cards are read through the list's own adapter. Each card's
     * OnSwipeListener is called after its removal, and the list is notified once at the end.
     */
    public void removeCard(ListView listViewBase, int[] reverseSortedPositions, int[] mRecoveryPosition, String[] mRecoveryId) {
        int i = 0;
        for (int position : reverseSortedPositions) {
            Card card = null;
            if (listViewBase.getAdapter() != null && listViewBase.getAdapter().getItem(position) instanceof Card) {
                card = (Card) listViewBase.getAdapter().getItem(position);
            }
            if (card != null) {
                mRecoveryPosition[i] = position;
                mRecoveryId[i] = card.getId();
                i++;
                remove(card);
                if (card.getOnSwipeListener() != null) {
                    card.getOnSwipeListener().onSwipe(card);
                }
            } else {
                LogUtil.e(TAG, "Error on swipe action. Impossible to retrieve the card from position");
            }
        }
        notifyDataSetChanged();
    }

    public void showUndo(ListView listViewBase, int[] reverseSortedPositions, int[] mRecoveryPosition, String[] mRecoveryId) {
        // Does nothing unless undo is enabled and a controller exists. The message comes from the
        // UI elements when they return non-empty text. Otherwise the plural list_card_undo_items
        // is formatted with the number of swiped positions, so two swiped cards pass 2 as both the
        // quantity and the argument. The UndoCard token carries the recovery arrays back to
        // onUndo.
        if (this.isEnableUndo() && mUndoBarController != null) {
            UndoCard uc = new UndoCard(mRecoveryPosition, mRecoveryId);
            String message = null;
            if (this.getUndoBarController().getUndoBarUIElements() != null) {
                message = this.getUndoBarController().getUndoBarUIElements().getMessageUndo(this, mRecoveryId, mRecoveryPosition);
            }
            if (TextUtils.isEmpty(message)) {
                if (getContext() != null) {
                    Resources resources = getContext().getResources();
                    if (resources != null)
                        message = resources.getQuantityString(R.plurals.list_card_undo_items, reverseSortedPositions.length, reverseSortedPositions.length);
                }
            }
            mUndoBarController.showUndoBar(
                    false,
                    message,
                    uc);
        }
    }

    public void undo() {
        if (mUndoBarController != null) {
        }
    }

    @Override
    public void onUndo(Parcelable token) {

        // Walks the recovery slots from last to first, so the lowest position goes back first.
        // With recovered positions [7, 2], index 2 is inserted and then index 7, and each card
        // lands where it was. Cards are looked up by id in mInternalObjects, so a card missing
        // there is skipped. archivedPosition ends at the last reinserted position, so only that
        // view plays the slide-in animation.
        if (token != null) {
            UndoCard uc = (UndoCard) token;
            int[] mRecoveryPosition = uc.itemPosition;
            String[] mRecoveryId = uc.itemId;

            if (mRecoveryPosition != null) {
                int position;
                Card card = null;
                for (int i = mRecoveryPosition.length - 1; i >= 0; i--) {
                    position = mRecoveryPosition[i];
                    String recoveryId = mRecoveryId[i];

                    if (recoveryId == null) {
                        LogUtil.d(TAG, "You have to set a id value to use the undo action");
                    } else {
                        card = mInternalObjects.get(recoveryId);

                        if (card != null) {
                            insert(card, position);
                            archivedPosition = position;
                            notifyDataSetChanged();

                            if (card.getOnUndoSwipeListListener() != null) {
                                card.getOnUndoSwipeListListener().onUndoSwipe(card);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Get the complete list of cards dismissed
     */
    public List<Card> getDismissedCards(Parcelable token) {
        // Returns null for a null token or an empty id array. Otherwise it returns the cards found
        // by id in mInternalObjects, in reverse slot order. Null ids and ids not in the map are
        // skipped, so the list can be shorter than the token.
        if (token != null) {
            UndoCard uc = (UndoCard) token;
            String[] mRecoveryId = uc.itemId;
            if (mRecoveryId != null && mRecoveryId.length != 0) {
                List<Card> dismissedCards = new ArrayList<Card>();
                for (int i = mRecoveryId.length - 1; i >= 0; i--) {
                    String recoveryId = mRecoveryId[i];
                    if (recoveryId == null) {
                        LogUtil.d(TAG, "You have to set a id value to get this dismissed card");
                    } else {
                        Card card = mInternalObjects.get(recoveryId);
                        if (card != null)
                            dismissedCards.add(card);

                    }
                }
                return dismissedCards;
            }
        }
        return null;
    }

    /**
     * Enables or disables undo for the cards of this list.
     * <p>
     * Undo uses {@link it.gmariotti.cardslib.library.view.listener.UndoBarController}
     * </p>
     *
     * @param enableUndo , Initialize undo
     */
    @Override
    public void setEnableUndo(boolean enableUndo) {
        this.mEnableUndo = enableUndo;
        // Enabling rebuilds the id-to-card map from the cards present now, again skipping the last
        // position; onUndo and getDismissedCards only find cards through these ids. Cards are
        // keyed by getId, so for two cards with the same id only the later one is kept.
        if (mEnableUndo) {
            mInternalObjects = new HashMap<String, Card>();
            for (int i = 0; i < getCount() - 1; i++) {
                Card card = getItem(i);
                mInternalObjects.put(card.getId(), card);
            }

            // The controller is created only once. Later calls with true rebuild the map but keep
            // the existing controller and its listener. A null undo bar view makes this throw
            // IllegalArgumentException.
            if (mUndoBarController == null) {

                if (mUndoBarUIElements == null) {
                    mUndoBarUIElements = new UndoBarController.DefaultUndoBarUIElements();
                }
                if (mUndoBarView == null) {
                    LogUtil.e(TAG, "Undo bar not available");
                    throw new IllegalArgumentException("Undo bar not available");
                }
                if (mUndoBarView != null) {
                    mUndoBarController = new WemailUndoBarController(mUndoBarView, this, mUndoBarUIElements);
                    ((WemailUndoBarController) mUndoBarController).setUndoBarControllerListener(new WemailUndoBarController.UndoBarControllerListener() {
                        @Override
                        public void onUndoBarShown() {
                            if (mCardLoadingAnimationListener != null) {
                                DebugLogger.e("swipe - onCardDismissStart");
                                mCardLoadingAnimationListener.onCardDismissStart();
                            }
                        }

                        @Override
                        public void onUndoBarHidden(boolean undoPressed, Parcelable token) {
                            if (mCardLoadingAnimationListener != null) {
                                // When undo was pressed, null is passed instead of the dismissed
                                // cards. Otherwise the cards named by the token are looked up and
                                // passed.
                                List<Card> dismissedCards = undoPressed ? null : getDismissedCards(token);
                                DebugLogger.e("swipe - onCardDismissEnd");
                                mCardLoadingAnimationListener.onCardDismissEnd(undoPressed, dismissedCards);
                            }
                        }

                        @Override
                        public void onUndoBarReplaced(Parcelable token) {
                            if (mCardLoadingAnimationListener != null) {
                                List<Card> dismissedCards = getDismissedCards(token);
                                mCardLoadingAnimationListener.onCardDismissReplaced(dismissedCards);
                            }
                        }
                    });
                }


            }
        } else {
            // Disabling drops the controller, so showUndo and dismissCardListUndoBarIfAny do
            // nothing until undo is enabled again.
            mUndoBarController = null;
        }
    }

    public void dismissCardListUndoBarIfAny() {
        // Closes a pending undo bar before a new batch action starts. Only a
        // WemailUndoBarController can be dismissed this way.
        if (mUndoBarController != null && mUndoBarController instanceof WemailUndoBarController) {
            ((WemailUndoBarController) mUndoBarController).dismissUndoBar();
        }
    }

    public boolean isEnableLoadingAnim() {
        return enableLoadingAnim;
    }

    public void setEnableLoadingAnim(boolean enableLoadingAnim) {
        this.enableLoadingAnim = enableLoadingAnim;
    }

    public void setEnableMoveToInbox(boolean enableMoveToInbox) {
        mEnableMoveToInbox = enableMoveToInbox;
    }

    public void setEnableMoveToFolder(boolean enableMoveToFolder) {
        mEnableMoveToFolder = enableMoveToFolder;
    }

    public void setEnableArchive(boolean enableArchive) {
        mEnableArchive = enableArchive;
    }

    public void setEnableDelete(boolean enableDelete) {
        mEnableDelete = enableDelete;
    }

    public void setEnableMoveToSpam(boolean enableMoveToSpam) {
        mEnableMoveToSpam = enableMoveToSpam;
    }

    private void updateActionMenu(Menu menu) {
        // The social-promotion item is always hidden and mark-as-read is always shown.
        // Mark-as-unread is hidden in unread-only mode, and the other items follow the mEnable
        // flags. The menu must contain every item named here, because the findItem results are
        // used without a null check.
        menu.findItem(R.id.action_move_to_inbox).setVisible(mEnableMoveToInbox);
        menu.findItem(R.id.action_move_to_social_promotion).setVisible(false);
        menu.findItem(R.id.action_mark_group_as_read).setVisible(true);
        if (unreadOnly) {
            menu.findItem(R.id.action_mark_group_as_unread).setVisible(false);
        } else {
            menu.findItem(R.id.action_mark_group_as_unread).setVisible(true);
        }
        menu.findItem(R.id.action_move_to_folder).setVisible(mEnableMoveToFolder);
        menu.findItem(R.id.action_archive).setVisible(mEnableArchive);
        menu.findItem(R.id.action_delete).setVisible(mEnableDelete);
        menu.findItem(R.id.action_move_to_spam).setVisible(mEnableMoveToSpam);
    }

    public void updateActionMenu() {
        // Refreshes the open action menu after the flags change. It does nothing outside action
        // mode, because currentActionMenu is only set between onCreateActionMode and
        // onDestroyActionMode.
        if (currentActionMenu != null) {
            updateActionMenu(currentActionMenu);
        }
    }

    public void setOnActionModeChangeListener(OnActionModeChangeListener mOnActionModeChangeListener) {
        this.mOnActionModeChangeListener = mOnActionModeChangeListener;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflates the group actions and keeps the menu for later refreshes. It also turns swipe
        // off, so a swipe cannot remove cards while they are being selected.
        super.onCreateActionMode(mode, menu);
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.group_list_long_click_actions, menu);

        currentActionMenu = menu;

        updateActionMenu(menu);
        if (mOnTouchListener != null) {
            ((WMSwipeDismissListViewTouchListener) mOnTouchListener).setSwipeEnable(false);
        }
        if (mOnActionModeChangeListener != null) {
            mOnActionModeChangeListener.onCreateActionMode(mode);
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Swipe comes back at once, or only after the running batch finishes if cards are still
        // animating.
        reenableSwipe();

        if (mOnActionModeChangeListener != null) {
            mOnActionModeChangeListener.onDestroyActionMode(mode);
        }

        currentActionMenu = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework that the menu was not changed here.
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        // Actions that move cards close any undo bar and start an animated batch; the batch
        // reports the cards to the listener once they have left the list. Marking actions that do
        // not change the list go straight to the listener. The method returns true for every
        // listed id, even when nothing was done.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_delete: {
                dismissCardListUndoBarIfAny();
                discardSelectedItems(mode, item.getItemId(), R.anim.card_removed_to_right);
                handled = true;
                break;
            }
            case R.id.action_archive: {
                dismissCardListUndoBarIfAny();
                discardSelectedItems(mode, item.getItemId(), R.anim.card_removed_to_right);
                handled = true;
                break;
            }
            case R.id.action_move_to_inbox: {
                dismissCardListUndoBarIfAny();
                discardSelectedItems(mode, item.getItemId(), R.anim.card_removed_to_right);
                handled = true;
                break;
            }
            case R.id.action_move_to_social_promotion: {
                dismissCardListUndoBarIfAny();
                discardSelectedItems(mode, item.getItemId(), R.anim.card_removed_to_right);
                handled = true;
                break;
            }
            case R.id.action_move_to_folder: {
                // Move-to-folder only asks the listener to choose a folder, passing the account of
                // the first selected card, so at least one card must be selected. The move itself
                // happens later through moveCardsToFolder.
                ArrayList<Card> cards = getSelectedCards();
                GroupCard card = (GroupCard) cards.get(0);
                if (mOnActionItemClickedListener != null) {
                    mOnActionItemClickedListener.onMoveToSelected(mode, card.getGroupInfo().getAccount());
                }
                handled = true;
                break;
            }
            case R.id.action_mark_group_as_read: {
                // In unread-only mode a card marked read leaves the list. It is therefore
                // discarded with the left-sliding animation and reported by BatchDiscarder.
                // Otherwise the card is only marked and stays.
                if (unreadOnly) {
                    dismissCardListUndoBarIfAny();
                    discardSelectedItems(mode, item.getItemId(), R.anim.card_removed_to_left);
                } else {
                    markSelectedItemsAsRead(mode, null);
                }

                handled = true;
                break;
            }
            case R.id.action_mark_group_as_unread: {
                // In unread-only mode this item is hidden, and a click here is still reported as
                // handled.
                if (!unreadOnly) {
                    markSelectedItemsAsUnread(mode, null);
                }
                handled = true;
                break;
            }
            case R.id.action_move_to_spam: {
                dismissCardListUndoBarIfAny();
                discardSelectedItems(mode, item.getItemId(), R.anim.card_removed_to_right);

                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        return handled;
    }

    /**
     * Runs the same batch as discardSelectedItems, but the non-empty folder makes
     * BatchDiscarder.discardCards call onMoveToFolder instead of updateDataSource. The selection
     * is copied first, because the discarder removes cards from its own list as they finish.
     */
    public void moveCardsToFolder(ActionMode mode, String toFolder) {
        dismissCardListUndoBarIfAny();
        ArrayList<Card> cards = getSelectedCards();
        if (mBatchDiscardCardListener != null) {
            mBatchDiscardCardListener.onBatchDiscardStart();
        }

        ArrayList<Card> discardingCards = new ArrayList<Card>();
        discardingCards.addAll(cards);
        this.batchDiscarder = new BatchDiscarder(discardingCards, mode, R.id.action_move_to_folder, toFolder);
        for (Card c : cards) {
            discardCard(c, R.anim.card_removed_to_right, batchDiscarder);
        }



        // startTimer runs before finish on purpose. When ending the mode reaches reenableSwipe,
        // isDiscardingCards already shows whether cards are still animating, so the swipe
        // re-enable is deferred.
        batchDiscarder.startTimer();
        mode.finish();
    }

    /**
     * Discards every card except the last position with the right-sliding animation. With menu id
     * -1 and no folder, updateDataSource matches no case, so the cards are only removed from the
     * adapter and no action listener is called. The batch listener still gets start and finish.
     */
    public void removeAllCards() {
        dismissCardListUndoBarIfAny();
        ArrayList<Card> cards = getAllItems();
        if (mBatchDiscardCardListener != null) {
            mBatchDiscardCardListener.onBatchDiscardStart();
        }

        ArrayList<Card> discardingCards = new ArrayList<Card>();
        discardingCards.addAll(cards);
        this.batchDiscarder = new BatchDiscarder(discardingCards, null, -1, null);
        for (Card c : cards) {
            discardCard(c, R.anim.card_removed_to_right, batchDiscarder);
        }

        batchDiscarder.startTimer();
    }

    public ArrayList<Card> getAllItems() {
        // Collects positions 0 to getCount() - 2, leaving out the last position.
        ArrayList<Card> result = new ArrayList<Card>(getCount() - 1);
        for (int i = 0; i < getCount() - 1; i++) {
            result.add(getItem(i));
        }

        return result;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked, CardView cardView, Card card) {

    }

    public void setOnActionItemClickedListener(OnActionItemClickedListener mOnActionItemClickedListener) {
        this.mOnActionItemClickedListener = mOnActionItemClickedListener;
    }

    private void archiveSelectedItems(ArrayList<Card> cards) {
        // Every card here must be a GroupCard, or the cast throws. Each card's CardGroupInfo goes
        // into the array in list order. The delete, inbox, social-promotion, folder and spam
        // helpers below build their arrays the same way.
        CardGroupInfo[] selectedItems = new CardGroupInfo[cards.size()];
        for (int i = 0; i < cards.size(); i++) {
            GroupCard card = (GroupCard) cards.get(i);
            selectedItems[i] = card.getGroupInfo();
        }
        if (mOnActionItemClickedListener != null) {
            mOnActionItemClickedListener.onArchive(selectedItems);
        } else {
            LogUtil.e(TAG, "mOnActionItemClickedListener is null in GrouCardArrayMultiChoiceAdapter");
        }
    }

    private void deleteSelectedItems(ArrayList<Card> cards) {
        CardGroupInfo[] selectedItems = new CardGroupInfo[cards.size()];
        for (int i = 0; i < cards.size(); i++) {
            GroupCard card = (GroupCard) cards.get(i);
            selectedItems[i] = card.getGroupInfo();
        }
        if (mOnActionItemClickedListener != null) {
            mOnActionItemClickedListener.onDelete(selectedItems);
        } else {
            LogUtil.e(TAG, "mOnActionItemClickedListener is null in GrouCardArrayMultiChoiceAdapter");
        }
    }

    private void moveSelectedItemsToInbox(ArrayList<Card> cards) {
        CardGroupInfo[] selectedItems = new CardGroupInfo[cards.size()];
        for (int i = 0; i < cards.size(); i++) {
            GroupCard card = (GroupCard) cards.get(i);
            selectedItems[i] = card.getGroupInfo();
        }
        if (mOnActionItemClickedListener != null) {
            mOnActionItemClickedListener.onMoveToInbox(selectedItems);
        } else {
            LogUtil.e(TAG, "mOnActionItemClickedListener is null in GrouCardArrayMultiChoiceAdapter");
        }
    }

    private void moveSelectedItemsToSP(ArrayList<Card> cards) {
        CardGroupInfo[] selectedItems = new CardGroupInfo[cards.size()];
        for (int i = 0; i < cards.size(); i++) {
            GroupCard card = (GroupCard) cards.get(i);
            selectedItems[i] = card.getGroupInfo();
        }
        if (mOnActionItemClickedListener != null) {
            mOnActionItemClickedListener.onMoveToSocialPromotion(selectedItems);
        } else {
            LogUtil.e(TAG, "mOnActionItemClickedListener is null in GrouCardArrayMultiChoiceAdapter");
        }
    }


    private void discardSelectedItems(ActionMode mode, int actionItemId, int animResId) {
        // Starts one BatchDiscarder for all selected cards, animates each with animResId, then
        // ends the action mode. The listener action for actionItemId runs only when the batch
        // completes or times out. Cards without a current view report failure at once but still
        // count toward the batch.
        ArrayList<Card> cards = getSelectedCards();
        if (mBatchDiscardCardListener != null) {
            mBatchDiscardCardListener.onBatchDiscardStart();
        }

        ArrayList<Card> discardingCards = new ArrayList<Card>();
        discardingCards.addAll(cards);
        this.batchDiscarder = new BatchDiscarder(discardingCards, mode, actionItemId);
        for (Card c : cards) {
            discardCard(c, animResId, batchDiscarder);
        }

        batchDiscarder.startTimer();
        mode.finish();
    }

    private void markSelectedItemsAsRead(ActionMode mode, ArrayList<Card> cards) {
        // With a mode, the current selection is used and the mode is finished afterwards. With a
        // null mode, as BatchDiscarder calls it after the mode has ended, the passed cards are
        // used and no mode is touched. A null mode together with null cards would throw.
        ArrayList<Card> selectedCards = cards;
        if (mode != null)
            selectedCards = getSelectedCards();
        CardGroupInfo[] selectedItems = new CardGroupInfo[selectedCards.size()];
        for (int i = 0; i < selectedCards.size(); i++) {
            GroupCard GroupCard = (GroupCard) selectedCards.get(i);
            selectedItems[i] = GroupCard.getGroupInfo();
        }
        if (mOnActionItemClickedListener != null) {
            mOnActionItemClickedListener.onMarkAsRead(selectedItems);
        }
        if (mode != null)
            mode.finish();
    }

    private void markSelectedItemsAsUnread(ActionMode mode, ArrayList<Card> cards) {
        // Follows the same rules as markSelectedItemsAsRead and reports onMarkAsUnread.
        ArrayList<Card> selectedCards = cards;
        if (mode != null)
            selectedCards = getSelectedCards();
        CardGroupInfo[] selectedItems = new CardGroupInfo[selectedCards.size()];
        for (int i = 0; i < selectedCards.size(); i++) {
            GroupCard GroupCard = (GroupCard) selectedCards.get(i);
            selectedItems[i] = GroupCard.getGroupInfo();
        }
        if (mOnActionItemClickedListener != null) {
            mOnActionItemClickedListener.onMarkAsUnread(selectedItems);
        }
        if (mode != null)
            mode.finish();
    }

    private void moveSelectedItemsToFolder(ArrayList<Card> cards, String toFolder) {
        CardGroupInfo[] selectedItems = new CardGroupInfo[cards.size()];
        for (int i = 0; i < cards.size(); i++) {
            GroupCard card = (GroupCard) cards.get(i);
            selectedItems[i] = card.getGroupInfo();
        }

        if (mOnActionItemClickedListener != null)
            mOnActionItemClickedListener.onMoveToFolder(selectedItems, toFolder);
    }

    private void moveSelectedItemsToSpam(ArrayList<Card> cards) {
        CardGroupInfo[] selectedItems = new CardGroupInfo[cards.size()];
        for (int i = 0; i < cards.size(); i++) {
            GroupCard card = (GroupCard) cards.get(i);
            selectedItems[i] = card.getGroupInfo();
        }

        if (mOnActionItemClickedListener != null)
            mOnActionItemClickedListener.onMoveToSpam(selectedItems);
    }

    public void discardCard(final Card card, int animRes, final DiscardCardListener listener) {
        // Runs two animations in sequence. First the view animation animRes plays on the card
        // view; when it ends, a ValueAnimator shrinks the view height from its current value to 1
        // px over the platform medium animation time, and the view is set INVISIBLE as the shrink
        // starts. Only when the shrink ends is the card removed and success reported.
        final CardView cardView = card.getCardView();
        
        // A card with no view cannot be animated, and neither can one whose view now shows another
        // card after recycling. In those cases failure is reported at once, so a batch still
        // reaches its count.
        if (cardView == null) {
            if (card instanceof GroupCard) {
                LogUtil.d(TAG, "no cardView!!! - " + ((GroupCard) card).getGroupInfo().getLatestSubject());
            }
            if (listener != null) {
                listener.onDiscardReady(card, false);
            }

            return;
        }
        
        if (!card.equals(cardView.getCard())) {
            if (card instanceof GroupCard) {
                LogUtil.d(TAG, "cardView has bound to another card already!!! - " + ((GroupCard) card).getGroupInfo().getLatestSubject());
            }
            if (listener != null) {
                listener.onDiscardReady(card, false);
            }

            return;
        }

        Animation cardanim = AnimationUtils.loadAnimation(mContext, animRes);
        final ViewGroup.LayoutParams lp = cardView.getLayoutParams();
        // Example: a 200 px card shrinks through heights from 200 down to 1, and the update
        // listener writes each value back into the layout params.
        final ValueAnimator animator = ValueAnimator.ofInt(cardView.getHeight(), 1).setDuration(getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));

        final GroupCardArrayMultiChoiceAdapter adapter = this;

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (card instanceof GroupCard) {
                    LogUtil.d(TAG, "discard groupCard animation end!!! - " + ((GroupCard) card).getGroupInfo().getLatestSubject());
                } else {
                    LogUtil.d(TAG, "discard qCard animation end!!!");
                }
                adapter.remove(card);
                if (listener != null) {
                    listener.onDiscardReady(card, true);
                }
                // remember the shrunk card view so getView can restore its height when it is reused
                adapter.cardViewToRecover.add(cardView.hashCode());
            }

            @Override
            public void onAnimationStart(Animator animation) {                
                cardView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                LogUtil.d(TAG, "Animation cancel!!!");
                super.onAnimationCancel(animation);
            }
        });
        
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                cardView.setLayoutParams(lp);
            }
        });

        cardanim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animator.start();
            }
        });
        
        // Tells the listener which view is animating before the animation starts, so
        // BatchDiscarder can record the view's hash code for the timeout fallback in
        // checkAllAnimationEnd.
        if (listener != null) {
            listener.onDiscardAnimationStart(card, cardView);
        }
        cardView.startAnimation(cardanim);
    }

    public void forceClearAnimation(Card card, int transformedViewCode) {
        // Removes a card whose animation end never arrived and marks its view, identified by hash
        // code, for restoring in getView, just as the animator's end would have done.
        remove(card);
        cardViewToRecover.add(transformedViewCode);
    }

    private String formatCheckedCard() {
        // Builds one line per checked list position. Checked positions 1 and 4 give a newline
        // followed by Position=1, then a newline followed by Position=4. Unchecked entries in the
        // sparse array are skipped.
        SparseBooleanArray temp = mCardListView.getCheckedItemPositions();
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < temp.size(); i++) {
            if (temp.valueAt(i))
                result.append("\nPosition=" + temp.keyAt(i));
        }

        return result.toString();
    }

    /**
     * Receives the CardGroupInfo of the affected GroupCards after their removal animations end.
     * Two cases differ: mark-as-read and mark-as-unread outside unread-only mode come straight
     * from the menu, and onMoveToSelected gets the first selected card's account as its string
     * argument.
     */
    public interface OnActionItemClickedListener {
        void onArchive(CardGroupInfo[] selectedItems);

        void onDelete(CardGroupInfo[] selectedItems);

        void onMarkAsRead(CardGroupInfo[] selectedItems);

        void onMarkAsUnread(CardGroupInfo[] selectedItems);

        void onMoveToInbox(CardGroupInfo[] selectedItems);

        void onMoveToSocialPromotion(CardGroupInfo[] selectedItems);

        void onMoveToFolder(CardGroupInfo[] cards, String toFolder);

        void onMoveToSpam(CardGroupInfo[] selectedItems);

        void onMoveToSelected(ActionMode actionMode, String folderName);
    }

    private void reenableSwipe() {
        // While a batch is still animating, this only sets the pending flag, and
        // BatchDiscarder.discardCards calls it again when the batch ends. Otherwise swipe is
        // enabled right away. Nothing happens before a touch listener exists.
        if (mOnTouchListener != null) {
            if (batchDiscarder != null && batchDiscarder.isDiscardingCards) {
                this.pendingEnbaleSwipeAction = true;
            } else {
                ((WMSwipeDismissListViewTouchListener) mOnTouchListener).setSwipeEnable(true);
            }
        }
    }

    public interface OnActionModeChangeListener {
        void onCreateActionMode(ActionMode actionMode);

        void onDestroyActionMode(ActionMode actionMode);

    }

    /**
     * Called from getView with each position as it is bound, including repeated calls for the same
     * position.
     */
    public interface LoadCardListener {
        public void onCardLoaded(int position);
    }

    /**
     * Loading start and end come from the entry animation in getView. Dismiss start, end and
     * replaced come from the undo bar listener set in setEnableUndo. Undo end comes from the
     * slide-in animation after onUndo.
     */
    public interface CardLoadingAnimationListener {
        public void onCardLoadingStart(int position);

        public void onCardLoadingEnd(int position);

        public void onCardDismissStart();

        public void onCardDismissEnd(boolean undoClicked, List<Card> c);

        public void onCardDismissReplaced(List<Card> dismissedCards);

        public void onCardDismissUndoEnd();
    }

    /**
     * Tracks one batch of card discards. It expects one onDiscardReady per card, successful or
     * not, and when the count is reached it reports the whole batch once. startTimer arms a 2000
     * ms fallback that finishes the batch with whatever cards are still pending.
     */
    public class BatchDiscarder implements DiscardCardListener {

        /**
         * Number of cards the batch started with; completion compares the size of discardedCards
         * against it.
         */
        private int count = 0;
        /**
         * Cards not yet reported ready. It shrinks as onDiscardReady calls arrive and is the
         * caller's copy of the selection.
         */
        private ArrayList<Card> discardingCards = null;
        private ArrayList<Card> discardedCards = new ArrayList<Card>();

        /**
         * Hash code of each card's view, recorded when its animation starts and dropped when the
         * card is ready. The timeout uses these codes to restore views.
         */
        private HashMap<Card, Integer> transformedViewCodeMap = new HashMap<Card, Integer>();

        private boolean isDiscardingCards = false;
        private int menuItemId = 0;
        private String toFolder;

        public BatchDiscarder(ArrayList<Card> discardingCards, ActionMode mode, int menuItemId) {
            this(discardingCards, mode, menuItemId, null);
        }

        public BatchDiscarder(ArrayList<Card> discardingCards, ActionMode mode, int menuItemId, String toFolder) {
            this.discardingCards = discardingCards;
            this.count = discardingCards != null ? discardingCards.size() : 0;
            this.menuItemId = menuItemId;
            this.toFolder = toFolder;
        }

        @Override
        public void onDiscardReady(Card card, boolean success) {
            // Failures count the same as successes, so a batch always completes once every card
            // has reported. Example: of three cards, one without a view reports false immediately
            // and two report true after their animations. The third report brings discardedCards
            // to 3, and the batch is handled.
            discardedCards.add(card);
            if (this.discardingCards != null && this.discardingCards.contains(card))
                this.discardingCards.remove(card);

            transformedViewCodeMap.remove(card);
            if (discardedCards.size() == count) {
                //all animation is ready
                discardCards(discardedCards);
            }
        }

        private void discardCards(ArrayList<Card> cards) {
            // Tells the batch listener the batch has finished. It then sends the cards to the
            // action listener, as a folder move when a folder was given and otherwise by menu id,
            // and removes each card from the adapter again. Finally it clears the discarding flag
            // and then applies any deferred swipe re-enable.
            if(mBatchDiscardCardListener!=null)
            {
                mBatchDiscardCardListener.onBatchDiscardFinish();
            }
            if (TextUtils.isEmpty(toFolder)) {
                updateDataSource(cards);
            } else {
                moveSelectedItemsToFolder(cards, toFolder);
            }

            for (Card c : cards) {
                remove(c);
            }

            this.isDiscardingCards = false;
            if (pendingEnbaleSwipeAction) {
                pendingEnbaleSwipeAction = false;
                reenableSwipe();
            }
        }

        private void updateDataSource(ArrayList<Card> cards) {
            // Maps the menu id to one listener call. The mark cases pass a null mode, so the
            // already finished action mode is not touched, and they act only in unread-only mode.
            // An id of -1 or any unknown id does nothing.
            switch (menuItemId) {
                case R.id.action_delete:
                    deleteSelectedItems(cards);
                    break;
                case R.id.action_archive:
                    archiveSelectedItems(cards);
                    break;
                case R.id.action_move_to_inbox:
                    moveSelectedItemsToInbox(cards);
                    break;
                case R.id.action_mark_group_as_read: {
                    if (unreadOnly)
                        markSelectedItemsAsRead(null, cards);
                }
                break;
                case R.id.action_mark_group_as_unread: {
                    if (unreadOnly)
                        markSelectedItemsAsUnread(null, cards);
                }
                break;
                case R.id.action_move_to_social_promotion:
                    moveSelectedItemsToSP(cards);
                    break;
                case R.id.action_move_to_spam:
                    moveSelectedItemsToSpam(cards);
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
            // Sets isDiscardingCards only if some cards are still pending; if every card failed at
            // once, the batch has already finished and the flag stays false. The Handler binds to
            // the calling thread's Looper, so this must run on a Looper thread such as the main
            // thread.
            this.isDiscardingCards = discardedCards.size() < count;
            // ensure it works after 2 secs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAllAnimationEnd();
                }
            }, DISCARD_ANIMATION_TIMEOUT_DURATION);
        }

        protected void checkAllAnimationEnd() {
            // Does nothing when every card reported in time. Otherwise each pending card with a
            // recorded view is removed and its view marked for recovery. The pending and finished
            // cards are then merged, the batch is finished once with all of them, and the lists
            // are cleared afterwards.
            if (discardingCards != null && discardingCards.size() > 0) {
                LogUtil.d(TAG, "animation end listener not fired!!!");
                for (Card c : discardingCards) {

                    if (transformedViewCodeMap.containsKey(c)) {
                        int transformedViewCode = transformedViewCodeMap.get(c);
                        forceClearAnimation(c, transformedViewCode);
                    }
                }

                discardingCards.addAll(discardedCards);
                discardCards(discardingCards);
                discardedCards.clear();
                transformedViewCodeMap.clear();
            }
        }

        public boolean isDiscardingCards() {
            return this.isDiscardingCards;
        }
    }

    /**
     * discardCard calls onDiscardAnimationStart just before animating. It calls onDiscardReady
     * once, with true when the card is gone or false when it could not be animated.
     */
    public interface DiscardCardListener {
        void onDiscardReady(Card card, boolean success);

        void onDiscardAnimationStart(Card card, CardView cardView);
    }

    /**
     * Told when a batch starts, before any animation, and again when BatchDiscarder finishes the
     * batch.
     */
    BatchDiscardCardListener mBatchDiscardCardListener = null;

    public void setBatchDiscardCardListener(BatchDiscardCardListener b) {
        this.mBatchDiscardCardListener = b;
    }

    public interface BatchDiscardCardListener {
        void onBatchDiscardStart();

        void onBatchDiscardFinish();
    }

    @Override
    public boolean startActionMode(Activity activity) {

        if(activity instanceof BaseActivity) {
            ((BaseActivity)activity).startSupportActionMode(new android.support.v7.view.ActionMode.Callback() {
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
    /**
     * Interface for listening when a card is been dismissed
     */

    public interface OnCardDismissListener {
        /**
         * Receives the swiped positions and the recovery arrays filled by removeCard, after the
         * cards have been removed. When this listener is set, showUndo is not called.
         */
        void onCardDismiss(ListView cardListView, int[] reverseSortedPositions, int[] mRecoveryPosition,String[] mRecoveryId);
    }

}

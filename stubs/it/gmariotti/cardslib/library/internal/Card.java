// Stand-in for cardslib (it.gmariotti.cardslib.library): the card model. Holds the main inner layout (from BaseCard), an
// optional CardHeader and CardExpand, the state flags (expanded, swipeable, clickable, checkable, ...), the CardView it is
// bound to and the listeners. CardView builds the card's views from it; the adapters read the flags and listeners.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.base.BaseCard;
import it.gmariotti.cardslib.library.view.CardView;

/**
 * Holds a card's header, expand area, bound CardView, state flags and listeners as plain fields
 * that other code sets and reads. Setting a click listener also sets clickable to whether the
 * listener is non-null. doCollapse goes through the CardView only when that view shows this card;
 * otherwise it just clears the expanded flag. setShadow and setLongClickable only store their
 * flags here, with no isShadow or isLongClickable getter to read them, unlike cardslib, which has
 * both.
 */
public class Card extends BaseCard {

    public interface OnCardClickListener {
        void onClick(Card card, View view);
    }

    public interface OnSwipeListener {
        void onSwipe(Card card);
    }

    public interface OnUndoSwipeListListener {
        void onUndoSwipe(Card card);
    }

    public interface OnExpandAnimatorStartListener {
        void onExpandStart(Card card);
    }

    public interface OnCollapseAnimatorStartListener {
        void onCollapseStart(Card card);
    }

    public interface OnCollapseAnimatorEndListener {
        void onCollapseEnd(Card card);
    }

    protected CardHeader mCardHeader;

    protected CardExpand mCardExpand;

    private CardView mCardView;

    private ViewToClickToExpand mViewToClickToExpand;

    private boolean mIsExpanded = false;

    private boolean mIsShadow = true;

    private boolean mIsSwipeable = false;

    private boolean mIsClickable = false;

    private boolean mIsCheckable = true;

    private boolean mIsLongClickable = false;

    private OnCardClickListener mOnClickListener;

    private OnSwipeListener mOnSwipeListener;

    private OnUndoSwipeListListener mOnUndoSwipeListListener;

    private OnExpandAnimatorStartListener mOnExpandAnimatorStartListener;

    private OnCollapseAnimatorStartListener mOnCollapseAnimatorStartListener;

    private OnCollapseAnimatorEndListener mOnCollapseAnimatorEndListener;

    public Card(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public void addCardHeader(CardHeader cardHeader) {
        mCardHeader = cardHeader;
        if (cardHeader != null) {
            cardHeader.setParentCard(this);
        }
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    public void addCardExpand(CardExpand cardExpand) {
        mCardExpand = cardExpand;
        if (cardExpand != null) {
            cardExpand.setParentCard(this);
        }
    }

    public CardExpand getCardExpand() {
        return mCardExpand;
    }

    public CardView getCardView() {
        return mCardView;
    }

    public void setCardView(CardView cardView) {
        mCardView = cardView;
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public void setExpanded(boolean expanded) {
        mIsExpanded = expanded;
    }

    /**
     * Collapses the expand area, animated when the card is shown in its CardView.
     */
    public void doCollapse() {
        if (mCardView != null && mCardView.getCard() == this) {
            mCardView.doCollapse();
        } else {
            mIsExpanded = false;
        }
    }

    public void setViewToClickToExpand(ViewToClickToExpand viewToClickToExpand) {
        mViewToClickToExpand = viewToClickToExpand;
    }

    public ViewToClickToExpand getViewToClickToExpand() {
        return mViewToClickToExpand;
    }

    public void setShadow(boolean shadow) {
        mIsShadow = shadow;
    }

    public boolean isSwipeable() {
        return mIsSwipeable;
    }

    public void setSwipeable(boolean swipeable) {
        mIsSwipeable = swipeable;
    }

    public boolean isClickable() {
        return mIsClickable;
    }

    public void setClickable(boolean clickable) {
        mIsClickable = clickable;
    }

    public boolean isCheckable() {
        return mIsCheckable;
    }

    public void setCheckable(boolean checkable) {
        mIsCheckable = checkable;
    }

    public void setLongClickable(boolean longClickable) {
        mIsLongClickable = longClickable;
    }

    /**
     * Setting a listener makes the card clickable; setClickable turns that off and on again.
     */
    public void setOnClickListener(OnCardClickListener onClickListener) {
        mOnClickListener = onClickListener;
        mIsClickable = onClickListener != null;
    }

    public OnCardClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public OnSwipeListener getOnSwipeListener() {
        return mOnSwipeListener;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        mOnSwipeListener = onSwipeListener;
    }

    public OnUndoSwipeListListener getOnUndoSwipeListListener() {
        return mOnUndoSwipeListListener;
    }

    public void setOnUndoSwipeListListener(OnUndoSwipeListListener onUndoSwipeListListener) {
        mOnUndoSwipeListListener = onUndoSwipeListListener;
    }

    public OnExpandAnimatorStartListener getOnExpandAnimatorStartListener() {
        return mOnExpandAnimatorStartListener;
    }

    public void setOnExpandAnimatorStartListener(OnExpandAnimatorStartListener listener) {
        mOnExpandAnimatorStartListener = listener;
    }

    public OnCollapseAnimatorStartListener getOnCollapseAnimatorStartListener() {
        return mOnCollapseAnimatorStartListener;
    }

    public void setOnCollapseAnimatorStartListener(OnCollapseAnimatorStartListener listener) {
        mOnCollapseAnimatorStartListener = listener;
    }

    public OnCollapseAnimatorEndListener getOnCollapseAnimatorEndListener() {
        return mOnCollapseAnimatorEndListener;
    }

    public void setOnCollapseAnimatorEndListener(OnCollapseAnimatorEndListener listener) {
        mOnCollapseAnimatorEndListener = listener;
    }
}

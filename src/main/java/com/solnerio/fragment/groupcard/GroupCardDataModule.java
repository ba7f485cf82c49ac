/*
 * Holds the cards a group-card screen shows, an index from group id to list position, and a staged
 * replacement list. New data is staged with setPendingReload and setPendingHasNext. applyPending
 * copies the staged data into the live list but does nothing while the state reports the list as
 * locked. The id index is rebuilt after each applied change and whenever an observer from
 * newDataSetObserver sees a change.
 */
package com.solnerio.fragment.groupcard;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.util.LongSparseArray;

import com.solnerio.card.GroupCard;
import com.solnerio.fragment.groupcard.state.GroupCardState;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.List;

public class GroupCardDataModule extends GroupCardComponent {

    private static final String TAG = "GroupCardDataModule";

    private final List<Card> mCards = new ArrayList<>();

    /**
     * key: group card id, value: position in group card list
     */
    private final LongSparseArray<Integer> mCardPosition = new LongSparseArray<>();

    /**
     * Staged replacement for mCards; it is meaningful only while mHasPending is true.
     */
    private final List<Card> mPendingReloadList = new ArrayList<>();

    private boolean mHasPending = false;

    /**
     * Starts true so a fresh list reports more data; changed only by setPendingHasNext and
     * applyPending.
     */
    private boolean mHasNext = true;

    private boolean mPendingHasNext;

    public GroupCardDataModule(Context context, GroupCardState state) {
        super(context, state);
    }

    public int getCount() {
        return mCards.size();
    }

    public List<Card> getList() {
        return mCards;
    }

    /**
     * Like addCards and add, this edits the list without touching mCardPosition, so
     * getCardPosition can return stale positions until rebuildCardPosition runs.
     */
    public void clear() {
        mCards.clear();
    }

    public void addCards(List<Card> cards) {
        mCards.addAll(cards);
    }

    public void add(Card card) {
        mCards.add(card);
    }

    /**
     * Out-of-range positions, negative ones included, return null instead of throwing.
     */
    public Card get(int position) {
        if (position >= 0 && position < mCards.size()) {
            return mCards.get(position);
        } else {
            return null;
        }
    }

    /**
     * Gives -1 for an id that is not indexed, such as one added since the last rebuild.
     */
    public int getCardPosition(long cardId) {
        Integer position = mCardPosition.get(cardId);
        return position != null ? position : -1;
    }

    public boolean contains(Card card) {
        return mCards.contains(card);
    }

    public boolean hasPending() {
        return mHasPending;
    }

    public void applyPending() {
        // While locked, the staged cards, the staged next flag and the index all wait for a later
        // call.
        if (!getState().isListLocked()) {
            if (hasPending()) {
                mCards.clear();
                // Copies rather than swaps, so clearing the staged list leaves the live one
                // intact.
                mCards.addAll(mPendingReloadList);
                mPendingReloadList.clear();
                mHasPending = false;
            }

            // Applied even when no card list is pending, then reset to false; a second
            // applyPending without a new setPendingHasNext therefore leaves hasNext false.
            mHasNext = mPendingHasNext;
            mPendingHasNext = false;

            rebuildCardPosition();
        }
    }

    public void setPendingReload(List<Card> newCards) {
        mPendingReloadList.clear();
        mPendingReloadList.addAll(newCards);
        mHasPending = true;
    }

    /**
     * Attach the returned observer to the adapter showing mCards, so positions are rebuilt on each
     * change it reports.
     */
    public DataSetObserver newDataSetObserver() {
        return new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                rebuildCardPosition();
            }
        };
    }

    public void rebuildCardPosition() {
        mCardPosition.clear();

        // Every card is counted, so with cards A, X, B, where X is some other card, B gets
        // position 2.
        int actualPosition = 0;
        for (Card card : mCards) {
            if (card instanceof GroupCard) {
                long groupCardId = ((GroupCard) card).getGroupInfo().getId();
                mCardPosition.put(groupCardId, actualPosition);
            }
            actualPosition++;
        }
    }

    public boolean hasNext() {
        return mHasNext;
    }

    public void setPendingHasNext(boolean pendingHasNext) {
        // hasNext reads false from here until an unlocked applyPending: setPendingHasNext(true)
        // then hasNext() gives false, and gives true only after applyPending.
        mHasNext = false;
        mPendingHasNext = pendingHasNext;
    }
}

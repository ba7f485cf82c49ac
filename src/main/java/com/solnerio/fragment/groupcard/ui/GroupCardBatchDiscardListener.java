/*
 * Tracks one batch of cards being discarded and posts a single BatchDiscardEvent on the scope's
 * channel once the batch is done. The constructor captures the pending cards and their count. The
 * adapter calls onDiscardAnimationStart when a card's view starts animating, which records that
 * view's hash code, and onDiscardReady when the card is discarded; the event is posted when the
 * ready count reaches the batch size. startTimer schedules checkAllAnimationEnd as a fallback that
 * force-clears animations of cards still pending and posts the event, so the batch can finish even
 * when some ready callbacks never arrive.
 */
package com.solnerio.fragment.groupcard.ui;

import android.os.Handler;

import com.solnerio.card.GroupCardArrayMultiChoiceAdapter;
import com.solnerio.fragment.groupcard.GroupCardUiController;
import com.solnerio.logging.ChannelLogger;
import com.solnerio.logging.events.BatchDiscardEvent;
import com.solnerio.util.LogUtil;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardView;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupCardBatchDiscardListener implements GroupCardArrayMultiChoiceAdapter.DiscardCardListener {

    private static final String TAG = "GroupCardBatchDiscarder";
    /**
     * Delay in milliseconds before the checkAllAnimationEnd fallback runs.
     */
    private static final int DISCARD_ANIMATION_TIMEOUT_DURATION = 2000;

    /**
     * Batch size fixed at construction; onDiscardReady compares against this rather than
     * discardingCards, which shrinks as cards report ready.
     */
    private int count = 0;
    /**
     * Cards still waiting for onDiscardReady. This is the caller's list itself, so removals and
     * the clear in checkAllAnimationEnd are visible to the caller.
     */
    private ArrayList<Card> discardingCards = null;
    private final ArrayList<Card> discardedCards = new ArrayList<Card>();
    private boolean mEventPosted = false;

    /**
     * Card to view hash code, so the fallback can ask the adapter to clear the animation of that
     * specific view.
     */
    private HashMap<Card, Integer> transformedViewCodeMap = new HashMap<Card, Integer>();

    private GroupCardListModule mListModule;
    private GroupCardUiController mUiController;

    private String mScope;
    private Handler mHandler;

    public GroupCardBatchDiscardListener(String scope, ArrayList<Card> cards,
            GroupCardListModule module, GroupCardUiController uiController) {
        this.mScope = scope;
        this.discardingCards = cards;
        this.count = cards.size();

        this.mListModule = module;
        this.mUiController = uiController;

        // A Handler built without a Looper binds to the calling thread's looper, so the
        // constructor must run on a looper thread and the timeout runs on that thread.
        this.mHandler = new Handler();
    }

    @Override
    public void onDiscardReady(Card card, boolean isUndo) {
        discardedCards.add(card);
        if (discardingCards.contains(card)) {
            discardingCards.remove(card);
        }

        if (transformedViewCodeMap.containsKey(card)) {
            transformedViewCodeMap.remove(card);
        }

        // Example: for a batch of 3, the third call makes the size 3, equal to count, and posts
        // once. discardedCards adds without checking for duplicates, so a repeated callback for
        // one card also counts toward the total.
        if (discardedCards.size() == count && !mEventPosted) {
            mEventPosted = true;
            postEvent(new BatchDiscardEvent(this));
        }
    }

    @Override
    public void onDiscardAnimationStart(Card card, CardView cview) {
        transformedViewCodeMap.put(card, cview.hashCode());
    }

    private void postEvent(Object event) {
        ChannelLogger.post(mScope, event);
    }

    public ArrayList<Card> getDiscardedCards() {
        return discardedCards;
    }

    public void clearDiscardedCards() {
        discardedCards.clear();
    }

    /**
     * If every card reported ready before the delay, discardingCards is empty by then and the
     * check does nothing.
     */
    public void startTimer() {
        this.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAllAnimationEnd();
            }
        }, DISCARD_ANIMATION_TIMEOUT_DURATION);
    }

    public void checkAllAnimationEnd() {
        // Runs only while some cards are still pending; getDiscardedCards then holds just the
        // cards that did report ready.
        if (discardingCards != null && discardingCards.size() > 0) {
            LogUtil.d(TAG, "animation end listener not fired!!!");

            GroupCardArrayMultiChoiceAdapter adp = getAdapter();
            if (adp != null) {
                for (Card card : discardingCards) {
                    if (transformedViewCodeMap.containsKey(card)) {
                        adp.forceClearAnimation(card, transformedViewCodeMap.get(card));
                    }
                }
            }

            discardingCards.clear();
            transformedViewCodeMap.clear();

            mEventPosted = true;
            postEvent(new BatchDiscardEvent(this));
        }
    }

    private GroupCardArrayMultiChoiceAdapter getAdapter() {
        return mListModule.getAdapter();
    }

}

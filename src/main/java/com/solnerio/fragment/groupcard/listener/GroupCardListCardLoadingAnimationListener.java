/*
 * Forwards the adapter's card loading and dismiss callbacks as events on this listener's scope
 * channel. Each callback maps to one event, carrying its position or card list unchanged, except
 * dismiss start, which posts two.
 */
package com.solnerio.fragment.groupcard.listener;

import com.solnerio.card.GroupCardArrayMultiChoiceAdapter;
import com.solnerio.logging.events.CardsLoaded;
import com.solnerio.logging.events.CardListHolder;
import com.solnerio.logging.events.ShowCardsEvent;
import com.solnerio.logging.events.HideCardsEvent;
import com.solnerio.logging.events.PositionEvent;
import com.solnerio.logging.events.IndexEvent;
import com.solnerio.logging.events.RefreshCardsEvent;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.List;

public class GroupCardListCardLoadingAnimationListener extends ScopedListener implements
        GroupCardArrayMultiChoiceAdapter.CardLoadingAnimationListener {

    public GroupCardListCardLoadingAnimationListener(String scope) {
        super(scope);
    }

    @Override
    public void onCardLoadingStart(int postion) {
        postEvent(new IndexEvent(postion));
    }

    @Override
    public void onCardLoadingEnd(int position) {
        postEvent(new PositionEvent(position));
    }

    @Override
    public void onCardDismissStart() {
        // Dismiss start announces the cards as shown and then requests a refresh, in that order.
        postEvent(new ShowCardsEvent());

        postEvent(new RefreshCardsEvent());
    }

    @Override
    public void onCardDismissReplaced(List<Card> replacedCards) {
        postEvent(new CardListHolder(replacedCards));
    }

    @Override
    public void onCardDismissEnd(boolean loadingCardExists, List<Card> cardsToLoad) {
        postEvent(new CardsLoaded(loadingCardExists, cardsToLoad));
    }

    @Override
    public void onCardDismissUndoEnd() {
        postEvent(new HideCardsEvent());
    }
}

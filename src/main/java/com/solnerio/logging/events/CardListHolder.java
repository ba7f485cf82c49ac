/*
 * Wraps a list of cards in one object; the list reference is stored, not copied.
 */
package com.solnerio.logging.events;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.List;

public class CardListHolder {
    public List<Card> cards;

    public CardListHolder(List<Card> cards) {
        this.cards = cards;
    }
}

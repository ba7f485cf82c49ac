/*
 * Event object carrying a card list plus a flag telling whether the cards changed.
 */
package com.solnerio.logging.events;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.List;

public class CardsLoaded {
    public boolean changed;
    public List<Card> cards;

    public CardsLoaded(boolean changed, List<Card> cards) {
        this.changed = changed;
        this.cards = cards;
    }
}

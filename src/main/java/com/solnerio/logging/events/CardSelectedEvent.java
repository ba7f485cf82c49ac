/*
 * Event object carrying the single Card that was selected.
 */
package com.solnerio.logging.events;

import it.gmariotti.cardslib.library.internal.Card;

public class CardSelectedEvent {
    public Card card;

    public CardSelectedEvent(Card card) {
        this.card = card;
    }
}

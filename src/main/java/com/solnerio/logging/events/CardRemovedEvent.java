/*
 * Event object carrying the single Card that was removed.
 */
package com.solnerio.logging.events;

import it.gmariotti.cardslib.library.internal.Card;

public class CardRemovedEvent {
    public Card card;

    public CardRemovedEvent(Card card) {
        this.card = card;
    }
}

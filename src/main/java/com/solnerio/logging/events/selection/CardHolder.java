/*
 * Wraps a single Card reference in a public mutable field.
 */
package com.solnerio.logging.events.selection;

import it.gmariotti.cardslib.library.internal.Card;

public class CardHolder {
    public Card card;

    public CardHolder(Card card) {
        this.card = card;
    }
}

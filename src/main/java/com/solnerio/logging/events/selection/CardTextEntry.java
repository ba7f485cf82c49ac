/*
 * Bundles a Card with a title and a text string; the constructor takes title before text.
 */
package com.solnerio.logging.events.selection;

import it.gmariotti.cardslib.library.internal.Card;

public class CardTextEntry {
    public Card card;
    public String text, title;

    public CardTextEntry(Card card, String title, String text) {
        this.card = card;
        this.title = title;
        this.text = text;
    }
}

/*
 * Bundles a Card with a label and a description string; the constructor stores each argument as
 * passed.
 */
package com.solnerio.logging.events.selection;

import it.gmariotti.cardslib.library.internal.Card;

public class CardLabelEntry {
    public Card card;
    public String label, description;

    public CardLabelEntry(Card card, String label, String description) {
        this.card = card;
        this.label = label;
        this.description = description;
    }
}

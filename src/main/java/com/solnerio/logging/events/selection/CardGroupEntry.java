/*
 * Bundles a Card, the CardGroupInfo it is paired with, and a tag string into one payload; no field
 * is checked for null.
 */
package com.solnerio.logging.events.selection;

import com.solnerio.model.cards.CardGroupInfo;

import it.gmariotti.cardslib.library.internal.Card;

public class CardGroupEntry {
    public Card card;
    public CardGroupInfo group;
    public String tag;

    public CardGroupEntry(Card card, CardGroupInfo group, String tag) {
        this.card = card;
        this.group = group;
        this.tag = tag;
    }
}

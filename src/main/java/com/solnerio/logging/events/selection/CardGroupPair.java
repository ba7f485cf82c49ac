/*
 * Bundles a Card with a CardGroupInfo into one payload, stored as passed with no null checks.
 */
package com.solnerio.logging.events.selection;

import com.solnerio.model.cards.CardGroupInfo;

import it.gmariotti.cardslib.library.internal.Card;

public class CardGroupPair {
    public Card card;
    public CardGroupInfo group;

    public CardGroupPair(Card card, CardGroupInfo group) {
        this.card = card;
        this.group = group;
    }
}

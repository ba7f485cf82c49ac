/*
 * Carries a selected Card; the one-argument constructor leaves hasDetails false, times zero and
 * group null, while the four-argument one sets hasDetails true along with both times and the
 * group.
 */
package com.solnerio.logging.events.selection;

import com.solnerio.model.cards.CardGroupInfo;

import it.gmariotti.cardslib.library.internal.Card;

public class CardSelectionState {
    public Card card;
    public long startTime;
    public long endTime;
    public boolean hasDetails = false;
    public CardGroupInfo group;

    public CardSelectionState(Card card) {
        this.card = card;
    }

    public CardSelectionState(Card card, long startTime, long endTime, CardGroupInfo group) {
        this.hasDetails = true;
        this.card = card;
        this.startTime = startTime;
        this.endTime = endTime;
        this.group = group;
    }
}

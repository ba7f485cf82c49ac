/*
 * Wraps an UndoCard reference in a public field, with no other behavior.
 */
package com.solnerio.logging.events.undo;

import it.gmariotti.cardslib.library.view.listener.UndoCard;

public class UndoCardHolder {
    public UndoCard card;

    public UndoCardHolder(UndoCard card) {
        this.card = card;
    }
}

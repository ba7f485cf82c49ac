/*
 * Event object carrying an UndoCard from the cardslib listener package.
 */
package com.solnerio.logging.events.undo;

import it.gmariotti.cardslib.library.view.listener.UndoCard;

public class UndoCardEvent {
    public UndoCard card;

    public UndoCardEvent(UndoCard card) {
        this.card = card;
    }
}

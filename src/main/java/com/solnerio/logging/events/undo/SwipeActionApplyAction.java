package com.solnerio.logging.events.undo;

import android.widget.ListView;

import it.gmariotti.cardslib.library.view.listener.UndoCard;

/**
 * Posted when the user confirms the swipe action dialog. The references and arrays are stored
 * as passed.
 */
public class SwipeActionApplyAction {
    public UndoCard card;
    public ListView listView;
    public int[] indices;
    public int[] checked;
    public String[] labels;

    public SwipeActionApplyAction(UndoCard card, ListView listView, int[] indices, int[] checked, String[] labels) {
        this.card = card;
        this.listView = listView;
        this.indices = indices;
        this.checked = checked;
        this.labels = labels;
    }
}

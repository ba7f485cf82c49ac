// Stand-in for cardslib (it.gmariotti.cardslib.library): the ArrayAdapter<Card> at the root of the card adapters. Keeps the
// context and the undo bar UI elements that the undo code of the subclasses reads.
package it.gmariotti.cardslib.library.internal.base;

import android.content.Context;
import android.widget.ArrayAdapter;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.listener.UndoBarController;

import java.util.List;

public abstract class BaseCardArrayAdapter extends ArrayAdapter<Card> {

    protected Context mContext;

    protected UndoBarController.UndoBarUIElements mUndoBarUIElements;

    public BaseCardArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
        mContext = context;
    }

    public void setUndoBarUIElements(UndoBarController.UndoBarUIElements undoBarUIElements) {
        mUndoBarUIElements = undoBarUIElements;
    }
}

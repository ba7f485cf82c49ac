// Stand-in for cardslib (it.gmariotti.cardslib.library): the default Dismissable; a card may be dismissed when it is
// swipeable.
package it.gmariotti.cardslib.library.view.listener.dismiss;

import android.widget.ArrayAdapter;

import it.gmariotti.cardslib.library.internal.Card;

public class DefaultDismissableManager implements Dismissable {

    private ArrayAdapter<Card> mAdapter;

    public DefaultDismissableManager() {
    }

    @Override
    public void setAdapter(ArrayAdapter<Card> adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isDismissable(int position, Card card) {
        return card.isSwipeable();
    }
}

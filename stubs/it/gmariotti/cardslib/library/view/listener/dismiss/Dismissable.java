// Stand-in for cardslib (it.gmariotti.cardslib.library): decides which cards swipe-to-dismiss may remove. setAdapter
// attaches the adapter, isDismissable says whether the card at that position may be dismissed.
package it.gmariotti.cardslib.library.view.listener.dismiss;

import android.widget.ArrayAdapter;

import it.gmariotti.cardslib.library.internal.Card;

public interface Dismissable {

    void setAdapter(ArrayAdapter<Card> adapter);

    boolean isDismissable(int position, Card card);
}

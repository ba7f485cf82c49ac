// Stand-in for cardslib (it.gmariotti.cardslib.library): decides which cards swipe-to-dismiss may remove. The member names
// are kept as the project calls them: a(ArrayAdapter) attaches the adapter, a(int, Card) says whether the card at that
// position may be dismissed.
package it.gmariotti.cardslib.library.view.listener.dismiss;

import android.widget.ArrayAdapter;

import it.gmariotti.cardslib.library.internal.Card;

public interface Dismissable {

    void a(ArrayAdapter<Card> adapter);

    boolean a(int position, Card card);
}

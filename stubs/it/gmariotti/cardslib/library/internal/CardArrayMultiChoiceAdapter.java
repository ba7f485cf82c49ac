// Stand-in for cardslib (it.gmariotti.cardslib.library): a CardArrayAdapter that is also the list's MultiChoiceModeListener
// (CardListView.setAdapter registers it), for CHOICE_MODE_MULTIPLE_MODAL selection. It turns the framework's
// onItemCheckedStateChanged into the card form (with the CardView and Card, or unchecks a card that is not checkable) and
// gives the checked cards through getSelectedCards. Subclasses supply the action mode menu and actions.
package it.gmariotti.cardslib.library.internal;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.AbsListView;

import it.gmariotti.cardslib.library.view.CardView;

import java.util.ArrayList;
import java.util.List;

public abstract class CardArrayMultiChoiceAdapter extends CardArrayAdapter implements AbsListView.MultiChoiceModeListener {

    public CardArrayMultiChoiceAdapter(Context context, List<Card> cards) {
        super(context, cards);
    }

    public abstract boolean startActionMode(Activity activity);

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        Object item = mCardListView.getItemAtPosition(position);
        if (!(item instanceof Card)) {
            return;
        }
        Card card = (Card) item;
        if (!card.isCheckable()) {
            if (checked) {
                mCardListView.setItemChecked(position, false);
            }
            return;
        }
        CardView cardView = card.getCardView();
        if (cardView != null && cardView.getCard() != card) {
            cardView = null;
        }
        onItemCheckedStateChanged(mode, position, id, checked, cardView, card);
    }

    public abstract void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked,
                                                   CardView cardView, Card card);

    public ArrayList<Card> getSelectedCards() {
        ArrayList<Card> cards = new ArrayList<Card>();
        SparseBooleanArray checked = mCardListView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                Object item = mCardListView.getItemAtPosition(checked.keyAt(i));
                if (item instanceof Card) {
                    cards.add((Card) item);
                }
            }
        }
        return cards;
    }
}

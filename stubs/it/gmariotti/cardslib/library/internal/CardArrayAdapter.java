// Stand-in for cardslib (it.gmariotti.cardslib.library): the adapter behind a CardListView. getView binds each Card to a
// CardView (reusing the recycled one) and passes both to setupSwipeableAnimation, where subclasses install swipe-to-dismiss.
// Holds the fields the undo and dismiss code of the subclasses works with.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import it.gmariotti.cardslib.library.internal.base.BaseCardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;
import it.gmariotti.cardslib.library.view.CardView;
import it.gmariotti.cardslib.library.view.listener.UndoBarController;
import it.gmariotti.cardslib.library.view.listener.dismiss.Dismissable;

import java.util.HashMap;
import java.util.List;

public class CardArrayAdapter extends BaseCardArrayAdapter {

    protected CardListView mCardListView;

    protected Dismissable mDismissable;

    /**
     * Cards by id, for bringing back dismissed cards on undo.
     */
    protected HashMap<String, Card> mInternalObjects;

    protected UndoBarController mUndoBarController;

    protected boolean mEnableUndo;

    public CardArrayAdapter(Context context, List<Card> cards) {
        super(context, cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Card card = getItem(position);
        CardView cardView;
        if (convertView instanceof CardView) {
            cardView = (CardView) convertView;
        } else {
            cardView = new CardView(getContext());
            cardView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        cardView.setCard(card);
        setupSwipeableAnimation(card, cardView);
        return cardView;
    }

    /**
     * Called for every bound card; the project's adapters install their swipe-to-dismiss listener here.
     */
    protected void setupSwipeableAnimation(Card card, CardView cardView) {
    }

    public void setCardListView(CardListView cardListView) {
        mCardListView = cardListView;
    }

    public boolean isEnableUndo() {
        return mEnableUndo;
    }

    public void setEnableUndo(boolean enableUndo) {
        mEnableUndo = enableUndo;
    }

    public UndoBarController getUndoBarController() {
        return mUndoBarController;
    }
}

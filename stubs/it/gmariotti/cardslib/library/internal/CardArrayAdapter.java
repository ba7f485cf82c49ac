// Stand-in for cardslib (it.gmariotti.cardslib.library): the adapter behind a CardListView. getView binds each Card to a
// CardView inflated from the row layout list_card_layout (reusing the recycled one) and passes both to setupSwipeableAnimation, where subclasses install swipe-to-dismiss.
// Holds the fields the undo and dismiss code of the subclasses works with.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wemail.R;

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
            // the row layout, which the app gives as list_card_layout (its card view class at the root)
            cardView = (CardView) LayoutInflater.from(getContext()).inflate(R.layout.list_card_layout, parent, false);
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

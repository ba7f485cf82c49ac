// Stand-in for cardslib (it.gmariotti.cardslib.library): the ListView that shows cards. setAdapter(CardArrayAdapter) tells
// the adapter its list and, for a CardArrayMultiChoiceAdapter, makes the adapter the list's MultiChoiceModeListener; the list
// remembers its scroll listener for getOnScrollListener.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardArrayMultiChoiceAdapter;

public class CardListView extends ListView {

    private OnScrollListener mOnScrollListener;

    public CardListView(Context context) {
        super(context);
    }

    public CardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(CardArrayAdapter adapter) {
        adapter.setCardListView(this);
        if (adapter instanceof CardArrayMultiChoiceAdapter) {
            setMultiChoiceModeListener((CardArrayMultiChoiceAdapter) adapter);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        super.setOnScrollListener(onScrollListener);
        mOnScrollListener = onScrollListener;
    }

    public OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }
}

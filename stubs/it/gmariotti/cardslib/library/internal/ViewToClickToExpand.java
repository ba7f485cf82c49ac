// Stand-in for cardslib (it.gmariotti.cardslib.library): names the view whose click expands or collapses a card.
// CardView puts a toggle click listener on that view when it binds the card.
package it.gmariotti.cardslib.library.internal;

import android.view.View;

public class ViewToClickToExpand {

    protected View mViewToClick;

    public ViewToClickToExpand() {
    }

    public ViewToClickToExpand setupView(View view) {
        mViewToClick = view;
        return this;
    }

    public View getViewToClick() {
        return mViewToClick;
    }
}

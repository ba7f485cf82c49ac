// Stand-in for cardslib (it.gmariotti.cardslib.library): the expand area of a Card. CardView inflates its inner layout
// below the card's main content and shows it while the card is expanded.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

public class CardExpand extends BaseCard {

    public CardExpand(Context context, int innerLayout) {
        super(context, innerLayout);
    }
}

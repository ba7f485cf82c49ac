package com.solnerio.card;

import android.content.Context;
import android.util.AttributeSet;

import it.gmariotti.cardslib.library.view.CardView;

/**
 * The card view of group cards, named in the card layout. GroupCard reads its expanded state to
 * draw the group's first thread collapsed or expanded.
 */
public class GroupCardView extends CardView {

    public GroupCardView(Context context) {
        super(context);
    }

    public GroupCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

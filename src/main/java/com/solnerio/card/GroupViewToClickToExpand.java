/*
 * Click-to-expand view that also holds a second click listener, which GroupHeader sets for groups
 * with more than one thread; builder() just returns a new instance.
 */
package com.solnerio.card;

import android.view.View;

import it.gmariotti.cardslib.library.internal.ViewToClickToExpand;

public class GroupViewToClickToExpand extends ViewToClickToExpand {

    View.OnClickListener mOriginalListener;

    public void setOriginalViewClickListener(View.OnClickListener listener) {
        mOriginalListener = listener;
    }

    public View.OnClickListener getOriginalViewClickListener() {
        return mOriginalListener;
    }

    public static GroupViewToClickToExpand builder() {
        return new GroupViewToClickToExpand();
    }

}

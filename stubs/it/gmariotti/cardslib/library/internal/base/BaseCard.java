// Stand-in for cardslib (it.gmariotti.cardslib.library, not served by any registry): the common base of Card, CardHeader and
// CardExpand. Holds the context, id, parent card and the inner layout resource; getInnerView inflates that layout into the
// parent and hands it to setupInnerViewElements, which subclasses override to bind their views.
package it.gmariotti.cardslib.library.internal.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;

public abstract class BaseCard {

    protected Context mContext;

    protected int mInnerLayout;

    protected View mInnerView;

    protected String mId;

    protected Card mParentCard;

    public BaseCard(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    /**
     * Inflates the inner layout, adds it to the parent, keeps it in mInnerView and lets
     * setupInnerViewElements bind it.
     */
    public View getInnerView(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(mInnerLayout, parent, false);
        if (parent != null) {
            parent.addView(view);
        }
        mInnerView = view;
        setupInnerViewElements(parent, view);
        return view;
    }

    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    public Context getContext() {
        return mContext;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public Card getParentCard() {
        return mParentCard;
    }

    public void setParentCard(Card parentCard) {
        mParentCard = parentCard;
    }
}

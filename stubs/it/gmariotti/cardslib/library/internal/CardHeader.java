// Stand-in for cardslib (it.gmariotti.cardslib.library): the header part of a Card. Its inner layout is inflated by
// CardView above the card's main content; with the overflow button visible and a popup menu set, CardView adds an overflow
// button that opens that menu and reports the chosen item with the parent Card.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.MenuItem;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

public class CardHeader extends BaseCard {

    public interface OnClickCardHeaderPopupMenuListener {
        void onMenuItemClick(BaseCard card, MenuItem item);
    }

    protected boolean mIsButtonExpandVisible = false;

    protected boolean mIsButtonOverflowVisible = false;

    protected int mPopupMenu = 0;

    protected OnClickCardHeaderPopupMenuListener mPopupMenuListener;

    public CardHeader(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public void setButtonExpandVisible(boolean visible) {
        mIsButtonExpandVisible = visible;
    }

    public void setButtonOverflowVisible(boolean visible) {
        mIsButtonOverflowVisible = visible;
    }

    public boolean isButtonOverflowVisible() {
        return mIsButtonOverflowVisible;
    }

    public void setPopupMenu(int menuRes, OnClickCardHeaderPopupMenuListener listener) {
        mPopupMenu = menuRes;
        mPopupMenuListener = listener;
    }

    public int getPopupMenu() {
        return mPopupMenu;
    }

    public OnClickCardHeaderPopupMenuListener getPopupMenuListener() {
        return mPopupMenuListener;
    }
}

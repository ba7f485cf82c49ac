// Stand-in for cardslib (it.gmariotti.cardslib.library): the base of CardView, a vertical LinearLayout bound to one Card.
// The touch listener set on it (the adapters' swipe-to-dismiss listener) also sees the events bound for the card's clickable
// inner views, so a horizontal swipe can take the touch over from them.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;

public class BaseCardView extends LinearLayout {

    protected Card mCard;

    private OnTouchListener mOnTouchListener;

    public BaseCardView(Context context) {
        super(context);
    }

    public BaseCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Card getCard() {
        return mCard;
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        super.setOnTouchListener(listener);
        mOnTouchListener = listener;
    }

    /**
     * Once the touch listener claims the gesture (a swipe has started) the card takes it from its children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mOnTouchListener != null && mOnTouchListener.onTouch(this, event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }
}

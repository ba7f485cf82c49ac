package com.solnerio.widget.swiperefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * ImageButton that knows whether a finger is on it, so the list under it can leave it alone
 * (e.g. not hide the floating buttons while one is being pressed).
 */
public class UntouchableImageButton extends ImageButton {

    private boolean mOnTouch;

    public UntouchableImageButton(Context context) {
        super(context);
    }

    public UntouchableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UntouchableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mOnTouch = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mOnTouch = false;
                break;
        }
        return super.onTouchEvent(event);
    }

    public boolean isOnTouch() {
        return mOnTouch;
    }
}

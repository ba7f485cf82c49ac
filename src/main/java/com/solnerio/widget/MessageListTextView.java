package com.solnerio.widget;

import android.content.Context;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.TextView;

/**
 * TextView of the message list. A long press normally pops up the message actions (the long-click
 * listener); with the pop-up turned off the long-click listener is skipped and the text can be
 * selected instead.
 */
public class MessageListTextView extends TextView {

    private boolean mPopUpEnabled = true;
    private MovementMethod mMovementMethod;

    public MessageListTextView(Context context) {
        super(context);
    }

    @Override
    public void setOnLongClickListener(final OnLongClickListener l) {
        super.setOnLongClickListener(l == null ? null : new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return mPopUpEnabled && l.onLongClick(v);
            }
        });
    }

    public void setPopUpEnabled(boolean enabled) {
        mPopUpEnabled = enabled;
        if (!enabled) {
            // Selecting text replaces the movement method; the link one is put back afterwards.
            if (!isTextSelectable()) {
                mMovementMethod = getMovementMethod();
            }
            setTextIsSelectable(true);
        } else if (isTextSelectable()) {
            setTextIsSelectable(false);
            setMovementMethod(mMovementMethod);
        }
    }
}

package com.solnerio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that tells a listener whenever its selection (or cursor) moves, so a formatting bar
 * can show the styles under it.
 */
public class SelectableRichEditText extends EditText {

    public interface RichEditTextListener {
        void onEditTextSelectionChanged(int start, int end);
    }

    private RichEditTextListener mListener;

    public SelectableRichEditText(Context context) {
        super(context);
    }

    public SelectableRichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectableRichEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(RichEditTextListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Also called while the view is being built, before a listener can be set.
        if (mListener != null) {
            mListener.onEditTextSelectionChanged(selStart, selEnd);
        }
    }
}

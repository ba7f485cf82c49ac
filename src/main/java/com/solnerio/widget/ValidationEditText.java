/*
 * Base for edit fields that show a clickable icon at the right edge and report every text change.
 * Construction tints the icon with the hint color, hides it, and registers the field as its own
 * touch, focus and text listener, so outside listeners passed to the overridden setters are stored
 * and called from those handlers instead of replacing them. Touches over the visible icon are
 * consumed and a release there runs the subclass's icon action; other touches go to the stored
 * touch listener. Subclasses supply the icon, its click action and the validity check.
 */
package com.solnerio.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Provides generic validation capability to any edittext
 */
public abstract class ValidationEditText extends AppCompatEditText implements TextWatcher, View.OnFocusChangeListener, View.OnTouchListener {

    /**
     * Outside listeners are kept here because the view itself is what the superclass has
     * registered.
     */
    private OnFocusChangeListener mOnFocusChangeListener;
    private OnTouchListener mOnTouchListener;
    private FieldUpdateListener mFieldUpdateListener;
    private Drawable mRightIcon;

    public ValidationEditText(Context context) {
        super(context);
        init(context);
    }

    public ValidationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ValidationEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        this.mOnFocusChangeListener = onFocusChangeListener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        this.mOnTouchListener = l;
    }

    /**
     * Check if the input should be deemed valid or invalid
     */
    public abstract boolean isInputValid();

    protected void init(Context context) {
        mRightIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, getRightIconResId()));
        DrawableCompat.setTint(mRightIcon, getCurrentHintTextColor());
        // The icon is sized as a square, using its intrinsic height for both sides.
        mRightIcon.setBounds(0, 0, mRightIcon.getIntrinsicHeight(), mRightIcon.getIntrinsicHeight());
        setRightIconVisible(false);
        // Registering through super bypasses the overridden setters, which would only store this
        // view as its own delegate and then call itself on each event.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        this.addTextChangedListener(this);
    }

    /**
     * Resource id of the drawable shown on the right side
     */
    protected abstract int getRightIconResId();

    /**
     * Handle what should be done when the rightIcon is clicked
     */
    protected abstract void onIconClicked();

    protected void setRightIconVisible(boolean visible) {
        mRightIcon.setVisible(visible, false);
        Drawable[] xds = getCompoundDrawables();
        // Only the right slot changes; the left, top and bottom drawables already set are kept.
        setCompoundDrawables(xds[0], xds[1], visible ? mRightIcon : null, xds[3]);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (mOnFocusChangeListener != null) {
            mOnFocusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = true;
        final int X = (int) event.getX();
        // The hit zone is the icon's width plus the right padding: at width 400, right padding 16
        // and a 24 px icon, touches with x above 360 count.
        if (mRightIcon.isVisible() && X > getWidth() - getPaddingRight() - mRightIcon.getIntrinsicWidth()) {
            // Down and move events in the zone are still consumed, so only the release runs the
            // action.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.onIconClicked();
            }
        } else {
            // Returning false lets the view's own touch handling run for this event.
            if ((mOnTouchListener == null) || (!mOnTouchListener.onTouch(v, event))) {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mFieldUpdateListener != null) {
            mFieldUpdateListener.onFieldUpdated(s);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public void setFieldUpdateListener(FieldUpdateListener listener) {
        this.mFieldUpdateListener = listener;
    }

    /**
     * Listener whenever the field is updated
     */
    public interface FieldUpdateListener {
        public void onFieldUpdated(CharSequence newText);
    }

}

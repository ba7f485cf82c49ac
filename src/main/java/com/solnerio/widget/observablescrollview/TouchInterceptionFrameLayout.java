package com.solnerio.widget.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame of the tabbed inbox. Holds the listener type through which the tabs' pager
 * (UnscrollableViewPager) reports the finger: down, each move with its distance from the previous
 * one, and up or cancel.
 */
public class TouchInterceptionFrameLayout extends FrameLayout {

    public interface TouchInterceptionListener {
        void onDownMotionEvent(MotionEvent ev);

        void onMoveMotionEvent(MotionEvent ev, float diffX, float diffY);

        void onUpOrCancelMotionEvent(MotionEvent ev);
    }

    public TouchInterceptionFrameLayout(Context context) {
        super(context);
    }

    public TouchInterceptionFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchInterceptionFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

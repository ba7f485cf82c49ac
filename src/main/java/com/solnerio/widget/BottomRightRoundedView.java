package com.solnerio.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

public class BottomRightRoundedView extends RoundedView {

    public BottomRightRoundedView(Context context) {
        super(context);
    }

    public BottomRightRoundedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomRightRoundedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected RectF getRect(float viewWidth, float viewHeight) {
        // Extending left by a width and up by a height leaves only the bottom-right corner rounded
        // inside the view.
        return new RectF(-viewWidth, -viewHeight, viewWidth, viewHeight);
    }
}

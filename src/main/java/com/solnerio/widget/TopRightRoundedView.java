/*
 * Supplies the rectangle that the base rounded view draws for this variant. It starts a full width
 * left of the view and reaches twice the view's height, so of its four corners only the top right
 * lies within the view.
 */
package com.solnerio.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

public class TopRightRoundedView extends RoundedView {

    public TopRightRoundedView(Context context) {
        super(context);
    }

    public TopRightRoundedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopRightRoundedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected RectF getRect(float viewWidth, float viewHeight) {
        return new RectF(-viewWidth, 0, viewWidth, 2 * viewHeight);
    }
}

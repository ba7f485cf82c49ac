/*
 * Supplies the rectangle that the base rounded view draws for this variant. The rectangle starts a
 * full view width left of the view and matches its height, so of its four corners only the top
 * right and bottom right lie within the view.
 */
package com.solnerio.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

public class TopBottomRightRoundedView extends RoundedView {

    public TopBottomRightRoundedView(Context context) {
        super(context);
    }

    public TopBottomRightRoundedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopBottomRightRoundedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected RectF getRect(float viewWidth, float viewHeight) {
        return new RectF(-viewWidth, 0, viewWidth, viewHeight);
    }
}

package com.solnerio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A block of one colour with rounded corners. Subclasses place the rect partly outside the view,
 * so only the corners left inside it show as rounded (the account colour indicator).
 */
public abstract class RoundedView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedView(Context context) {
        this(context, null);
    }

    public RoundedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Nothing shows until a colour is set.
        mPaint.setColor(Color.TRANSPARENT);
    }

    protected abstract RectF getRect(float viewWidth, float viewHeight);

    public void setViewColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // The corner radius is the view's shorter side, so a thin strip gets a fully round corner.
        float radius = Math.min(width, height);
        canvas.drawRoundRect(getRect(width, height), radius, radius, mPaint);
    }
}

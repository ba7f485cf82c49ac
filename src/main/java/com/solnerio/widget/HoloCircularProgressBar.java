/*
 * Draws a ring sized to the view. setProgress stores a fraction and asks for a redraw, and onDraw
 * works out the ring's square from the current size and padding each time. It then paints the full
 * background ring and the arc over it with one stroke width.
 */
package com.solnerio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress bar in the Holo style: a faint full ring with the progress drawn over it as an
 * arc, clockwise from twelve o'clock. Progress runs from 0 to 1.
 */
public class HoloCircularProgressBar extends View {

    private static final int PROGRESS_COLOR = 0xFF33B5E5;
    private static final int BACKGROUND_COLOR = 0x4D33B5E5;
    private static final float STROKE_WIDTH_DP = 10;

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mProgress;

    public HoloCircularProgressBar(Context context) {
        this(context, null);
    }

    public HoloCircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HoloCircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stroke width in pixels: on a density-2 screen 10 dp gives 20 px, shared by both paints
        // so the arc covers the ring exactly.
        float strokeWidth = STROKE_WIDTH_DP * getResources().getDisplayMetrics().density;
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeWidth(strokeWidth);
        mBackgroundPaint.setColor(BACKGROUND_COLOR);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(strokeWidth);
        mProgressPaint.setColor(PROGRESS_COLOR);
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shorter side of the content area keeps the ring round and centred in a non-square
        // view.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // The stroke is centred on the oval, so half a stroke comes off each side: a 100 px square
        // with a 20 px stroke gives radius 40, reaching out to 50.
        float radius = (size - mProgressPaint.getStrokeWidth()) / 2;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(mRect, mBackgroundPaint);
        // Progress is clamped, so -0.2 or the initial 0 draws no arc and 1.5 a full one; 0.25
        // sweeps 90 degrees from twelve to three o'clock.
        canvas.drawArc(mRect, -90, 360 * Math.max(0, Math.min(1, mProgress)), false, mProgressPaint);
    }
}

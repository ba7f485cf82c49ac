/*
 * Draws the picture into an offscreen layer, then paints an opaque rounded rectangle over the
 * padded area with DST_IN, so only the pixels under that shape stay and the corners turn
 * transparent. The corner radius is fixed in dp and turned into pixels once, in the constructor.
 */
package com.solnerio.widget.roundedImageView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose image is cut to a rectangle with rounded corners.
 */
public class RoundedImageView extends ImageView {

    /**
     * Radius in dp; at a display density of 2 it becomes 8 px.
     */
    private static final float CORNER_RADIUS_DP = 4;

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mCornerRadius;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // With DST_IN, only the source alpha matters, so the mask paint's default opaque colour
        // keeps everything inside the rectangle.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mCornerRadius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without its own layer, DST_IN would also clear the parent's pixels behind the corners,
        // not just this view's picture.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        // The mask follows the padding, so the corners are rounded on the content box and the
        // padding area is cut away.
        mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mMaskPaint);
        canvas.restoreToCount(saveCount);
    }
}

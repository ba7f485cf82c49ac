package com.solnerio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView masked to a circle with a thin translucent rim around it (the drawer's profile
 * picture).
 */
public class BezelImageView extends ImageView {

    private static final int BEZEL_COLOR = 0x33000000;

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBezelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public BezelImageView(Context context) {
        this(context, null);
    }

    public BezelImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BezelImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mBezelPaint.setStyle(Paint.Style.STROKE);
        mBezelPaint.setColor(BEZEL_COLOR);
        mBezelPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        canvas.drawOval(mRect, mMaskPaint);
        canvas.restoreToCount(saveCount);
        // The rim is drawn half a stroke inside the oval, so it is not clipped at the view edge.
        float inset = mBezelPaint.getStrokeWidth() / 2;
        mRect.inset(inset, inset);
        canvas.drawOval(mRect, mBezelPaint);
    }
}

package com.solnerio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;

/**
 * ViewPager drawn over a wide background picture that moves slower than the pages: across all
 * pages the picture, scaled to the pager's height, scrolls from its left edge to its right edge.
 * Swiping can be turned off.
 */
public class ViewPagerParallax extends ViewPager {

    private int mMaxPages = 1;
    private Bitmap mBackground;
    private boolean mPagingEnabled = true;
    private final Rect mSrc = new Rect();
    private final Rect mDst = new Rect();

    public ViewPagerParallax(Context context) {
        super(context);
    }

    public ViewPagerParallax(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Number of pages the background is spread over.
     */
    public void set_max_pages(int maxPages) {
        mMaxPages = maxPages;
        invalidate();
    }

    /**
     * Decodes the picture from a raw resource.
     */
    public void setBackgroundAsset(int rawResId) {
        InputStream in = getResources().openRawResource(rawResId);
        try {
            mBackground = BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        invalidate();
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBackground != null && getWidth() > 0 && getHeight() > 0) {
            float scale = (float) getHeight() / mBackground.getHeight();
            int visibleWidth = Math.min(mBackground.getWidth(), (int) (getWidth() / scale));
            int travel = mBackground.getWidth() - visibleWidth;
            float progress = mMaxPages > 1 ? (float) getScrollX() / (getWidth() * (mMaxPages - 1)) : 0;
            int left = (int) (travel * Math.max(0, Math.min(1, progress)));
            mSrc.set(left, 0, left + visibleWidth, mBackground.getHeight());
            // The canvas is already shifted by the pager's scroll, so the picture is drawn where
            // the visible area is.
            mDst.set(getScrollX(), 0, getScrollX() + getWidth(), getHeight());
            canvas.drawBitmap(mBackground, mSrc, mDst, null);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onTouchEvent(ev);
    }
}

package com.solnerio.widget.materialswiperefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

/**
 * Pull-to-refresh around one scrolling child (its first child, laid out over the whole layout).
 * Dragging the child down while it is at its top pulls a round spinner in from the top edge. Let
 * go further down than the spinner's final offset and the spinner stays there, spins and the
 * OnRefreshListener is called; let go earlier and it slides back. setRefreshing(false) hides it.
 */
public class SwipeRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /** The spinner moves half as far as the finger. */
    private static final float DRAG_RATE = .5f;
    private static final int CIRCLE_DIAMETER_DP = 40;
    private static final int DEFAULT_FINAL_OFFSET_DP = 64;
    private static final float STROKE_WIDTH_DP = 2.5f;
    private static final int ANIMATION_DURATION = 200;
    /** One turn of the spinning arc, and one colour of the scheme per turn. */
    private static final int ROTATION_DURATION = 1000;

    /** True while a downward drag is moving the spinner. */
    protected boolean mIsBeingDragged;

    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private final int mTouchSlop;
    private final float mCircleDiameter;
    /** Distance from the layout's top to the spinner's bottom edge while refreshing. */
    private float mSpinnerFinalOffset;
    private boolean mScale;
    private float mInitialDownY;
    private float mInitialMotionY;
    /** Current distance from the layout's top to the spinner's bottom edge; 0 is hidden. */
    private float mSpinnerOffset;
    private ValueAnimator mAnimator;
    private int[] mColors = {Color.BLACK};
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mCircleDiameter = CIRCLE_DIAMETER_DP * density;
        mSpinnerFinalOffset = DEFAULT_FINAL_OFFSET_DP * density;
        mCirclePaint.setColor(0xFFFAFAFA);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(density);
        mRimPaint.setColor(0x33000000);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setStrokeWidth(STROKE_WIDTH_DP * density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Shows or hides the spinning spinner without calling the listener.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing != mRefreshing) {
            mRefreshing = refreshing;
            animateSpinnerTo(refreshing ? mSpinnerFinalOffset : 0);
        }
    }

    /**
     * Colours of the spinning arc, as colour resource ids; it changes colour every turn.
     */
    public void setColorScheme(int... colorResIds) {
        mColors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            mColors[i] = getResources().getColor(colorResIds[i]);
        }
        invalidate();
    }

    /**
     * Where the spinner rests while refreshing: its bottom edge end pixels below the top. With
     * scale the spinner grows while it is pulled in.
     */
    public void setProgressViewEndTarget(boolean scale, int end) {
        mScale = scale;
        mSpinnerFinalOffset = end;
        if (mRefreshing) {
            mSpinnerOffset = end;
        }
        invalidate();
    }

    public float getSpinnerFinalOffset() {
        return mSpinnerFinalOffset;
    }

    private boolean canChildScrollUp() {
        View target = getChildAt(0);
        return target != null && ViewCompat.canScrollVertically(target, -1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsBeingDragged = false;
                mInitialDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || canChildScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsBeingDragged = false;
                mInitialDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev.getY());
                if (mIsBeingDragged) {
                    moveSpinner(Math.max(0, (ev.getY() - mInitialMotionY) * DRAG_RATE));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    finishSpinner((ev.getY() - mInitialMotionY) * DRAG_RATE);
                }
                return false;
        }
        return true;
    }

    private void startDragIfNeeded(float y) {
        if (!mIsBeingDragged && y - mInitialDownY > mTouchSlop) {
            mInitialMotionY = mInitialDownY + mTouchSlop;
            mIsBeingDragged = true;
        }
    }

    private void moveSpinner(float overscroll) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // The spinner follows the finger a little past its final offset, no further.
        mSpinnerOffset = Math.min(overscroll, mSpinnerFinalOffset * 1.5f);
        invalidate();
    }

    private void finishSpinner(float overscroll) {
        if (overscroll > mSpinnerFinalOffset) {
            mRefreshing = true;
            animateSpinnerTo(mSpinnerFinalOffset);
            if (mListener != null) {
                mListener.onRefresh();
            }
        } else {
            animateSpinnerTo(0);
        }
    }

    private void animateSpinnerTo(float offset) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mSpinnerOffset, offset);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mSpinnerOffset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mSpinnerOffset <= 0) {
            return;
        }
        float radius = mCircleDiameter / 2;
        float cx = getWidth() / 2f;
        float cy = mSpinnerOffset - radius;
        float progress = Math.min(1, mSpinnerOffset / mSpinnerFinalOffset);
        int saveCount = canvas.save();
        if (mScale) {
            canvas.scale(progress, progress, cx, cy);
        }
        canvas.drawCircle(cx, cy, radius, mCirclePaint);
        canvas.drawCircle(cx, cy, radius, mRimPaint);
        float arcRadius = radius / 2;
        mArcRect.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
        if (mRefreshing) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            mArcPaint.setColor(mColors[(int) (time / ROTATION_DURATION % mColors.length)]);
            canvas.drawArc(mArcRect, time % ROTATION_DURATION * 360f / ROTATION_DURATION, 270, false, mArcPaint);
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            // While pulled, the arc grows with the distance and turns a little.
            mArcPaint.setColor(mColors[0]);
            canvas.drawArc(mArcRect, -90 + 180 * progress, 270 * progress, false, mArcPaint);
        }
        canvas.restoreToCount(saveCount);
    }
}

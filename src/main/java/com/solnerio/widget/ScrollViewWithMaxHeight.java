package com.solnerio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.wemail.R;

/**
 * ScrollView that grows with its content up to the compose header's maximum height and scrolls
 * beyond it. A fixed (exact) height from its parent is kept as it is.
 */
public class ScrollViewWithMaxHeight extends ScrollView {

    private final int mMaxHeight;

    public ScrollViewWithMaxHeight(Context context) {
        this(context, null);
    }

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxHeight = getResources().getDimensionPixelOffset(R.dimen.compose_header_max_height_unified);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            int maxHeight = mode == MeasureSpec.UNSPECIFIED ? mMaxHeight : Math.min(mMaxHeight, size);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

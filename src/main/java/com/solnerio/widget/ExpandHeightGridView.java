/*
 * Grid view that, when its layout height is WRAP_CONTENT, measures against a near-unbounded
 * AT_MOST height so it reports the height of all its rows rather than a scrolling window.
 */
package com.solnerio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class ExpandHeightGridView extends GridView {

    public ExpandHeightGridView(Context context) {
        super(context);
    }

    public ExpandHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int mRequestedNumColumns = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calculate entire height by providing a very large height hint.
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry.
        int expandSpec;
        // Fixed or MATCH_PARENT heights keep the parent's spec unchanged; layout params must be
        // set before measuring, since they are read here.
        if (this.getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        } else {
            expandSpec = heightMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}

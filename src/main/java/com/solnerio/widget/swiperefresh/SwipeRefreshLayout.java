package com.solnerio.widget.swiperefresh;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The older pull-to-refresh name, kept as the same layout: its OnRefreshListener is the inherited
 * materialswiperefresh.SwipeRefreshLayout.OnRefreshListener, so a class implementing one
 * implements the other.
 */
public class SwipeRefreshLayout extends com.solnerio.widget.materialswiperefresh.SwipeRefreshLayout {

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.solnerio.widget.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

/**
 * Sticky-header grid that reports its scrolls and touches (see ScrollReporter). Reporting can be
 * paused with setShouldDispatchScroll(false).
 */
public class ObservableStickyHeaderGridView extends StickyGridHeadersGridView implements Scrollable {

    private final ScrollReporter mReporter = new ScrollReporter(this);

    public ObservableStickyHeaderGridView(Context context) {
        super(context);
    }

    public ObservableStickyHeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableStickyHeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks, int tabId) {
        mReporter.setScrollViewCallbacks(callbacks, tabId);
    }

    @Override
    public void setTouchInterceptionViewGroup(ViewGroup viewGroup) {
        mReporter.setTouchInterceptionViewGroup(viewGroup);
    }

    @Override
    public int getCurrentVerticalOffset() {
        return mReporter.getCurrentVerticalOffset(Math.max(1, getNumColumns()));
    }

    public void setShouldDispatchScroll(boolean shouldDispatchScroll) {
        mReporter.setShouldDispatchScroll(shouldDispatchScroll);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // AbsListView calls this (with zeros) after every scroll of its items, and once from
        // setOnScrollListener, which the superclass constructor may call before mReporter is set.
        if (mReporter != null) {
            mReporter.onScrollChanged(Math.max(1, getNumColumns()));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mReporter.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}

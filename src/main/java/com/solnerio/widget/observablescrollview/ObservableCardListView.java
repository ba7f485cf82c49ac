package com.solnerio.widget.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.view.CardListView;

/**
 * Card list that reports its scrolls and touches (see ScrollReporter), and tells a listener when a
 * child asks it not to intercept touches.
 */
public class ObservableCardListView extends CardListView implements Scrollable {

    public interface RequestDisallowInterceptTouchEventListener {
        void onRequestDisallowed(boolean disallowIntercept);
    }

    private final ScrollReporter mReporter = new ScrollReporter(this);
    private RequestDisallowInterceptTouchEventListener mRequestDisallowListener;

    public ObservableCardListView(Context context) {
        super(context);
    }

    public ObservableCardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableCardListView(Context context, AttributeSet attrs, int defStyle) {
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
        return mReporter.getCurrentVerticalOffset(1);
    }

    public void setRequestDisallowInterceptTouchEventListener(RequestDisallowInterceptTouchEventListener listener) {
        mRequestDisallowListener = listener;
    }

    /**
     * Whether the cards do not all fit, so the list can scroll.
     */
    public boolean isScrollViewScrollable() {
        return canScrollVertically(-1) || canScrollVertically(1);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        if (mRequestDisallowListener != null) {
            mRequestDisallowListener.onRequestDisallowed(disallowIntercept);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // AbsListView calls this (with zeros) after every scroll of its items, and once from
        // setOnScrollListener, which the superclass constructor may call before mReporter is set.
        if (mReporter != null) {
            mReporter.onScrollChanged(1);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mReporter.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}

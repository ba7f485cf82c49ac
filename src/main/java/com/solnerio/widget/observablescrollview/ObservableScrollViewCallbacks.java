package com.solnerio.widget.observablescrollview;

/**
 * Told about the scrolls of a Scrollable list, e.g. to hide a tab bar while the list scrolls
 * down. tabId is the id given with setScrollViewCallbacks, so one receiver can serve several lists.
 */
public interface ObservableScrollViewCallbacks {

    /**
     * @param scrollY     how far the content is scrolled down from its top, in pixels
     * @param firstScroll true for the first report after a finger went down
     * @param dragging    true while a finger is on the list, false while it flings on
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging, int tabId);

    void onDownMotionEvent(int tabId);

    void onUpOrCancelMotionEvent(int tabId);
}

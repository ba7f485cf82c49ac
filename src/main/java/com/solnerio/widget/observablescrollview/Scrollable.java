package com.solnerio.widget.observablescrollview;

import android.view.ViewGroup;

/**
 * A scrolling list that reports its scrolls to ObservableScrollViewCallbacks.
 */
public interface Scrollable {

    /**
     * Callbacks get every change of the vertical offset, the touch start and end, and the tab id.
     */
    void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks, int tabId);

    /**
     * The view group (e.g. the tabs' pager) that is shown the list's touches; see ScrollReporter.
     */
    void setTouchInterceptionViewGroup(ViewGroup viewGroup);

    /**
     * How far the content is scrolled down from its top, in pixels; 0 at the top.
     */
    int getCurrentVerticalOffset();
}

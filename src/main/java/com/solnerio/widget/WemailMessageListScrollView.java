/*
 * Scroll view that reports each scroll position change to one optional listener, after the
 * superclass has handled it. The listener receives the view itself with the new and old offsets,
 * so several views can share one listener.
 */
package com.solnerio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class WemailMessageListScrollView extends ScrollView {

	/**
	 * Only one listener is held; setting another replaces it, and null stops the reports.
	 */
	private ScrollViewListener scrollViewListener = null;

	public WemailMessageListScrollView(Context context) {
		super(context);
	}

	public WemailMessageListScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WemailMessageListScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	public static interface ScrollViewListener {

		public void onScrollChanged(WemailMessageListScrollView scrollView, int x, int y, int oldx, int oldy);

	}
}

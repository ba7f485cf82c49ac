/*
 * Puts one bold, centred TextView tab per adapter page into a TabStrip, a LinearLayout held inside
 * this horizontal scroll view. An InternalViewPagerListener registered on the pager moves the
 * strip's selection bar, scrolls the strip, and then forwards each event to the caller's listener.
 * setViewPager must come after the pager has its adapter. It rebuilds all tabs and moves the
 * internal listener from any earlier pager to the new one.
 */
package com.solnerio.widget.slidingtablayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page titled with the adapter's page title, sharing the
 * width evenly (scrolling sideways when they do not fit). A bar under the selected tab follows the
 * pager as it scrolls; tapping a tab opens its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TAB_PADDING_DP = 12;
    private static final int TAB_TEXT_SIZE_SP = 14;
    private static final int INDICATOR_HEIGHT_DP = 3;
    /**
     * ARGB colour used by the ColorStateList for every tab not in the selected state.
     */
    private static final int UNSELECTED_TEXT_COLOR = 0xB3FFFFFF;

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private InternalViewPagerListener mInternalListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill the viewport so that, when the tabs fit, the strip is as wide as this view and the
        // weight-1 tabs split that width.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Colours of the selection bar; tab i uses colour i modulo their number.
     */
    public void setSelectedIndicatorColors(int... colors) {
        // The array is kept as given and must hold at least one colour, since onDraw takes the
        // position modulo its length.
        mTabStrip.mColors = colors;
        mTabStrip.invalidate();
    }

    /**
     * Gets the pager's page changes after the tab strip has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Builds the tabs from the pager's adapter, which must be set before.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs and the old pager's listener go first, so a previous pager no longer moves this
        // strip.
        mTabStrip.removeAllViews();
        if (mViewPager != null && mInternalListener != null) {
            mViewPager.removeOnPageChangeListener(mInternalListener);
        }
        mViewPager = viewPager;
        mInternalListener = new InternalViewPagerListener();
        viewPager.addOnPageChangeListener(mInternalListener);
        // getCount is called on this without a check, so a pager with no adapter fails here.
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = (int) (TAB_PADDING_DP * getResources().getDisplayMetrics().density);
        // The selected state is listed before the empty set, which matches every state;
        // ColorStateList uses the first match, so the order decides the colour.
        ColorStateList textColors = new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_selected}, new int[0]},
                new int[] {Color.WHITE, UNSELECTED_TEXT_COLOR});
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setTextColor(textColors);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // Copied into a final local so each click listener opens its own page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives equal shares: three tabs in a 900 px strip get 300 px
            // each.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        // Marks the pager's current page at once, without waiting for a pager event.
        mTabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scrolls back to the current page's tab whenever the view is attached again.
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so the tab being moved to stays in view, one tab's padding from the left edge.
     */
    private void scrollToTab(int tabIndex, float positionOffset) {
        View tab = mTabStrip.getChildAt(tabIndex);
        if (tab != null) {
            // Moves part of the way across the tab as the pager scrolls: left 200, width 100,
            // offset 0.5 gives 250; minus 12 dp at density 2 (24 px) gives 226.
            int target = tab.getLeft() + (int) (positionOffset * tab.getWidth());
            // The first tab at rest scrolls to its own left edge, so the strip starts at 0.
            if (tabIndex > 0 || positionOffset > 0) {
                target -= (int) (TAB_PADDING_DP * getResources().getDisplayMetrics().density);
            }
            scrollTo(target, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last scroll state, so onPageSelected can tell a jump without scrolling from a scroll
         * that is still reporting onPageScrolled.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left and positionOffset runs from 0 up to 1 toward the
            // next page.
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Without a scroll (setCurrentItem with no animation) no onPageScrolled follows.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                // Puts the bar straight on the new tab, with no offset.
                mTabStrip.onViewPagerPageChanged(position, 0);
                scrollToTab(position, 0);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * The row of tabs; draws the selection bar under the selected tab, moved part of the way to
     * the next one while the pager scrolls.
     */
    private static class TabStrip extends LinearLayout {
        /**
         * One colour by default, so every tab's bar is white until setSelectedIndicatorColors is
         * called.
         */
        private int[] mColors = {Color.WHITE};
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout does not call onDraw by default; without this the bar never appears.
            setWillNotDraw(false);
            // Bar height in pixels, truncated: 3 dp at density 1.5 gives 4 px.
            mIndicatorHeight = (int) (INDICATOR_HEIGHT_DP * getResources().getDisplayMetrics().density);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            for (int i = 0; i < getChildCount(); i++) {
                // Selection drives the tab's ColorStateList, so only the given tab shows the
                // selected text colour.
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selected = getChildAt(mSelectedPosition);
            // No tab at that position, for example before any tabs exist, so no bar is drawn.
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(mSelectedPosition + 1);
            // The bar slides between the two tabs: selected at 0–300, next at 300–600 and offset
            // 0.25 give a bar from 75 to 375.
            if (mSelectionOffset > 0 && next != null) {
                left += mSelectionOffset * (next.getLeft() - left);
                right += mSelectionOffset * (next.getRight() - right);
            }
            // The colour cycles over the array: with three colours, tab 4 uses colour 1.
            mIndicatorPaint.setColor(mColors[mSelectedPosition % mColors.length]);
            // The bar spans the strip's bottom mIndicatorHeight pixels.
            canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
        }
    }
}

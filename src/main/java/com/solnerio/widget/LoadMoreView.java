package com.solnerio.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnerio.theme.Theme;
import com.solnerio.util.TextUtil;
import com.wemail.R;

/**
 * List footer with three looks: loading (spinner and text), load more (a tappable text) and no
 * connection. Callers hide and show the footer itself; these methods only switch its look.
 */
public class LoadMoreView extends LinearLayout {

    private static final int HEIGHT_DP = 56;
    private static final int SPINNER_SIZE_DP = 20;

    /**
     * Older mail loads by itself when the list reaches the end, so "load more" is shown only when
     * forced, and a plain showLoadMore keeps the loading look.
     */
    private final boolean mAutoLoad;
    /** showLoading(int) shows how many conversations came in. */
    private final boolean mShowLoadingCount;
    private final ProgressBar mProgressBar;
    private final TextView mTextView;

    public LoadMoreView(Context context, boolean autoLoad) {
        this(context, autoLoad, false);
    }

    public LoadMoreView(Context context, boolean autoLoad, boolean showLoadingCount) {
        super(context);
        mAutoLoad = autoLoad;
        mShowLoadingCount = showLoadingCount;
        float density = getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight((int) (HEIGHT_DP * density));

        int spinnerSize = (int) (SPINNER_SIZE_DP * density);
        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        LayoutParams spinnerParams = new LayoutParams(spinnerSize, spinnerSize);
        spinnerParams.rightMargin = spinnerSize / 2;
        addView(mProgressBar, spinnerParams);

        mTextView = new TextView(context);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        TextUtil.setRobotoLight(mTextView);
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        showLoading();
    }

    public void setStyle(Theme theme) {
        setBackgroundColor(theme.loadMoreBackgroundColor);
        mTextView.setTextColor(theme.getHeaderTextColor());
    }

    public void showLoadMore() {
        if (!mAutoLoad) {
            forceShowLoadMore();
        }
    }

    public void showLoadMore(String text) {
        mProgressBar.setVisibility(View.GONE);
        mTextView.setText(text);
    }

    public void forceShowLoadMore() {
        showLoadMore(getContext().getString(R.string.load_more));
    }

    public void showLoading() {
        showLoading(getContext().getString(R.string.start_loading));
    }

    public void showLoading(String text) {
        mProgressBar.setVisibility(View.VISIBLE);
        mTextView.setText(text);
    }

    /**
     * With counting on and a positive count, the text says how many conversations came in, e.g.
     * 5; otherwise it is the plain loading text.
     */
    public void showLoading(int newlyLoadedCount) {
        if (mShowLoadingCount && newlyLoadedCount > 0) {
            showLoading(getResources().getQuantityString(R.plurals.start_loading_count,
                    newlyLoadedCount, newlyLoadedCount));
        } else {
            showLoading();
        }
    }

    public void showNoConnection() {
        mProgressBar.setVisibility(View.GONE);
        mTextView.setText(getContext().getString(R.string.error_no_connections));
    }

    public boolean isShowingLoading() {
        return mProgressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Hiding and showing a visible spinner restarts its animation (it can stop when the footer is
     * detached and attached again).
     */
    public void resumeProgressbarAnimation() {
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }
}

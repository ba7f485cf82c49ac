/*
 * Shows and hides the loading spinner layout found by bindViews and applies the theme background
 * to it. Each method does nothing until bindViews has found the layout.
 */
package com.solnerio.fragment.groupcard.ui;

import android.content.Context;
import android.view.View;

import com.solnerio.fragment.groupcard.GroupCardComponent;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.theme.ThemeManager;
import com.wemail.R;

public class LoadingSpinnerHelper extends GroupCardComponent {

    View mLoadingLayout;

    /**
     * Set true in the constructor; these flags are read only by shouldShowLoading.
     */
    boolean isLoadingFromLocal = false;
    boolean isLoadingFromRemote = false;

    Context mContext;

    public LoadingSpinnerHelper(Context context, GroupCardState state, boolean isLoadingFromRemote) {
        super(context, state);

        this.mContext = context;

        this.isLoadingFromLocal = true;
        this.isLoadingFromRemote = isLoadingFromRemote;
    }

    public void bindViews(View view) {
        mLoadingLayout = view.findViewById(R.id.loading_spinner_layout);
    }

    private boolean shouldShowLoading() {
        return isLoadingFromLocal || isLoadingFromRemote;
    }

    public void showLoading() {
        if (mLoadingLayout != null) {
            mLoadingLayout.setVisibility(android.view.View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (mLoadingLayout != null) {
            mLoadingLayout.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Does the same as hideLoading(); the flag does not change what is hidden.
     */
    public void hideLoading(boolean isFromSwipeRefresh) {
        hideLoading();
    }

    public void applyStyle() {
        if (mLoadingLayout != null) {
            ThemeManager.applyBackground(mContext, mLoadingLayout);
        }
    }
}

/*
 * Shows attachments in a GridView backed by an AttachmentGridCursorAdapter that starts with no
 * cursor. The static factories decide whether items show the account indicator: the unified one
 * turns it on and the per-account one turns it off. The other methods null-check the grid, so they
 * do nothing to it before init has run. destroyModule undoes init by detaching the empty view and
 * hiding the grid, then lets the base class swap out the adapter's cursor.
 */
package com.solnerio.fragment.media.ui;

import android.content.res.Configuration;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.solnerio.activity.BaseActivity;
import com.solnerio.adapter.AttachmentGridCursorAdapter;
import com.solnerio.fragment.media.MediaGA;
import com.solnerio.fragment.media.MediaState;
import com.solnerio.theme.ThemeManager;
import com.wemail.R;

public class MediaGridModule extends MediaModule {
    private GridView mFileGrid;

    public static MediaGridModule newUnifiedMediaGridModule(BaseActivity activity, MediaState mediaState) {
        return new MediaGridModule(activity, mediaState, true);
    }

    public static MediaGridModule newAccountMediaGridModule(BaseActivity activity, MediaState mediaState) {
        return new MediaGridModule(activity, mediaState, false);
    }

    /**
     * Private, so instances come only from the two factories. It fills the protected fields that
     * MediaModule declares.
     */
    private MediaGridModule(BaseActivity activity, MediaState mediaState, boolean showAccountIndicator) {
        mActivity = activity;
        mState = mediaState;

        mGA = new MediaGA(mActivity);

        mShowAccountIndicator = showAccountIndicator;
    }

    @Override
    public void init(View root) {
        // Starts without a cursor; getAdapter exposes the adapter so a cursor can be supplied to
        // it.
        mAdapter = new AttachmentGridCursorAdapter(getActivity(), null, mShowAccountIndicator, mState);
        mEmptyView = (RelativeLayout) root.findViewById(R.id.empty_grid);
        mEmptyView.setBackgroundColor(ThemeManager.getCurrentTheme(getActivity()).getBackgroundColor());
        // Returning false hides the keyboard without consuming the touch, so scrolling and clicks
        // still work.
        mEmptyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getActivity().hideKeyboard(v);
                return false;
            }
        });

        mFileGrid = (GridView) root.findViewById(R.id.file_grid);
        mFileGrid.setVisibility(View.VISIBLE);
        // The column count comes from an integer resource, so it can differ by configuration.
        mFileGrid.setNumColumns(getActivity().getResources().getInteger(R.integer.attachment_per_row_new));
        mFileGrid.setBackgroundColor(ThemeManager.getCurrentTheme(getActivity()).getBackgroundColor());
        mFileGrid.setEmptyView(mEmptyView);
        // Image loading pauses during flings but not during ordinary scrolling.
        mFileGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        mFileGrid.setAdapter(mAdapter);
        mFileGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getActivity().hideKeyboard(v);
                return false;
            }
        });
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        if (mFileGrid != null) mFileGrid.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-reads the column count, because the resource may resolve to a different value after a
        // rotation or size change.
        if (mFileGrid != null) mFileGrid.setNumColumns(getResources().getInteger(R.integer.attachment_per_row_new));
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        if (mFileGrid != null) mFileGrid.setBackgroundColor(ThemeManager.getCurrentTheme(getActivity()).getBackgroundColor());
    }

    @Override
    public Cursor destroyModule() {
        if (mFileGrid != null) {
            // Detaching the empty view stops the grid from driving its visibility, since the list
            // module uses the same empty view.
            mFileGrid.setEmptyView(null);
            mFileGrid.setVisibility(View.GONE);
        }
        return super.destroyModule();
    }
}

/*
 * Shows attachments in a StickyListHeadersListView backed by an AttachmentListCursorAdapter that
 * starts with no cursor, following the same pattern as MediaGridModule. The two factories differ
 * only in the account indicator flag, which is on for unified and off per account. The module
 * reuses the same empty_grid view as the grid module. For that reason destroyModule detaches that
 * view and hides the list before the base class swaps the cursor out.
 */
package com.solnerio.fragment.media.ui;

import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.solnerio.activity.BaseActivity;
import com.solnerio.adapter.AttachmentListCursorAdapter;
import com.solnerio.fragment.media.MediaGA;
import com.solnerio.fragment.media.MediaState;
import com.solnerio.theme.ThemeManager;
import com.wemail.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MediaListModule extends MediaModule {
    private StickyListHeadersListView mFileList;

    public static MediaListModule newUnifiedMediaListModule(BaseActivity activity, MediaState mediaState) {
        return new MediaListModule(activity, mediaState, true);
    }

    public static MediaListModule newAccountMediaListModule(BaseActivity activity, MediaState mediaState) {
        return new MediaListModule(activity, mediaState, false);
    }

    private MediaListModule(BaseActivity activity, MediaState mediaState, boolean showAccountIndicator) {
        mActivity = activity;
        mState = mediaState;

        mGA = new MediaGA(mActivity);

        mShowAccountIndicator = showAccountIndicator;
    }

    @Override
    public void init(View root) {
        // Starts with a null cursor; getAdapter exposes the adapter so a cursor can be supplied to
        // it.
        mAdapter = new AttachmentListCursorAdapter(getActivity(), null, mShowAccountIndicator, mState);
        mEmptyView = (RelativeLayout) root.findViewById(R.id.empty_grid);
        mEmptyView.setBackgroundColor(ThemeManager.getCurrentTheme(getActivity()).getBackgroundColor());
        // Returning false lets the touch continue to normal handling after the keyboard is hidden.
        mEmptyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getActivity().hideKeyboard(v);
                return false;
            }
        });

        mFileList = (StickyListHeadersListView) root.findViewById(R.id.file_list);
        mFileList.setVisibility(View.VISIBLE);
        mFileList.setEmptyView(mEmptyView);
        // The cast is needed because the sticky-header list takes only its own adapter type, which
        // the base-typed field does not declare.
        mFileList.setAdapter((AttachmentListCursorAdapter) mAdapter);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        if (mFileList != null) mFileList.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Adds the list background to the base refresh of the empty view and adapter. There is no
     * onConfigurationChanged override, so the base no-op applies.
     */
    @Override
    public void applyTheme() {
        super.applyTheme();
        if (mFileList != null) mFileList.setBackgroundColor(ThemeManager.getCurrentTheme(getActivity()).getBackgroundColor());
    }

    @Override
    public Cursor destroyModule() {
        if (mFileList != null) {
            mFileList.setEmptyView(null);
            mFileList.setVisibility(View.GONE);
        }
        return super.destroyModule();
    }
}

/*
 * Base for the grid and list attachment views. It holds the adapter, empty view, activity, shared
 * MediaState and mGA, which subclasses fill in their constructors and in init. The display mode is
 * stored as a boolean through AppConfigHelper, where true means GRID, and getCurrentMode and
 * setCurrentMode convert between that boolean and Mode. Subclass methods null-check their views,
 * so calls made before init only run the base behavior.
 */
package com.solnerio.fragment.media.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.solnerio.activity.BaseActivity;
import com.solnerio.adapter.BaseAttachmentCursorAdapter;
import com.solnerio.fragment.media.MediaGA;
import com.solnerio.fragment.media.MediaState;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.theme.ThemeManager;

/**
 * This hold commons properties/functionality that are used to show Attachment items in a list
 * or {@link android.widget.GridView}
 */
public abstract class MediaModule {

    protected RelativeLayout mEmptyView;
    protected BaseAttachmentCursorAdapter mAdapter;
    protected BaseActivity mActivity;
    protected MediaState mState;
    protected MediaGA mGA;
    protected boolean mShowAccountIndicator;

    public enum Mode {GRID, LIST}

    public static Mode getCurrentMode(Context context) {
        if (AppConfigHelper.getAttachmentDisplayMode(context))
            return Mode.GRID;
        else
            return Mode.LIST;
    }

    public static void setCurrentMode(Context context, Mode mode) {
        switch (mode) {

            case GRID:
                AppConfigHelper.setAttachmentDisplayMode(context, true);
                break;

            case LIST:
                AppConfigHelper.setAttachmentDisplayMode(context, false);
                break;

            default:
                break;
        }
    }

    public abstract void init(View root);

    public abstract void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener);

    /**
     * No-op by default; the grid module overrides it to recompute its column count.
     */
    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * The null checks let this run before init without effect.
     */
    public void applyTheme() {
        if (mEmptyView != null) mEmptyView.setBackgroundColor(ThemeManager.getCurrentTheme(getActivity()).getBackgroundColor());
        if (mAdapter != null) mAdapter.updateTheme();
    }

    public Cursor destroyModule() {
        // Returns the cursor that the adapter gives back from swapCursor(null), or null when init
        // never built an adapter; the caller decides what to do with it.
        return (mAdapter != null) ? mAdapter.swapCursor(null) : null;
    }

    public BaseAttachmentCursorAdapter getAdapter() {
        return mAdapter;
    }

    protected BaseActivity getActivity() {
        return mActivity;
    }

    protected Resources getResources() {
        return getActivity().getResources();
    }
}

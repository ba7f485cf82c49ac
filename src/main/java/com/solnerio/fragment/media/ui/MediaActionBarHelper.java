/*
 * Configures the media screen's ActionBar. initActionBar switches the bar to list navigation with
 * a spinner of media types and applies the attachments color. onCreateOptionsMenu inflates the
 * menu, sets up the view-toggle item and wires the search box. The search view and its menu item
 * are kept in fields so collapseSearchView can close the search later; until onCreateOptionsMenu
 * has run those fields are null and collapseSearchView does nothing. Query text goes to the
 * listener given to the constructor, and each expand of the search is reported through mGA with
 * the filter type from the shared MediaState.
 */
package com.solnerio.fragment.media.ui;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerio.activity.BaseActivity;
import com.solnerio.adapter.SubtitleSpinnerAdapter;
import com.solnerio.fragment.media.MediaGA;
import com.solnerio.fragment.media.MediaState;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.UIUtil;
import com.wemail.R;

/**
 * Helper class that sets up the ActionBar and its action items for the media screens.
 */
public class MediaActionBarHelper {
    private BaseActivity mContext;
    private MediaState mState;

    /**
     * Both search fields are set in onCreateOptionsMenu and are null before it runs, which is why
     * collapseSearchView checks them.
     */
    private MenuItem mSearchMenuItem;
    private SearchView mSearchView;
    /**
     * Gets the query text changes and submits from the search box once onCreateOptionsMenu
     * attaches it.
     */
    private SearchView.OnQueryTextListener mQueryListener;

    private MediaGA mGA;

    public MediaActionBarHelper(BaseActivity context, MediaState state, SearchView.OnQueryTextListener queryListener) {
        mContext = context;
        mState = state;
        mQueryListener = queryListener;

        mGA = new MediaGA(mContext);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.base_media_fragment, menu);
        MenuItem toggleMenuItem = menu.findItem(R.id.action_view_toggle);

        // The toggle shows the mode the user can switch to, not the current one: LIST mode gets
        // the grid title and icon, and any other mode (GRID) gets the list ones.
        MediaModule.Mode mode = MediaModule.getCurrentMode(mContext);
        switch (mode) {
            case LIST:
                toggleMenuItem.setTitle(R.string.attachment_toggle_grid_view);
                toggleMenuItem.setIcon(R.drawable.ic_view_module_white_24dp);
                break;

            default:
                toggleMenuItem.setTitle(R.string.attachment_toggle_list_view);
                toggleMenuItem.setIcon(R.drawable.ic_view_list_white_24dp);
                break;
        }

        // Search Box
        mSearchView = ((SearchView) (menu.findItem(R.id.action_search).getActionView()));
        final SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = ((SearchView) (menu.findItem(R.id.action_search).getActionView()));

        // The search view fills the action bar width, with a left margin and a left padding read
        // from dimension resources.
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int rm = getResources().getDimensionPixelSize(R.dimen.search_view_margin_left);
        llp.setMargins(rm, 0, 0, 0);
        searchView.setPadding(getResources().getDimensionPixelSize(R.dimen.search_view_padding), 0, 0, 0);
        searchView.setLayoutParams(llp);

        String hint = getResources().getString(R.string.search_hint);
        mSearchView.setQueryHint(hint);
        // search_src_text is the SearchView's inner text field; the null check skips the hint
        // color if the lookup finds nothing.
        TextView textView = (TextView) mSearchView.findViewById(R.id.search_src_text);
        if (textView != null) {
            textView.setHintTextColor(Color.WHITE);
        }
        searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.textfield_search_plate);
        ((ImageView) (searchView.findViewById(R.id.search_close_btn))).setImageResource(R.drawable.button_close);

        // Takes the search settings from the activity's searchable configuration through
        // SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getBaseActivity().getComponentName()));
        // Keeps the text field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);
        // The OR adds the search action and keeps any IME flags already set.
        searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_ACTION_SEARCH);
        mSearchView.setOnQueryTextListener(mQueryListener);
        mSearchMenuItem = menu.findItem(R.id.action_search);

        // On API 14 and above, collapse and expand of the menu item are handled through
        // MenuItemCompat; older releases only get a close listener.
        if (Build.VERSION.SDK_INT >= 14) {
            MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Clearing the query on collapse lets the listener see an empty query.
                    // Returning true lets the collapse go ahead.
                    mSearchView.setQuery("", true);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Each expand is reported with the filter type that mState holds at that
                    // moment.
                    mGA.trackSearchAction(mState.getFilterType());
                    return true;
                }
            });
        } else {
            mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Returning false keeps SearchView's default close behavior.
                    return false;
                }
            });
        }
    }

    public void initActionBar(ActionBar.OnNavigationListener listener) {
        // Home-as-up is shown and the title is hidden, because the list-navigation spinner takes
        // the title's place.
        getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getBaseActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
        getBaseActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
        getBaseActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
        getBaseActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // set spinner
        String[] menuStringArray = getResources().getStringArray(R.array.media_type);
        SubtitleSpinnerAdapter subtitleSpinnerAdapter = new SubtitleSpinnerAdapter(getBaseActivity(), menuStringArray);
        getBaseActivity().getSupportActionBar().setListNavigationCallbacks(subtitleSpinnerAdapter, listener);

        setActionBarBackground();
    }

    @SuppressLint("NewApi")
    private void setActionBarBackground() {
        int color = getResources().getColor(R.color.action_bar_color_attachments);
        getBaseActivity().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        // The status bar is tinted only when UIUtil.isLL() holds, using a color that ImageUtil
        // derives from the bar color. @SuppressLint covers the newer-API setStatusBarColor call.
        if (UIUtil.isLL()) {
            getBaseActivity().getWindow().setStatusBarColor(ImageUtil.getStatusBarColor(color));
        }
    }

    public void collapseSearchView() {
        // Collapses only when the menu has been built and the search view is on screen; otherwise
        // this is a no-op.
        if (mSearchMenuItem != null && mSearchView != null && mSearchView.isShown()) MenuItemCompat.collapseActionView(mSearchMenuItem);
    }

    private Context getContext() { return mContext; }

    private Resources getResources() {
        return mContext.getResources();
    }

    private BaseActivity getBaseActivity() {
        return mContext;
    }
}

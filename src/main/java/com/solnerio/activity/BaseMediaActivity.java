/*
 * Base screen for browsing attachments in a grid, narrowed by a media-type spinner in the action
 * bar and by a search field in the menu. Both controls store their value in shared state
 * (mFilterType or mKeyword) and then restart loader 0 with this activity as callbacks. The loader
 * methods, getSelection and getWhereArgs are left to subclasses, which turn that state into a
 * query. A subclass must call initAttachments after setting a layout that has file_grid and
 * empty_grid, and before onResume, because mAdapter is created there. Tapping a cell opens the
 * message's conversation through goToConvThread.
 */
package com.solnerio.activity;

import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.solnerio.SolnerioApplication;
import com.solnerio.adapter.AttachmentGridCursorAdapter;
import com.solnerio.adapter.SubtitleSpinnerAdapter;
import com.solnerio.theme.ThemeManager;
import com.solnerio.model.Account;
import com.solnerio.model.MediaAttachmentInfo;
import com.solnerio.model.Member;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.wemail.R;

import java.util.ArrayList;

public abstract class BaseMediaActivity extends BaseComposeActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "BaseMediaActivity";
    public static final String EXTRA_STRING_THREAD_MATCHER = "com.solnerio.extra.string.matcher";
    public static final String EXTRA_LONG_GROUP_ID = "com.solnerio.extra.long.group_id";
    public static final String EXTRA_LONG_THREAD_ID = "com.solnerio.extra.long.thread_id";
    /**
     * Search text; starts empty so the first load has no keyword, and is replaced on every text
     * change in the search field.
     */
    protected String mKeyword = "";
    /**
     * Index of the selected entry in the media_type array; 0, the first entry, until the user
     * picks another.
     */
    protected int mFilterType;
    private SearchView mSearchView;

    /**
     * Stays null until initFileView runs, which is why onConfigurationChanged checks it.
     */
    private GridView fileGrid;

    public ArrayList<MediaAttachmentInfo> attachmentList = new ArrayList<MediaAttachmentInfo>();

    /**
     * Built in initFileView with no cursor; rows only appear once a cursor is given to it.
     */
    public AttachmentGridCursorAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Throws if initAttachments has not run yet, since mAdapter is only assigned there.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                DebugLogger.d("landscape!!!");
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                DebugLogger.d("portrait!!!");
                break;
        }

        // This callback replaces recreation, so the column count is read again so that a
        // per-configuration resource value takes effect without rebuilding the grid.
        if (fileGrid != null) {
            fileGrid.setNumColumns(getResources().getInteger(R.integer.attachment_per_row));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.base_media_activity, menu);
        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Same action view as mSearchView, because both come from the same menu item; the two
        // names are used interchangeably below.
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();

        FrameLayout.LayoutParams sett =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT); //Size of the object

        // Left margin only; the other three sides stay 0.
        sett.setMargins(getResources().getDimensionPixelSize(R.dimen.search_view_margin_left), 0,
                0, 0);

        searchView.setPadding(getResources().getDimensionPixelSize(R.dimen.search_view_padding), 0,
                0, 0);
        searchView.setLayoutParams(sett);

        ImageView img = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        img.setImageResource(R.drawable.button_search);

        String search_hint = getResources().getString(R.string.search_hint);
        mSearchView.setQueryHint(search_hint);
        TextView textView = (TextView) mSearchView.findViewById(R.id.search_src_text);
        if (textView != null) {
            textView.setHintTextColor(Color.WHITE);
        }
        View plateView = searchView.findViewById(R.id.search_plate);
        img = (ImageView) searchView.findViewById(R.id.search_close_btn);
        img.setImageResource(R.drawable.button_close);
        // Connects the field to this component's searchable configuration so that a submitted
        // query goes through the system search flow.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Keeps the field expanded instead of collapsing to an icon.
        searchView.setIconifiedByDefault(false);
        // ORs in the search action so the IME options already on the view are kept.
        searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_ACTION_SEARCH);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String keyword) {
                mKeyword = keyword;
                // restartLoader discards the running load and calls this activity's onCreateLoader
                // again, so every keystroke reloads with the new mKeyword.
                getLoaderManager().restartLoader(0, null, BaseMediaActivity.this);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                hideKeyboard(mSearchView);
                // Returning false leaves submission to the SearchView's default handling; only the
                // keyboard is hidden here.
                return false;
            }
        });

        final MenuItem searchMenu = menu.findItem(R.id.action_search);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MenuItemCompat.setOnActionExpandListener(searchMenu,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionCollapse(final MenuItem item) {
                            // Setting the query to "" fires onQueryTextChange(""), so collapsing
                            // empties mKeyword and reloads the unfiltered grid.
                            mSearchView.setQuery("", true);
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(final MenuItem item) {
                            return true;
                        }
                    });
        } else {
            mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    LogUtil.i(TAG, "mSearchView on close ");
                    // Returning false lets the SearchView close as usual.
                    return false;
                }
            });
        }

        return true;
    }

    protected abstract boolean isShowSender();

    protected abstract void goToAttachmentViewer(int selectPosition);

    /**
     * Entry point for subclasses; the layout must already contain file_grid and empty_grid, or the
     * lookups in initFileView return null.
     */
    protected void initAttachments() {
        initFileView();
    }

    //override this to change expandedbar visible in media
    public void updateAttachmentTypeFilter() {

    }

    /**
     * Override this method to provide an filtering conditions for media types.
     * DON'T include selection args here
     */
    protected abstract String getSelection(int filter, boolean isSearch);

    /**
     * Override this method to provide a selection args. If you don't need any
     * where args for correspond filtering, just return null.
     * Also make sure your arg array follow the same order as your selection
     * conditions in getSelection
     */
    protected abstract String[] getWhereArgs(int filter);

    /**
     * Needs an active account and a toolbar view in the layout. It turns the action bar into a
     * list-navigation spinner whose selected position becomes the filter.
     */
    public void initActionBar() {
        Account account = SolnerioApplication.getInstance().getActiveAccount();
        Member sender = new Member(account.getDisplayName(), account.getEmail());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Removes the send container, which is not wanted on this screen, if the toolbar has one.
        View sendView = toolbar.findViewById(R.id.top_menu_send_container);
        if (sendView != null) {
            toolbar.removeView(sendView);
        }
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // setDisplayOptions replaces the whole flag mask with HOME_AS_UP alone, so the calls after
        // it have to switch home back on; moving this line below them would undo them.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        String[] mediaTypes = getResources().getStringArray(R.array.media_type);
        SpinnerAdapter mSpinnerAdapter = new SubtitleSpinnerAdapter(BaseMediaActivity.this, mediaTypes);

        ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {

            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // The spinner position is stored unchanged; picking the third media type, for
                // example, sets 2 before the reload.
                BaseMediaActivity.this.mFilterType = itemPosition;
                getLoaderManager().restartLoader(0, null, BaseMediaActivity.this);
                return true;
            }
        };
        this.getSupportActionBar().setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener);
    }

    private void initFileView() {
        SolnerioApplication.getInstance().getActiveAccount();
        // No cursor and no auto-requery; the grid is empty until a cursor arrives.
        mAdapter = new AttachmentGridCursorAdapter(BaseMediaActivity.this, null, false, null);

        RelativeLayout emptyView = (RelativeLayout) findViewById(R.id.empty_grid);
        // Touching the empty area hides the keyboard; returning false lets the touch carry on to
        // normal handling.
        emptyView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        fileGrid = (GridView) findViewById(R.id.file_grid);
        fileGrid.setNumColumns(getResources().getInteger(R.integer.attachment_per_row));

        fileGrid.setBackgroundColor(ThemeManager.getCurrentTheme(this).getMediaBackgroundColor());
        // Shown in place of the grid whenever the adapter has zero items.
        fileGrid.setEmptyView(emptyView);
        fileGrid.setAdapter(mAdapter);
        fileGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For a cursor adapter, getItem returns the shared cursor moved to the tapped row.
                Cursor conversation = (Cursor) mAdapter.getItem(position);
                // The query must include a thread_id column; if it is missing, getColumnIndex
                // returns -1 and the read fails.
                long threadId = conversation.getLong(conversation.getColumnIndex("thread_id"));
                // Column 0 of the projection is taken as the message id, so subclasses must put
                // that id first.
                long messageId = conversation.getLong(0);
                LogUtil.e(TAG, "messageId" + messageId);
                goToConvThread(null, threadId, messageId);
            }
        });

        // Scrolling or touching the grid also dismisses the keyboard without consuming the event.
        fileGrid.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

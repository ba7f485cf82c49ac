/*
 * Shows the attachments of mail messages as a searchable, filterable grid or list, loaded from the
 * email content provider through one cursor loader with id 0. A single MediaState holds the filter
 * type and the keyword. The search view and the action bar spinner write into it and restart the
 * loader, and the subclass's query helper, built on the same state, supplies selection, arguments
 * and order. The subclass also builds the display module for the current mode, and toggling the
 * mode rebuilds it while carrying the last cursor over. The back-press and drawer listeners set in
 * onAttach use the action bar helper that onCreate creates, so they depend on onCreate having run
 * before they fire.
 */
package com.solnerio.fragment.media;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.contentprovider.EmailContentProvider;
import com.solnerio.fragment.BaseFragment;
import com.solnerio.fragment.media.ui.MediaActionBarHelper;
import com.solnerio.fragment.media.ui.MediaModule;
import com.solnerio.fragment.media.util.MediaQuery;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.TextUtil;
import com.wemail.R;

public abstract class BaseMediaFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private static final String TAG = BaseMediaFragment.class.getSimpleName();

    /**
     * Handed by reference to the action bar helper, the subclass's query helper and the modules,
     * so a change made here is seen by each of them without being passed again.
     */
    private MediaState mState;

    private MediaModule mModule;
    private MediaActionBarHelper mActionBarHelper;
    private MediaGA mGA;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called, and the view toggle would not appear.
        setHasOptionsMenu(true);
        // The state must exist before initComponents, because the action bar helper is constructed
        // with it.
        mState = createMediaState();
        initComponents();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getDrawerFragmentActivity().setBackPressListener(new DrawerFragmentActivity.BackPressListener() {
            @Override
            public boolean onBackPressed() {
                // Returns false so the press is not reported as consumed; the search view is
                // collapsed whether or not the press goes on to other handling.
                mActionBarHelper.collapseSearchView();
                return false;
            }
        });
        getDrawerFragmentActivity().setOnDrawerOpenListener(new DrawerFragmentActivity.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                mActionBarHelper.collapseSearchView();
            }

            @Override
            public void onDrawerClosed() {}
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.media_activity, container, false);
        TextUtil.setRobotoRegular((TextView) contentView.findViewById(R.id.no_attachments_text));
        // The module binds to the freshly inflated layout, and registering this fragment as the
        // click listener routes item taps to onItemClick.
        mModule.init(contentView);
        mModule.setOnItemClickListener(this);
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume, so the spinner and search view are set up again after returning
        // from another screen.
        initActionBar();
        mModule.applyTheme();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The orientation branches only log; the module does the real layout work.
        switch (config.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                DebugLogger.d("portrait!!!");
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                DebugLogger.d("landscape!!!");
                break;
            default:
                break;
        }
        mModule.onConfigurationChanged(config);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mActionBarHelper.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_view_toggle:
                // The persisted mode is flipped, and the item then offers the other mode: after
                // switching to LIST, its title and icon point to the grid view. The mode must be
                // saved before resetMediaModule, because createMediaModule reads it to choose the
                // new module.
                switch (MediaModule.getCurrentMode(getActivity())) {
                    case GRID:
                        MediaModule.setCurrentMode(getActivity(), MediaModule.Mode.LIST);
                        item.setTitle(R.string.attachment_toggle_grid_view);
                        item.setIcon(R.drawable.ic_view_module_white_24dp);
                        break;
                    case LIST:
                        MediaModule.setCurrentMode(getActivity(), MediaModule.Mode.GRID);
                        item.setTitle(R.string.attachment_toggle_list_view);
                        item.setIcon(R.drawable.ic_view_list_white_24dp);
                        break;
                    default:
                        break;
                }
                resetMediaModule();
                break;
            default:
                break;
        }
        // The superclass result is returned even when the toggle was handled here.
        return super.onOptionsItemSelected(item);
    }

    private MediaState createMediaState() {
        return new MediaState();
    }

    private void initComponents() {
        mGA = new MediaGA(getActivity());
        mModule = createMediaModule();
        mActionBarHelper = new MediaActionBarHelper(getBaseActivity(), mState, new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                mState.setKeyword(newText);
                // Restarting the loader on every keystroke discards the previous query and makes
                // onCreateLoader build a new one from the updated keyword.
                getLoaderManager().restartLoader(0, null, BaseMediaFragment.this);

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                getBaseActivity().hideKeyboard(getView());
                // Returning false leaves the search view's own submit handling in place; only the
                // keyboard is hidden here.
                return false;
            }
        });
    }

    protected void initActionBar() {
        ActionBar.OnNavigationListener spinnerListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // The spinner position is stored unchanged as the filter type, so positions 0, 1
                // and 2 must match the filters that the query helper and MediaGA expect.
                mState.setFilterType(itemPosition);
                getLoaderManager().restartLoader(0, null, BaseMediaFragment.this);
                mGA.sendFilterScreen(mState.getFilterType());
                return true;
            }
        };

        mActionBarHelper.initActionBar(spinnerListener);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void showActivityTitle() {
        // getActivity may be null when the fragment is not added, and initActionBar needs the
        // activity.
        if (isAdded()) {
            initActionBar();
        }
    }

    @Override
    public boolean isInActionMode() {
        return false;
    }

    @Override
    public ActionMode getActionMode() {
        return null;
    }

    /**
     * Swaps in a new module for the current mode on the existing view, so getView must already be
     * non-null. The new module is themed here because onResume will not run again to theme it.
     */
    protected void resetMediaModule() {
        // Keep the old module's cursor so the new module can show it right away
        Cursor oldCursor = null;
        if(mModule != null) {
            oldCursor = mModule.destroyModule();
            DebugLogger.d("resetMediaModule!!! - oldCursor: " + (oldCursor != null ? (oldCursor.isClosed() ? "closed" : "count - " + oldCursor.getCount()) : "null"));
        }

        mModule = createMediaModule();
        mModule.init(getView());
        mModule.setOnItemClickListener(this);
        mModule.applyTheme();

        // A closed cursor cannot be shown, so in that case the new adapter stays empty until the
        // next onLoadFinished.
        if(oldCursor != null && !oldCursor.isClosed())
            mModule.getAdapter().swapCursor(oldCursor);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection asks for all columns, including the thread_id and column 0 that
        // onItemClick reads.
        return new CursorLoader(getActivity(),
                EmailContentProvider.ATTACHMENTS_WITH_MESSAGE_URI,
                null,
                getQueryHelper().getSelection(),
                getQueryHelper().getWhereArgs(),
                getQueryHelper().getOrder());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The first-load count is sent once; clearing the flag afterwards stops later loads from
        // sending it again. isAdded guards the getActivity calls.
        if(data != null && isAdded() && AppConfigHelper.firstTimeAttachment(getActivity())) {
            GATrackerManager.sendStats(getActivity(), "attachment_init_count", null, Long.valueOf(data.getCount()));
            AppConfigHelper.setFirstTimeAttachment(getActivity(), false);
        }
        // swapCursor does not close the old cursor; the loader owns and closes the cursors it
        // delivers.
        getAdapter().swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished above is about
        // to be closed.  We need to make sure we are no longer using it.
        getAdapter().swapCursor(null);
    }

    protected abstract MediaQuery getQueryHelper();

    protected abstract MediaModule createMediaModule();

    protected DrawerFragmentActivity getDrawerFragmentActivity() {
        // Throws ClassCastException if the host activity is not a DrawerFragmentActivity.
        return (DrawerFragmentActivity) getActivity();
    }

    protected MediaState getState() {
        return mState;
    }

    protected CursorAdapter getAdapter() {
        return mModule.getAdapter();
    }

    protected MediaModule getMediaModule() {
        return mModule;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // CursorAdapter.getItem moves the shared cursor to the tapped position and returns it, so
        // the reads below see that row.
        Cursor cursor = (Cursor) mModule.getAdapter().getItem(position);
        long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
        // The message id is taken from column 0, while the thread id is looked up by name.
        long messageId = cursor.getLong(0);
        getBaseActivity().goToConvThread(MailFolderConst.WEMAIL_ALL_MAIL, threadId, messageId);
        // The event is tagged with the filter that is current at tap time.
        mGA.trackFileCard(mState.getFilterType());
    }
}

/*
 * Drives the self-note screen: a sticky-header list with a load-more footer, filtered by type from
 * an action-bar spinner or by search text, reacting to mail broadcasts through abstract hooks. The
 * adapter is built in onAttach so that onCreateView can bind it to the list; onActivityCreated
 * then opens the DataSource before asking the subclass to load notes. Receivers are registered in
 * onResume and removed in onPause, so hooks fire only while resumed. Scrolling to the end while
 * idle requests more notes unless mIsNoMoreMessage is set.
 */
package com.solnerio.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnerio.SolnerioApplication;
import com.solnerio.activity.BaseActivity;
import com.solnerio.activity.BaseComposeActivity;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.adapter.SelfNoteAdapter;
import com.solnerio.adapter.SubtitleSpinnerAdapter;
import com.solnerio.database.DataSource;
import com.solnerio.helper.ImagePreviewHelper;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public abstract class BaseSelfNoteFragment extends BaseFragment implements View.OnClickListener {

    public File mTargetFile;
    ViewGroup loadingViewContainer;
    protected SelfNoteAdapter mAdapter;
    protected DataSource mDataSource;
    protected StickyListHeadersListView mNoteList;
    protected String mLocalFolder;
    /**
     * Backing list passed to the adapter in initSelfNoteList, so the adapter and subclasses read
     * the same list instance.
     */
    protected List<SolnerioMessage> mMessages;
    /**
     * While true, reaching the end of the list no longer calls onLoadMoreButtonClicked.
     */
    protected boolean mIsNoMoreMessage;
    protected int mActionBarColor;
    View mFooterView;
    BroadcastReceiver onAccountChangedReceiver;
    BroadcastReceiver onMailContentFetchedReceiver;
    RelativeLayout mLoadMoreView;
    ProgressBar progressBar;
    RelativeLayout rlLoading;
    TextView tvLoading;
    BroadcastReceiver onLoadOldMailCompleteReceiver;
    BroadcastReceiver onMailReceivedReceiver;
    MenuItem mSearchItem;
    SearchView mSearchView;
    BroadcastReceiver onMailDeletedReceiver;
    BroadcastReceiver onMailSentReceiver;
    BroadcastReceiver onSendMailFailReceiver;
    /**
     * Last spinner selection: 0 all notes, 1 images, 2 links.
     */
    private int mFilterType = 0;
    /**
     * Snapshot from the latest onScroll call, read by onScrollStateChanged to decide whether the
     * end of the list is visible.
     */
    private int mLastFirstVisibleItem;
    private int mLastLastVisibleItem;
    private int mTotalItemCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The DataSource must exist before loadSelfNote, which subclasses implement and may query
        // it from.
        mDataSource = new DataSource(getActivity());
        loadSelfNote();
        setActionBarBackground();
        showLoading();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs before onCreateView, so mAdapter already exists when initLayout binds it to the
        // list.
        initSelfNoteList();
        ((DrawerFragmentActivity) activity)
                .setBackPressListener(new DrawerFragmentActivity.BackPressListener() {
                    @Override
                    public boolean onBackPressed() {
                        // While the search view is open, back collapses it and consumes the press;
                        // returning false leaves back handling to the activity.
                        if (mSearchView != null && mSearchView.isShown()) {
                            return MenuItemCompat.collapseActionView(mSearchItem);
                        }
                        return false;
                    }
                });

        ((DrawerFragmentActivity) activity)
                .setOnDrawerOpenListener(new DrawerFragmentActivity.OnDrawerOpenListener() {
                    @Override
                    public void onDrawerOpened() {
                        // Opening the drawer collapses an open search. On API 14 and up, the
                        // expand listener set in onCreateOptionsMenu then also clears the query.
                        if (mSearchView != null && mSearchView.isShown()) {
                            MenuItemCompat.collapseActionView(mSearchItem);
                        }
                    }

                    @Override
                    public void onDrawerClosed() {
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read before initActionBar, which paints the action bar with this color.
        mActionBarColor = getResources().getColor(R.color.action_bar_color_self_note);
        View v = inflater.inflate(R.layout.self_note_activity, container, false);
        initLayout(inflater, v);
        initActionBar();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // New receiver objects are created on every resume and unregistered again in onPause.
        bindReceivers();
        resetLoadingText();
        // Forces visible rows to rebind, picking up any changed thumbnails.
        refreshThumbnails();
        setActionBarBackground();
    }

    @Override
    public void onPause() {
        super.onPause();
        unbindReceivers();
        // Stops pending image compression once the fragment leaves the foreground.
        ImagePreviewHelper.cancelAllCompressTasks();
    }

    @Override
    public String getTitle() {
        return "Self Note";
    }

    @Override
    public boolean isInActionMode() {
        return false;
    }

    @Override
    public ActionMode getActionMode() {
        return null;
    }

    @Override
    public void showActivityTitle() {
        // Skipped when detached, since the action bar and resources need a host activity.
        if (isAdded()) {
            initActionBar();
            setActionBarBackground();
        }
    }

    private void initSelfNoteList() {
        mMessages = new ArrayList<SolnerioMessage>();
        mAdapter = new SelfNoteAdapter(getActivity(), mMessages, this);
    }

    private void initLayout(LayoutInflater inflater, View v) {
        // Inflated without a parent because it is attached as a list footer below.
        mFooterView = inflater.inflate(R.layout.load_more_row_timeline_self_note, null);

        mLoadMoreView = (RelativeLayout) mFooterView.findViewById(R.id.load_more_view);
        progressBar = (ProgressBar) mFooterView.findViewById(R.id.progressBar1);
        // Below API 21 the progress spinner uses a self-note drawable instead of the platform one.
        if (Build.VERSION.SDK_INT < 21) {
            progressBar.setIndeterminate(false);
            progressBar.setIndeterminateDrawable(
                    getActivity().getResources().getDrawable(R.drawable.progress_self_note));
        }
        loadingViewContainer = (ViewGroup) mFooterView.findViewById(R.id.loading_group);

        ImageButton imageBtn = (ImageButton) mFooterView.findViewById(R.id.load_more_btn);
        // This button, the loading wrapper and the loading text all send clicks to onClick, which
        // concrete subclasses must implement.
        imageBtn.setOnClickListener(this);

        rlLoading = (RelativeLayout) mFooterView.findViewById(R.id.load_more_wrapper);

        final TextView loadMoreText = (TextView) mFooterView.findViewById(R.id.load_more_text);
        final TextView filename = (TextView) mFooterView.findViewById(R.id.filename);
        rlLoading.setOnClickListener(this);
        tvLoading = (TextView) mFooterView.findViewById(R.id.loading_text);
        TextUtil.setRobotoRegular(tvLoading);
        tvLoading.setOnClickListener(this);
        mNoteList = (StickyListHeadersListView) v.findViewById(R.id.note_list);
        View loadMoreBg = mFooterView.findViewById(R.id.load_more_bg);
        loadMoreBg.setVisibility(View.VISIBLE);
        TextUtil.setRobotoLight(loadMoreText);
        mNoteList.addFooterView(mFooterView);

        // The adapter keeps a reference to the list it fills.
        mAdapter.mParentListView = mNoteList;
        mNoteList.setAdapter(mAdapter);
        // Hides the soft keyboard on any touch. Returning false lets the list still scroll and
        // handle clicks.
        mNoteList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((BaseActivity) getActivity()).hideKeyboard(v);

                return false;
            }
        });
        mNoteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final SolnerioMessage msg = (SolnerioMessage) parent.getItemAtPosition(position);
                // A null item is ignored; otherwise the note's conversation thread opens within
                // the current local folder.
                if (msg != null) {
                    getBaseActivity().goToConvThreadFromSelfNote(mLocalFolder, msg.getThreadId(),
                            msg.getId());
                }
            }
        });

        mNoteList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Uses onScroll's snapshot. With first visible 15 and 5 visible of 20 items, 15 +
                // 5 >= 20, so the end counts as visible. Once scrolling stops and more notes may
                // remain, the next page is requested.
                final boolean lastItemVisible =
                        mLastLastVisibleItem >= mTotalItemCount;
                if (scrollState == SCROLL_STATE_IDLE && lastItemVisible && !mIsNoMoreMessage) {
                    onLoadMoreButtonClicked();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                mLastFirstVisibleItem = firstVisibleItem;
                mLastLastVisibleItem = firstVisibleItem + visibleItemCount;
                mTotalItemCount = totalItemCount;
            }
        });
    }

    public void initActionBar() {
        // List navigation mode replaces the title with the type spinner built below.
        getBaseActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getBaseActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
        getBaseActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
        getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getBaseActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
        getBaseActivity().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(mActionBarColor));

        String[] data = getResources().getStringArray(R.array.self_note_type);
        SubtitleSpinnerAdapter adapter = new SubtitleSpinnerAdapter(getActivity(), data);
        ActionBar.OnNavigationListener callback = new ActionBar.OnNavigationListener() {

            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // Position 0 clears the filter with null, while 1 and 2 filter by the given type
                // key. Any other position leaves the filter and mFilterType unchanged but still
                // reports the selection as handled.
                switch (itemPosition) {
                    case 0:
                        mAdapter.getFilter().filter(null);
                        mFilterType = 0;
                        break;
                    case 1:
                        mAdapter.getFilter().filter("SELF_NOTE_TYPE_IMAGE");
                        mFilterType = 1;
                        break;
                    case 2:
                        mAdapter.getFilter().filter("SELF_NOTE_TYPE_LINK");
                        mFilterType = 2;
                        break;

                    default:
                        break;
                }
                return true;
            }
        };
        getBaseActivity().getSupportActionBar().setListNavigationCallbacks(adapter, callback);
    }

    protected void setActionBarBackground() {
        getBaseActivity().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(mActionBarColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and up, the status bar takes a color derived from the action-bar color.
            int statusBarColor = ImageUtil.getStatusBarColor(mActionBarColor);
            getActivity().getWindow().setStatusBarColor(statusBarColor);
        }
    }

    private void bindReceivers() {
        onMailContentFetchedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                onMailContentFetched(intent);
            }
        };
        onMailReceivedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                onMailReceived(intent);
            }
        };
        onLoadOldMailCompleteReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                onLoadOldMailComplete(intent);
            }
        };
        onAccountChangedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                onAccountChanged(intent);
            }
        };
        onMailSentReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                onMailSent(intent);
            }
        };
        onMailDeletedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                onMailDeleted(intent);
            }
        };
        onSendMailFailReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                onSendMailFail(intent);
            }
        };
        // Each receiver listens for one app-wide action and forwards the intent to the matching
        // abstract hook.
        getBaseActivity().registerReceiver(onMailContentFetchedReceiver, new IntentFilter(
                "com.wemail.on_mail_content_fetched"));
        getBaseActivity().registerReceiver(onMailReceivedReceiver,
                new IntentFilter("com.wemail.on_mail_received"));
        getBaseActivity().registerReceiver(onLoadOldMailCompleteReceiver,
                new IntentFilter("com.wemail.on_load_old_mail_status"));
        getBaseActivity().registerReceiver(onAccountChangedReceiver,
                new IntentFilter("com.wemail.on_account_changed"));
        getBaseActivity().registerReceiver(onMailDeletedReceiver,
                new IntentFilter("com.wemail.on_mail_deleted"));
        getBaseActivity().registerReceiver(onMailSentReceiver,
                new IntentFilter("com.wemail.on_mail_sent"));
        getBaseActivity().registerReceiver(onSendMailFailReceiver,
                new IntentFilter("com.wemail.on_fail_to_send"));
    }

    /**
     * Any exception thrown while unregistering is caught and ignored.
     */
    protected void unbindReceivers() {
        try {
            getBaseActivity().unregisterReceiver(onMailContentFetchedReceiver);
            getBaseActivity().unregisterReceiver(onMailReceivedReceiver);
            getBaseActivity().unregisterReceiver(onLoadOldMailCompleteReceiver);
            getBaseActivity().unregisterReceiver(onAccountChangedReceiver);
            getBaseActivity().unregisterReceiver(onMailDeletedReceiver);
            getBaseActivity().unregisterReceiver(onMailSentReceiver);
            getBaseActivity().unregisterReceiver(onSendMailFailReceiver);
        } catch (Exception ex) {
        }
    }

    protected void showLoadingBackground(boolean loadingMore) {
        if (isAdded()) {
            // When true, the empty-notes drawable becomes the list background; when false, a plain
            // list color is used. Nothing happens while detached.
            if (loadingMore) {
                mNoteList.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.icon_empty_self_note));
            } else {
                mNoteList.setBackgroundColor(getResources().getColor(
                        R.color.bg_self_note_list));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.self_note_activity_actions, menu);
        // mSearchView and the local searchView below are both the action view of the same search
        // menu item.
        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(
                Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(
                getResources().getDimensionPixelSize(R.dimen.search_view_margin_left),
                0, 0, 0);
        searchView.setPadding(
                getResources().getDimensionPixelSize(R.dimen.search_view_padding), 0, 0, 0);
        searchView.setLayoutParams(lp);
        searchView.setQueryHint(getResources().getString(R.string.search_hint));

        TextView searchText = (TextView) searchView.findViewById(R.id.search_src_text);

        if (searchText != null) {
            // Opaque white hint text.
            searchText.setHintTextColor(0xFFFFFFFF);
        }

        searchView.findViewById(R.id.search_plate).setBackgroundResource(
                R.drawable.textfield_search_plate);
        ((ImageView) searchView.findViewById(R.id.search_close_btn))
                .setImageResource(R.drawable.button_close);

        // Links the search view to the activity's searchable configuration and adds the search IME
        // action to its existing options.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity()
                .getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setImeOptions(searchView.getImeOptions()
                | EditorInfo.IME_ACTION_SEARCH);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Submitting only hides the keyboard. Returning false lets SearchView run its default
            // submit handling.
            @Override
            public boolean onQueryTextSubmit(String query) {
                ((BaseActivity) getActivity()).hideKeyboard(getView());
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke refilters the adapter by the current text.
                mAdapter.getFilter().filter(newText);
                return true;
            }
        });
        mSearchItem = menu.findItem(R.id.action_search);
        // On API 14 and up, expanding search hides the other menu items. Collapsing clears the
        // query, which refilters through onQueryTextChange, and restores them.
        if (Build.VERSION.SDK_INT >= 14) {
            MenuItemCompat.setOnActionExpandListener(mSearchItem,
                    new MenuItemCompat.OnActionExpandListener() {

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            mSearchView.setQuery("", true);
                            showAllMenuItem(menu);
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            hideAllItemButSearch(menu);
                            return true;
                        }
                    });
        } else {
            // Older versions only get a close listener that returns false, keeping the default
            // close behavior.
            mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {

                @Override
                public boolean onClose() {
                    return false;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up pops this fragment off the back stack instead of navigating to a parent
                // activity.
                getActivity().getSupportFragmentManager().popBackStack();
                ret = true;
                break;
            case R.id.action_compose:
                DebugLogger.wtf("compose");
                // The sender is built from the active account's display name and email, and
                // compose opens with draft support enabled.
                Account account = SolnerioApplication.getInstance().getActiveAccount();
                Member from = new Member(account.getDisplayName(), account.getEmail());
                ((BaseComposeActivity) getActivity()).setSupportDraft(true);
                ((BaseComposeActivity) getActivity()).showCompose(from.getEmail(), from, false);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    private void refreshThumbnails() {
        mNoteList.invalidateViews();
    }

    private void resetLoadingText() {
        // Restores the footer text to the start-loading string on each resume.
        tvLoading.setText(getString(R.string.start_loading));
    }

    protected void hideLoadMore() {
        rlLoading.setVisibility(View.GONE);
    }

    protected void showLoadMore() {
    }

    protected void showLoading() {
        // Hides the load-more wrapper first so only the loading group shows in the footer.
        hideLoadMore();
        loadingViewContainer.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        loadingViewContainer.setVisibility(View.GONE);
    }

    public boolean isShowingFooter() {
        // Returns false when rows exist and either the last visible position differs from the
        // adapter count or the last row extends past the list bottom. Otherwise it returns true,
        // including for an empty list. With count 10, last visible 10, and the last row's bottom
        // at 800 in a 900-tall list, it returns true.
        if (mNoteList.getChildCount() > 0
                && (mNoteList.getLastVisiblePosition() != mNoteList.getAdapter().getCount()
                || mNoteList.getChildAt(mNoteList.getChildCount() - 1).getBottom() > mNoteList
                .getHeight())) {
            return false;
        }
        return true;
    }

    /**
     * Called from onActivityCreated after mDataSource is created.
     */
    protected abstract void loadSelfNote();

    protected abstract void onLoadOldMailComplete(Intent intent);

    protected abstract void onMailContentFetched(Intent intent);

    protected abstract void onMailReceived(Intent intent);

    protected abstract void onAccountChanged(Intent intent);

    /**
     * Also called by the scroll listener when an idle list shows its end and mIsNoMoreMessage is
     * false.
     */
    protected abstract void onLoadMoreButtonClicked();

    protected abstract void onMailDeleted(Intent intent);

    protected abstract void onMailSent(Intent intent);

    protected abstract void onSendMailFail(Intent intent);
}

/*
 * Shows local search results from the email content provider through a CursorLoader. When the list
 * runs out, it asks the mail service for older matches on the server. Subclasses supply the query
 * helper and decide whether rows show an account indicator. SearchState holds the keyword, the
 * mode and the loading and no-more-results flags, and is shared with the adapter. A remote search
 * starts from a tap on the load-more footer or a scroll to the end. Its completion arrives as a
 * broadcast, matched by request code, which either reloads the cursor or marks the end of results;
 * the receiver is registered only between onResume and onPause.
 */
package com.solnerio.fragment.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerio.SolnerioApplication;
import com.solnerio.activity.BaseActivity;
import com.solnerio.activity.BaseSearchActivity;
import com.solnerio.adapter.SearchResultAdapter;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.contentprovider.EmailContentProvider;
import com.solnerio.fragment.search.util.SearchQuery;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.model.Account;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.MailFolderHelper;
import com.solnerio.util.TextUtil;
import com.solnerio.widget.LoadMoreView;
import com.wemail.R;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public abstract class BaseSearchResultsFragment extends Fragment implements
  LoaderManager.LoaderCallbacks<Cursor> {

  public static final String ACTION_SEARCH_SERVER = "search_server";

  public static final String SCREEN_NAME = "SearchResultsFragment";
  public static final String SEARCH_CARD = "search_card";

  private static final boolean CONFIG_ENABLE_VIEW_MESSAGE_LIST = false;

  TextView mEmptyView;
  StickyListHeadersListView resultListView;
  private SearchResultAdapter resultAdapter;
  private SearchState mState = new SearchState();
  private LoadMoreView mLoadMoreView;
  /**
   * Written by onScroll: the total item count, one past the last visible position, and the first
   * visible position.
   */
  private int mTotalItemCount;
  private int mLastLastVisibleItem;
  private int mLastFirstVisibleItem;

  private BroadcastReceiver onSearchFetchCompleteReceiver;
  /**
   * -1 marks "none" for both thread and message ids in the click handler.
   */
  private static final long UNASSIGNED_THREAD_ID = -1;

  public static final String EXTRA_SEARCH_MODE = "search_mode";

  protected abstract boolean isShowAccountIndicator();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The state must exist before subclass onCreate calls getState() and before onCreateView hands
    // it to the adapter.
    mState = new SearchState();
    Bundle extra = getArguments();
    if (extra != null) {
      BaseSearchActivity.SearchMode mode = (BaseSearchActivity.SearchMode) extra.getSerializable(EXTRA_SEARCH_MODE);
      // A missing or null mode leaves the SearchState default of ALL.
      if (mode != null) {
        mState.setSearchMode(mode);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    unbindReceivers();
    // A completion broadcast sent while paused is missed, so a pending search no longer blocks.
    mState.setIsLoading(false);
    showLoadMore(getString(R.string.search_more));
  }

  @Override
  public void onResume() {
    super.onResume();
    bindReceiver();
  }

  private void bindReceiver() {
    // A fresh receiver is made on every resume; unbindReceivers unregisters that same instance.
    // Android throws IllegalArgumentException when an unregistered receiver is removed, so these
    // calls must stay paired.
    onSearchFetchCompleteReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        onSearchFetchComplete(intent);
      }
    };

    getActivity().registerReceiver(onSearchFetchCompleteReceiver,
        new IntentFilter(
            "com.wemail.on_search_mail_complete"));

  }

  private void unbindReceivers() {
    getActivity().unregisterReceiver(onSearchFetchCompleteReceiver);
  }

  protected abstract SearchQuery getQueryHelper();

  public String getQueryText() {
    return mState.getKeyword();
  }

  public StickyListHeadersListView getResultListView() {
    return resultListView;
  }

  public void restartLoader(String query) {
    // Clears the end-of-results and loading flags so a new keyword may search the server again.
    mState.setNoMoreResult(false);
    mState.setIsLoading(false);
    mState.setKeyword(query);
    // Reuses loader id 0 from initLoader; onCreateLoader runs again and picks up the new keyword
    // through the query helper.
    getLoaderManager().restartLoader(0, null, this);
    // Views may not exist yet, for example when a subclass calls this from onCreate.
    if (mEmptyView != null && resultListView != null) {
      mEmptyView.setVisibility(View.GONE);
      resultListView.setEmptyView(null);
    }
    showLoadMore(getString(R.string.search_more));
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.search_results_view, container, false);
    Theme theme = ThemeManager.getCurrentTheme(getActivity());
    // The adapter shares mState, and attachment-item clicks are forwarded as list item clicks so
    // the handler below runs for them too.
    resultAdapter = new SearchResultAdapter(getActivity(), mState,
        isShowAccountIndicator(), new SearchResultAdapter.OnAttachmentItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        getResultListView().getWrappedList().performItemClick(parent, position, id);
      }
    });
    resultListView = (StickyListHeadersListView) v
        .findViewById(R.id.result_list);
    resultListView.setBackgroundColor(theme.getBackgroundColor());
    // The footer and the scroll trigger exist only when remote search is enabled; otherwise
    // mLoadMoreView stays null, which is why later methods check it.
    if (enableRemoteSearch()) {
      mLoadMoreView = new LoadMoreView(getActivity(), false);
      mLoadMoreView.setStyle(theme);
      mLoadMoreView.showLoadMore(getString(R.string.search_more));
      mLoadMoreView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          ((BaseActivity) getActivity()).hideKeyboard(v);
          performRemoteSearch();
        }
      });
      resultListView.addFooterView(mLoadMoreView);
      resultListView.setOnScrollListener(new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
          // Fires once scrolling stops at the end; with 20 items, first visible 15 and 5 visible,
          // 15 + 5 >= 20 starts a remote search.
          if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
              && mLastLastVisibleItem >= mTotalItemCount) {
            performRemoteSearch();
          }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
          mLastFirstVisibleItem = firstVisibleItem;
          mLastLastVisibleItem = firstVisibleItem + visibleItemCount;
          mTotalItemCount = totalItemCount;
        }
      });
    }
    resultListView.setAdapter(resultAdapter);
    resultListView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        ((BaseActivity) getActivity()).hideKeyboard(v);
        // Returns false so the list still scrolls and handles clicks after the keyboard is hidden.
        return false;
      }
    });
    resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position,
          long id) {
        Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
        long threadId = cursor.getLong(cursor
            .getColumnIndex("thread_id"));

        long messageId = cursor.getLong(cursor
                .getColumnIndex("_id"));
        String folder;
        // Only trash rows open in the trash folder; every other folder opens as inbox.
        folder = cursor.getString(cursor.getColumnIndex("folder")).equals(MailFolderConst.WEMAIL_TRASH) ? MailFolderConst.WEMAIL_TRASH : MailFolderConst.WEMAIL_INBOX;
        String keyword = getState().getKeyword();
        String[] words = keyword.trim().split("\\s+");
        // A message without a thread is opened alone with thread -1; if both ids are -1, nothing
        // opens, but the click is still tracked.
        if(threadId != UNASSIGNED_THREAD_ID) {
          ((BaseActivity) getActivity()).gotoConvThread(folder, threadId, messageId, words);
        } else if(messageId != UNASSIGNED_THREAD_ID) {
          ((BaseActivity) getActivity()).goToConvMessage(folder, -1, messageId, words);
        }

        String page = SCREEN_NAME + "_" + getSearchModeString(getState().getSearchMode());
        GATrackerManager.sendButtonClickEvent(getActivity(), page, SEARCH_CARD);
      }
    });
    Drawable d = new ColorDrawable(ThemeManager.getCurrentTheme(getActivity()).getLightGray4ColorAlias());
    resultListView.setDivider(d);

    mEmptyView = (TextView) v.findViewById(R.id.empty_view);
    mEmptyView.setVisibility(View.GONE);
    mEmptyView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        ((BaseActivity) getActivity()).hideKeyboard(v);
        return false;
      }
    });
    TextUtil.setRobotoRegular(mEmptyView);
    return v;
  }

  private void performRemoteSearch() {
    // Prevents duplicate requests while one is pending, and any request after the server has
    // reported no more results.
    if (mState.hasNoMoreResult() || mState.isLoading()) {
      return;
    }
    String query = getQueryText();
    if (query.trim().equals("")) {
      Toast.makeText(getActivity(), getString(R.string.search_no_keyword), Toast.LENGTH_SHORT).show();
    } else {
      mState.setIsLoading(true);
      mState.setKeyword(query);

      String keyword = mState.getKeyword();
      String[] words = keyword.trim().split("\\s+");

      Account currAccount = SolnerioApplication.getInstance().getActiveAccount();
      String currEmail = currAccount.getEmail();
      // Derived from account, mode and keyword, so the completion broadcast can be matched to this
      // search.
      int id = getRequestCode();
      long timestamp = 0;
      // The time of the last listed row is passed on; it stays 0 when the list is empty.
      if (resultListView.getAdapter().getCount() > 0) {
        //Last cursor
        Cursor lastCursor = (Cursor) resultListView.getAdapter().getItem(resultListView.getAdapter().getCount() - 1);
        timestamp = lastCursor.getLong(lastCursor.getColumnIndex("time"));
      }
      DebugLogger.e("onQueryTextSubmit|q:" + query + "|a:" + currEmail);


      // Only the first folder of the inbox mapping is searched, so the mapping must return at
      // least one folder.
      ArrayList<String> folders = MailFolderHelper.getProviderSyncFoldersMapping(getActivity(),
          currAccount.getProvider(), currAccount.getEmail(), MailFolderConst.WEMAIL_INBOX);
      MailServiceHelper.searchMailByKeywords(getActivity(), currEmail, folders.get(0), words, mState
          .getSearchMode(), timestamp, 10, id);
      mLoadMoreView.showLoading(getString(R.string.searching));
      String pageName = "SearchResultsFragment_" + getSearchModeString(mState.getSearchMode());
      GATrackerManager.sendButtonClickEvent(getActivity(), pageName, "search_server");
    }
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser) {
      GATrackerManager.sendScreen("SearchResultsFragment_" + getSearchModeString(mState.getSearchMode()));
    }
  }

  protected void onSearchFetchComplete(Intent intent) {
    if (enableRemoteSearch() && mLoadMoreView != null) {
      int requestCode = intent.getIntExtra("request_code", -1);
      String folder = intent.getStringExtra("folder");
      int status = intent.getIntExtra("status", -1);
      int amount = intent.getIntExtra("amount", -1);
      DebugLogger.d("intent recevied, status:" + status + "|amount:" + amount + "|f:" + folder + "|rc:" + requestCode);
      // Broadcasts for another account, mode or keyword produce a different code and are ignored;
      // a matching one clears the loading flag whatever its status.
      if (requestCode == getRequestCode()) {
        mState.setIsLoading(false);
        // Only status 2 is acted on; other statuses just clear the loading flag.
        if (status == 2) {
          if (amount == -1) {
            mLoadMoreView.showLoadMore(getString(R.string.search_more));
            restartLoader(mState.getKeyword());
          } else if (amount == 0) {
            Toast.makeText(getActivity(), getString(R.string.no_more_results), Toast.LENGTH_LONG).show();
            mLoadMoreView.setVisibility(View.GONE);
            mState.setNoMoreResult(true);
            if (resultAdapter.getCount() == 0) {
              mEmptyView.setVisibility(View.VISIBLE);
              resultListView.setEmptyView(mEmptyView);
            }

          } else {
            restartLoader(mState.getKeyword());
          }
        }
      }
    }
  }

  /**
   * Suffix for analytics page names; any mode not listed yields an empty string.
   */
  public String getSearchModeString(BaseSearchActivity.SearchMode searchMode) {
    String mode = "";
    switch (searchMode) {
      case ALL:
        mode = "All";
        break;
      case PEOPLE:
        mode = "People";
        break;
      case ATTACHMENT:
        mode = "Attachment";
        break;
    }
    return mode;
  }

  public int getRequestCode() {
    String x = SolnerioApplication.getInstance().getActiveAccount().getEmail() +
        mState.getSearchMode() + mState.getKeyword();
    // Equal inputs always give the same code; int addition wraps, so a hash near Integer.MAX_VALUE
    // gives a negative code.
    return 10000 + x.hashCode();
  }

  /**
   * Attachment mode queries attachments joined to their messages; every other mode queries
   * messages with their attachments.
   */
  private Uri getSelectionUri() {
    Uri uri;
    switch (mState.getSearchMode()) {
      case ATTACHMENT:
        uri = EmailContentProvider.ATTACHMENTS_WITH_MESSAGE_URI;
        break;
      case PEOPLE:
      case ALL:
      default:
        uri = EmailContentProvider.MESSAGE_WITH_ATTACHMENTS_URI;
        break;
    }
    return uri;
  }

  private String[] getProjection() {
    String[] projection;
    // The click handler and performRemoteSearch look up thread_id, _id, folder and time by name,
    // so both projections must keep these columns.
    switch (mState.getSearchMode()) {
      case ATTACHMENT:
        projection = new String[] {
            "table_message.account",
            "table_message._id",
            "table_message.thread_id",
            "table_message.folder",
            "table_message.send_from",
            "table_message.send_to",
            "table_message.send_cc",
            "table_message.send_bcc",
            "table_message.subject",
            "table_message.time",
            "table_message.content",
            "table_message.mail_uid",
            "table_message.seen",
            // concatenate all file names
            "GROUP_CONCAT(table_attachment.file_name)",
            "table_message.status",
            "table_message._id",
            "table_message.folder"
        };
        break;
      case PEOPLE:
      case ALL:
      default:
        projection = new String[] {
            "table_message.account",
            "table_message._id",
            "table_message.thread_id",
            "table_message.folder",
            "table_message.send_from",
            "table_message.send_to",
            "table_message.send_cc",
            "table_message.send_bcc",
            "table_message.subject",
            "table_message.time",
            "table_message.content",
            "table_message.mail_uid",
            "table_message.seen",
            "table_attachment.file_name"
        };
        break;
    }
    return projection;
  }

  protected SearchState getState() {
    return mState;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Reads the mode and the query helper each time, so state changes reach the list only through
    // restartLoader.
    return new CursorLoader(getActivity(), getSelectionUri(),
        getProjection(), getQueryHelper().getSelection(), getQueryHelper().getSelectionArgs(),
        getQueryHelper().getSortOrder());
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    resultAdapter.swapCursor(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Drops the adapter's cursor before the loader releases it.
    resultAdapter.swapCursor(null);
  }

  protected SearchResultAdapter getAdapter() {
    return resultAdapter;
  }

  protected void showLoadMore(String text) {
    if (enableRemoteSearch() && mLoadMoreView != null) {
      mLoadMoreView.showLoadMore(text);
    }
  }

  protected void showEmptyView() {
    // Requires onCreateView to have run; mEmptyView is null before then.
    mEmptyView.setVisibility(View.VISIBLE);
  }

  protected void hideEmptyView() {
    mEmptyView.setVisibility(View.GONE);
  }

  protected boolean enableRemoteSearch() {
    // Subclasses may return false to skip the footer, the scroll trigger and broadcast handling.
    return true;
  }

  protected BaseActivity getBaseActivity() {
    return (BaseActivity) getActivity();
  }
}

/*
 * Keeps the account's non-system folder names in a list that backs a single-choice ArrayAdapter
 * for picking a folder. init must run before updateFolderList, and getAdapter returns null until
 * it does.
 */
package com.solnerio.fragment.groupcard.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.AccountFolderComponent;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.helper.FolderListHelper;

import java.util.ArrayList;

public class FolderListController extends AccountFolderComponent {

  private ArrayList<String> mFolderList = new ArrayList<String>();
  private ArrayAdapter<String> mFolderListAdapter;

  private DataSource mDataSource;

  public FolderListController(Context context, AccountFolderState state, DataSource dataSource) {
    super(context, state);

    mDataSource = dataSource;
  }

  public void init() {
    mFolderList.clear();
    mFolderList.addAll(FolderListHelper.getNonSystemFolderList(mDataSource, getEmail(),
        getProvider()));

    mFolderListAdapter =
        new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice,
            mFolderList);
  }

  public void updateFolderList() {
    // The field now points to a fresh list while the adapter still holds the list from init, so
    // the adapter is refilled with clear and addAll to keep both holding the same names.
    mFolderList = FolderListHelper.getNonSystemFolderList(mDataSource, getEmail(), getProvider());

    mFolderListAdapter.clear();
    mFolderListAdapter.addAll(mFolderList);

    if (mFolderListAdapter != null) {
      mFolderListAdapter.notifyDataSetChanged();
    }
  }

  public ArrayAdapter<String> getAdapter() {
    return mFolderListAdapter;
  }

  /**
   * Reads the field list, which matches the adapter's order after init or updateFolderList; an
   * index out of range throws.
   */
  public String getItem(int index) {
    return mFolderList.get(index);
  }
}

/*
 * Keeps a list of non-system folder names for each account of the unified inbox state, keyed by
 * account email, and hands them out as single-choice ArrayAdapters. init builds an empty list per
 * account and lets FolderListHelper fill the map. updateFolderList empties those same lists in
 * place and refills them, then notifies the adapter made last.
 */
package com.solnerio.fragment.groupcard.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.GroupCardComponent;
import com.solnerio.fragment.groupcard.state.UnifiedInboxState;
import com.solnerio.helper.FolderListHelper;
import com.solnerio.model.Account;
import com.solnerio.util.DebugLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class UnifiedFolderListController extends GroupCardComponent {
	private DataSource mDataSource;
	private HashMap<String, ArrayList<String>> mFolderList;
	private ArrayAdapter<String> mCurrentAdapter;

	public UnifiedFolderListController(Context context, UnifiedInboxState state, DataSource dataSource) {
		super(context, state);
		mDataSource = dataSource;
	}

	/**
	 * Must run before the other methods, which use mFolderList.
	 */
	public void init() {
		UnifiedInboxState state=(UnifiedInboxState)getState();
		Account[] accounts = state.getAccounts();
		mFolderList = new HashMap<String, ArrayList<String>>();
		for (int i = 0; i < accounts.length; i++) {
			mFolderList.put(accounts[i].getEmail(), new ArrayList<String>());
		}
		FolderListHelper.getNonSystemFolderList(mDataSource, new ArrayList<Account>(Arrays.asList(accounts)), mFolderList);
	}

	public ArrayAdapter<String> getAdapter(String accountEmail) {
		ArrayList<String> array = mFolderList.get(accountEmail);
		// An unknown email gets a fresh empty list that is not stored in the map, so later
		// refreshes never fill that adapter.
		if (array == null) {
			array = new ArrayList<String>();
		}
		mCurrentAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, array);
		return mCurrentAdapter;
	}

	/**
	 * position indexes the same list the adapter for accountEmail shows. The email must be a key
	 * added by init.
	 */
	public String getItem(int position, String accountEmail) {
		return mFolderList.get(accountEmail).get(position);
	}

	public void updateFolderList() {
		DebugLogger.d("movefolder = ");
		
		UnifiedInboxState state=(UnifiedInboxState)getState();
		Account[] accounts = state.getAccounts();
		for (int i = 0; i < accounts.length; i++) {
			ArrayList<String> array = mFolderList.get(accounts[i].getEmail());
			// Clearing in place, rather than putting a new list, keeps the list objects that
			// existing ArrayAdapters wrap, so their contents follow the refill. Accounts with no
			// entry are skipped.
			if (array != null) {
				array.clear();
			}
		}
		FolderListHelper.getNonSystemFolderList(mDataSource, new ArrayList<Account>(Arrays.asList(accounts)), mFolderList);
		// Only the most recent adapter from getAdapter is notified. Earlier adapters see the new
		// data but get no change notice.
		if (mCurrentAdapter != null) {
			mCurrentAdapter.notifyDataSetChanged();
		}
	}
}

/*
 * Card-list state for a unified inbox that covers the accounts AccountHelper returns at
 * construction. It keeps the folder and one load request code per account, in the same order as
 * getAccounts. Loading more in an empty list is always on, and the setter ignores its argument.
 */
package com.solnerio.fragment.groupcard.state;

import android.content.Context;

import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;

import java.util.ArrayList;
import java.util.List;

public class UnifiedInboxState extends GroupCardState {

	private String localFolder;
	private Account[] mAccounts;
	private List<Integer> mReqCodes;

	@Override
	public boolean shouldLoadMoreInEmptyList() {
		return true;
	}

	@Override
	public void setLoadMoreInEmptyList(boolean shouldLoadMore) {

	}

	public UnifiedInboxState(Context context, String scope) {
		super(context, scope);
		mAccounts = AccountHelper.getAccounts(context);
	}

	/**
	 * getReqCodes returns null until this runs, because initRequestCodes needs the folder that is
	 * set just before it.
	 */
	public void init(String localFolder, boolean unreadOnly) {
		this.localFolder = localFolder;
		initRequestCodes();
		setUnreadOnly(unreadOnly);
		if (unreadOnly) {
			scope = SCOPE_UNREAD_GROUP_CARD;
		}
	}

	@Override
	public int[] getShowGroupTypes() {
		return GroupCardUtil.getShowGroupTypes(
				GroupCardUtil.isFilterSPInUnifiedInbox(getContext()),
				localFolder);
	}

	@Override
	public String getLocalFolder() {
		return localFolder;
	}

	private void initRequestCodes() {
		// Index i of mReqCodes belongs to mAccounts[i]; an empty account array gives an empty
		// list.
		mReqCodes = new ArrayList<Integer>(mAccounts.length);
		for (Account account : mAccounts) {
			int reqCode = GroupCardUtil.getRequestCode(account.getEmail(),
					account.getProvider(), getLocalFolder());
			mReqCodes.add(reqCode);
		}
	}

	public Account[] getAccounts() {
		return mAccounts;
	}

	public List<Integer> getReqCodes() {
		return mReqCodes;
	}
}

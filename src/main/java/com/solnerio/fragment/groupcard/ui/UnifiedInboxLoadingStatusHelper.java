/*
 * Loading-status helper for the unified inbox that answers false to isGmail and inherits all other
 * footer behaviour from LoadingStatusHelper unchanged.
 */
package com.solnerio.fragment.groupcard.ui;

import android.content.Context;

import com.solnerio.card.LoadMoreCard;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.fragment.groupcard.util.GroupCardGA;

public class UnifiedInboxLoadingStatusHelper extends LoadingStatusHelper {

	public UnifiedInboxLoadingStatusHelper(Context context,
			GroupCardState state, GroupCardGA ga, LoadMoreCard loadMoreCard) {
		super(context, state, ga, loadMoreCard);
	}
	
	@Override
	public boolean isGmail() {
		return false;
	}
	
}

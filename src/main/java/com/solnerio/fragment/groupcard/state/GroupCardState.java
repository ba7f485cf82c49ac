/*
 * Base state shared by the card-list components: a scope channel name, action mode, per-message
 * expansion flags, groups whose updates wait for scrolling to stop, scroll and loading flags, and
 * several public mode flags. Subclasses supply the folder and the group types to show. The folder
 * predicates compare getLocalFolder with folder constants through TextUtils.equals, so they return
 * false when the folder is null or different. isListLocked combines the discard, swipe and action
 * modes into one check.
 */
package com.solnerio.fragment.groupcard.state;

import android.content.Context;
import android.text.TextUtils;
import android.view.ActionMode;
import android.widget.AbsListView.OnScrollListener;

import com.solnerio.constant.MailFolderConst;
import com.solnerio.theme.Theme;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class GroupCardState {
	public static final String SCOPE_GROUP_CARD = "groupcard";
	public static final String SCOPE_UNREAD_GROUP_CARD = "unreadgroupcard";

	/**
	 * Public and mutable; subclasses replace it with SCOPE_UNREAD_GROUP_CARD in their init when
	 * unread-only is requested.
	 */
	public String scope;
	public Theme theme;

	private ActionMode mActionMode;
	private boolean mInActionMode = false;
	/**
	 * Keyed by message id; a missing key reads as not expanded.
	 */
	private final HashMap<String, Boolean> mExpanded = new HashMap<String, Boolean>();
	/**
	 * Group ids queued while the list scrolls; duplicates are kept because add does not check for
	 * them.
	 */
	private final ArrayList<Long> mPendingUpdateGroups = new ArrayList<Long>();
	public boolean pendingUpdate = false;
	public boolean pendingCheckNewEmail = false;
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

	private boolean mIsLoading = false;
	private Context mContext;
	public boolean isDiscardMode = false;
	public boolean isSwipingMode = false;
	public boolean isShowingDialog = false;
	public boolean isLoadingMoreFromDb = false;
	public boolean isLoaded = false;

	private boolean unreadOnly = false;

	/**
	 * Both start at -1 before any index is stored.
	 */
	public int firstItemIndex = -1;
	public int lastItemIndex = -1;

	protected GroupCardState(Context context, String scope) {
		mContext = context;
		this.scope = scope;
	}

	public String getScope() {
		return scope;
	}

	public boolean isInActionMode() {
		return mInActionMode;
	}

	public ActionMode getActionMode() {
		return mActionMode;
	}

	/**
	 * Passing null ends action mode, so mInActionMode always matches whether an ActionMode is
	 * held.
	 */
	public void setActionMode(ActionMode actionMode) {
		this.mActionMode = actionMode;
		mInActionMode = mActionMode != null;
	}

	/**
	 * Replaces the contents in place instead of swapping the map, so references already taken from
	 * getCardExpandedMap stay current; null just empties it.
	 */
	public void setCardExpandedMap(HashMap<String, Boolean> expandedMap) {
		mExpanded.clear();
		if (expandedMap != null) {
			mExpanded.putAll(expandedMap);
		}
	}

	/**
	 * Returns the live map, so changes made by the caller change this state.
	 */
	public HashMap<String, Boolean> getCardExpandedMap() {
		return mExpanded;
	}

	/**
	 * The null check comes first so a null Boolean is never unboxed; an id that was never set
	 * returns false.
	 */
	public boolean isCardExpanded(String messageId) {
		return mExpanded.get(messageId) == null ? false : mExpanded
				.get(messageId);
	}

	public void setCardExpanded(String messageId, boolean isExpanded) {
		mExpanded.put(messageId, isExpanded);
	}

	public void clearPendingUpdateGroups() {
		mPendingUpdateGroups.clear();
	}

	public void addPendingUpdateGroups(long groupId) {
		mPendingUpdateGroups.add(groupId);
	}

	public ArrayList<Long> getPendingUpdateGroups() {
		return mPendingUpdateGroups;
	}

	public void setScrollState(int state) {
		this.mScrollState = state;
	}

	public int getScrollState() {
		return this.mScrollState;
	}

	public boolean getIsLoading() {
		return mIsLoading;
	}

	public void setIsLoading(boolean isLoading) {
		mIsLoading = isLoading;
	}

	public boolean mIsShowSyncMoreButton = true;

	public boolean showSyncMoreButton() {
		return mIsShowSyncMoreButton;
	}

	public void setShowSyncMoreButton(boolean show) {
		mIsShowSyncMoreButton = show;
	}

	public abstract String getLocalFolder();

	public Context getContext() {
		return mContext;
	}

	public abstract int[] getShowGroupTypes();

	public abstract void setLoadMoreInEmptyList(boolean shouldLoadMore);

	public abstract boolean shouldLoadMoreInEmptyList();

	/**
	 * True while any one of discard, swiping or action mode is on.
	 */
	public boolean isListLocked() {
		return isDiscardMode || isSwipingMode || mInActionMode;
	}

	public boolean isUnreadOnly() {
		return unreadOnly;
	}

	public void setUnreadOnly(boolean unreadOnly) {
		this.unreadOnly = unreadOnly;
	}

	public boolean isInbox() {
		return TextUtils.equals(getLocalFolder(), MailFolderConst.WEMAIL_INBOX);
	}

	public boolean isArchive() {
		return TextUtils.equals(getLocalFolder(),
				MailFolderConst.WEMAIL_ARCHIVE);
	}

	public boolean isAllMail() {
		return TextUtils.equals(getLocalFolder(),
				MailFolderConst.WEMAIL_ALL_MAIL);
	}
	
	public boolean isSent() {
		return TextUtils.equals(getLocalFolder(), MailFolderConst.WEMAIL_SENT);
	}

	public boolean isTrash() {
		return TextUtils.equals(getLocalFolder(), MailFolderConst.WEMAIL_TRASH);
	}
}

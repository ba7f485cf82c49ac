/*
 * Fills the action bar for a single account folder: the menu resource, a title that is either the
 * folder name or the unread tab label, the account email as subtitle, and a background color
 * chosen by folder. In the trash folder the remove-all item is shown and the media item hidden. In
 * other folders remove-all stays hidden, both when the menu is prepared and after showAllMenuItem
 * makes every item visible.
 */
package com.solnerio.fragment.groupcard.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.solnerio.constant.MailFolderConst;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.UIUtil;
import com.wemail.R;

public class AccountFolderActionBarHelper extends
		GroupCardActionBarHelper {

	private AccountFolderState mState;

	public AccountFolderActionBarHelper(Context context,
			AccountFolderState groupCardState) {
		super(context, groupCardState);
		mState = groupCardState;
	}

	@Override
	protected int getMenuRes() {
		return R.menu.group_list_activity_actions;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The base call makes the voice item visible first; this method then adjusts only the two
		// folder-dependent items.
		super.onPrepareOptionsMenu(menu);
		DebugLogger.d("menu = " + menu);

		if (isTrash()) {
			MenuItem item = menu.findItem(R.id.action_media);
			menu.findItem(R.id.action_remove_all).setVisible(true);
			item.setVisible(false);
		} else {
			menu.findItem(R.id.action_remove_all).setVisible(false);
		}
	}

	@Override
	protected String getTitleString() {
		return mState.isUnreadOnly() ? getString(R.string.tab_title_unread)
				: mState.getLocalFolder();
	}

	@Override
	protected String getSubtitleString() {
		return mState.getEmail();
	}

	@Override
	public void showAllMenuItem() {
		// The base pass makes every item visible, so the folder-dependent items must be hidden
		// again afterwards, or trash would show media and other folders would show remove-all.
		super.showAllMenuItem();
		DebugLogger.d("menu = " + getMenu());

		if (getMenu() == null)
			return;

		if (isTrash()) {
			MenuItem item = getMenu().findItem(R.id.action_media);
			item.setVisible(false);
		} else {
			MenuItem item = getMenu().findItem(R.id.action_remove_all);
			if (item != null) {
				item.setVisible(false);
			}
		}
	}

	/**
	 * The social/promotion, archive and trash folders get fixed colors, and any other folder uses
	 * the theme's primary color. localFolder must not be null, because equals is called on it.
	 */
	@Override
	protected void setActionBarBackground() {
		String localFolder = mState.getLocalFolder();
		int colorRes = 0;
		if (localFolder.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
			colorRes = R.color.action_bar_color_sp;
		} else if (localFolder.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
			colorRes = R.color.action_bar_color_archive;
		} else if (localFolder.equals(MailFolderConst.WEMAIL_TRASH)) {
			colorRes = R.color.action_bar_color_trash;
		} else {
			colorRes = ThemeManager.getPrimaryColorRes(getContext());
		}
		getBaseActivity().getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getColor(colorRes)));
		// When UIUtil.isLL is true, the status bar is also tinted with a color that ImageUtil
		// derives from the same bar color.
		if (UIUtil.isLL()) {
			int color = getContext().getResources().getColor(colorRes);
			getBaseActivity().getWindow().setStatusBarColor(
					ImageUtil.getStatusBarColor(color));
		}
	}

	private boolean isTrash() {
		return TextUtils.equals(mState.getLocalFolder(),
				MailFolderConst.WEMAIL_TRASH);
	}
}

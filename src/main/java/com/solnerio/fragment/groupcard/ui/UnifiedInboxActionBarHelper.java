/*
 * Supplies the unified inbox's action-bar title, subtitle, colors and menu visibility, each chosen
 * from the state's local folder path. For the inbox path the title depends on unread-only mode.
 * Other known folders have their own title, and any other path gets an empty title.
 * Social/promotion, archive and trash get fixed colors, every other path the theme's primary
 * color, and the status bar may be tinted from the same color.
 */
package com.solnerio.fragment.groupcard.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.MenuItem;

import com.solnerio.constant.MailFolderConst;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.UIUtil;
import com.wemail.R;

public class UnifiedInboxActionBarHelper extends GroupCardActionBarHelper {
	/**
	 * Same object passed to super, kept here for the unread-only and trash checks.
	 */
	GroupCardState mState;
	public UnifiedInboxActionBarHelper(
			Context context, GroupCardState state) {
		super(context, state);
		mState=state;
	}

	@Override
	protected int getMenuRes() {
		return R.menu.group_list_unified_actions;
	}

	@Override
	protected String getTitleString() {
		// The path must be non-null, since equals is called on it.
		String path = getState().getLocalFolder();
		String title = "";
		if (path.equals(MailFolderConst.WEMAIL_INBOX)) {
			if(mState.isUnreadOnly()){
				title = getString(R.string.tab_title_unread);
			}else{
				title = getString(R.string.unified_inbox_action_bar_title);
			}
			
		} else if (path.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
			title = getString(R.string.unified_sp_action_bar_title);
		} else if (path.equals(MailFolderConst.WEMAIL_SENT)) {
			title = getString(R.string.unified_sent_action_bar_title);
		} else if (path.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
			title = getString(R.string.unified_archive_action_bar_title);
		} else if (path.equals(MailFolderConst.WEMAIL_TRASH)) {
			title = getString(R.string.unified_trash_action_bar_title);
		}
		return title;

	}

	@Override
	protected String getSubtitleString() {
		return getString(R.string.unified_inbox_action_bar_subtitle);
	}

	@Override
	@SuppressLint("NewApi")
	protected void setActionBarBackground() {
		String path = getState().getLocalFolder();
		// Holds a color resource id, not a color value. getColor and getResources().getColor
		// resolve it for the action bar and the status bar.
		int color=0;
		
		if (path.equals(MailFolderConst.WEMAIL_SOCIAL_PROMOTION)) {
			color=R.color.action_bar_color_sp;
		}else if (path.equals(MailFolderConst.WEMAIL_ARCHIVE)) {
			color=R.color.action_bar_color_archive;
		}else if (path.equals(MailFolderConst.WEMAIL_TRASH)) {
			color=R.color.action_bar_color_trash;
		}else{
			color=ThemeManager.getPrimaryColorRes(getContext());
		}
		getBaseActivity().getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getColor(color)));
		// setStatusBarColor exists only from API 21, hence the NewApi suppression. The call is
		// guarded by UIUtil.isLL().
		if (UIUtil.isLL()) {
			int c = getContext().getResources().getColor(
							color);
			getBaseActivity().getWindow().setStatusBarColor(ImageUtil.getStatusBarColor(c));
		}
	}

	@Override
	public void showAllMenuItem() {
		super.showAllMenuItem();
		if (getMenu() != null) {
			if (isTrash()) {
				getMenu().findItem(R.id.action_unified_media).setVisible(false);
			} else {
				MenuItem removeAll = getMenu().findItem(R.id.action_remove_all);
				if(removeAll!=null){
					removeAll.setVisible(false);
				}
				
			}
		}
	}

	private boolean isTrash() {
		return TextUtils.equals(mState.getLocalFolder(),
				MailFolderConst.WEMAIL_TRASH);
	}

}

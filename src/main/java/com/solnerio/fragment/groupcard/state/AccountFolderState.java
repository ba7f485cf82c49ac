/*
 * Holds the view state for one account folder in the card list: the account's email, display name
 * and provider, a Member built from them, the folder, and a request code that tags load-mail
 * events. init fixes the folder and request code, and it can switch the scope to the unread
 * channel. After that, each setIsLoading call posts a LoadMailEvent on that scope.
 */
package com.solnerio.fragment.groupcard.state;

import android.content.Context;

import com.solnerio.fragment.groupcard.util.GroupCardUtil;
import com.solnerio.logging.ChannelLogger;
import com.solnerio.logging.events.LoadMailEvent;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.util.MailFolderHelper;

public class AccountFolderState extends GroupCardState {

	private Account account;
	private String email;
	private int provider;

	private Member memberMe;
	private String name;

	/**
	 * Starts at 10 and is replaced in init by the code GroupCardUtil derives from email, provider
	 * and folder.
	 */
	private int loadMailRequestCode = 10;
	private String localFolder;
	private boolean mShouldLoadMoreInEmptyList = true;

	public AccountFolderState(Context context, String scope) {
		super(context, scope);
	}

	/**
	 * setAccount must run before getRequestCode, because the code is derived from the email and
	 * provider that setAccount fills in. The scope is only switched to the unread one here and is
	 * never switched back.
	 */
	public void init(Account account, String localFolder, boolean unreadOnly) {
		this.setAccount(account);
		this.localFolder = localFolder;
		loadMailRequestCode = GroupCardUtil.getRequestCode(email, provider,
				localFolder);
		setUnreadOnly(unreadOnly);
		if (unreadOnly) {
			scope = SCOPE_UNREAD_GROUP_CARD;
		}
	}

	public Account getAccount() {
		return account;
	}

	/**
	 * Rebuilds memberMe each time, so it always pairs the current account's display name and
	 * email.
	 */
	public void setAccount(Account account) {
		this.account = account;
		this.email = account.getEmail();
		this.name = account.getDisplayName();
		this.provider = account.getProvider();
		memberMe = new Member(name, email);
	}

	public String getEmail() {
		return email;
	}

	public int getProvider() {
		return provider;
	}

	public Member getMemberMe() {
		return memberMe;
	}

	public int getLoadMailRequestCode() {
		return loadMailRequestCode;
	}

	@Override
	public String getLocalFolder() {
		return localFolder;
	}

	@Override
	public int[] getShowGroupTypes() {
		return GroupCardUtil
				.getShowGroupTypes(getContext(), email, localFolder);
	}

	@Override
	public void setIsLoading(boolean isLoading) {
		super.setIsLoading(isLoading);
		ChannelLogger.post(scope,
				new LoadMailEvent(getEmail(), getLocalFolder(),
						loadMailRequestCode));
	}

	/**
	 * Combines the provider, email and folder held here, so it depends on init having run first.
	 */
	public String getFolderMapping() {
		return MailFolderHelper.getProviderDefaultFolderMapping(getContext(),
				getProvider(), getEmail(), getLocalFolder());
	}

	@Override
	public boolean shouldLoadMoreInEmptyList() {
		return mShouldLoadMoreInEmptyList;
	}

	@Override
	public void setLoadMoreInEmptyList(boolean shouldLoadMore) {
		mShouldLoadMoreInEmptyList = shouldLoadMore;
	}
}

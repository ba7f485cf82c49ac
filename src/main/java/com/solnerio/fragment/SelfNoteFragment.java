/*
 * Shows one account's self-notes as a list. The account comes from the arguments, or the active
 * account when none matches. Each reload runs on an AsyncTask: it reads notes from the local data
 * source, marks their threads seen, asks for content of notes not fully fetched, then sorts and
 * publishes them to the adapter. The mail-event callbacks reload only when the event's group id
 * equals the self-note group. Older mail is requested from the server with a request code derived
 * from the account email, and the completion status drives the load-more footer, the empty-state
 * background and the no-more flag.
 */
package com.solnerio.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnerio.SolnerioApplication;
import com.solnerio.activity.BaseActivity;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.mail2.MessageSeenHelper;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.model.MessageThread;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.SolnerioUtil;
import com.wemail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class SelfNoteFragment extends BaseSelfNoteFragment implements
		View.OnClickListener {

	private static final String TAG = SelfNoteFragment.class.getName();
	public static final String EXTRA_STRING_EMAIL = "com.solnerio.extra.string.email";
	public static final String EXTRA_STRING_FOLDER = "com.solnerio.extra.string.folder";

	public static final String ACTION_SEARCH_SELFNOTE = "search_selfnote";
	public static final String SELFNOTE_CARD = "selfnote_card";
	public static final String SYNC_MORE = "sync_more";

	private Member mMe;
	private Account mAccount;

	/**
	 * Set in onActivityCreated and compared against "request_code" in onLoadOldMailComplete, so
	 * completions for other requests are ignored for statuses 1 and 2.
	 */
	private int mLoadOldMailRequestCode;

	/**
	 * -1 means not yet resolved; it is filled lazily by updateListIfBelongToMyGroup and refreshed
	 * on every reload.
	 */
	private long mGroupId = -1;

	public static final String SCREEN_NAME = "SelfNoteFragment";

	/**
	 * mIsLoading blocks duplicate server requests. mIsNoMoreMessage is set once the server returns
	 * zero rows, and nothing in this class resets it, so further load-more calls become no-ops.
	 */
	boolean mIsLoading = false;
	boolean mIsNoMoreMessage = false;
	/**
	 * Never changed in this class; only used to label the analytics event in onClick.
	 */
	private int mFilterType = 0;

	public static SelfNoteFragment newInstance(String email, String folder) {
		SelfNoteFragment selfNoteFragment = new SelfNoteFragment();
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_STRING_FOLDER, folder);
		bundle.putString(EXTRA_STRING_EMAIL, email);
		selfNoteFragment.setArguments(bundle);
		return selfNoteFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When the email is empty or matches no account, the active account is used; mAccount must
		// be non-null after this for the Member and the request code.
		String email = getArguments().getString(EXTRA_STRING_EMAIL);
		mAccount = null;
		if (!TextUtils.isEmpty(email)) {
			mAccount = AccountHelper.getAccount(getActivity(), email);
		}
		if (mAccount == null) {
			mAccount = SolnerioApplication.getInstance().getActiveAccount();
		}
		mMe = new Member(mAccount.getDisplayName(), mAccount.getEmail());
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		initVariableFromIntent(getArguments());
		// The account email's hashCode plus 1000, e.g. a hash of 5 gives request code 1005; it
		// needs mAccount from onCreateView.
		mLoadOldMailRequestCode = mAccount.getEmail().hashCode() + 1000;
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * A folder in the bundle wins; without one the current mLocalFolder is kept, and the inbox is
	 * used only when it is still null.
	 */
	private void initVariableFromIntent(Bundle intent) {
		if (intent == null) {
			mLocalFolder = MailFolderConst.WEMAIL_INBOX;
		} else {
			String folder = intent.getString(EXTRA_STRING_FOLDER);
			if (folder != null) {
				mLocalFolder = folder;
			}
			if (mLocalFolder == null && folder == null) {
				mLocalFolder = MailFolderConst.WEMAIL_INBOX;
			}
		}

	}

	/**
	 * Codes 0, 1 and 2 map to labels; any other code yields an empty string.
	 */
	public String getFilterString(int filter) {
		String result = "";
		switch (filter) {
		case 0:
			result = "All";
			break;
		case 1:
			result = "SELF_NOTE_TYPE_IMAGE";
			break;
		case 2:
			result = "SELF_NOTE_TYPE_LINK";
			break;
		}
		return result;
	}

	@Override
	public void onPause() {
		// Cancelling the in-flight load keeps its onPostExecute from touching views after the
		// fragment pauses.
		lastTask.cancel(true);
		super.onPause();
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
	protected void onMailDeleted(Intent intent) {
		long groupId = intent.getLongExtra("group_id",
				-1);
		updateListIfBelongToMyGroup(groupId);
	}

	@Override
	protected void onMailSent(Intent intent) {
		long groupId = intent.getLongExtra("group_id",
				-1);
		updateListIfBelongToMyGroup(groupId);
	}

	@Override
	protected void onSendMailFail(Intent intent) {
		long groupId = intent.getLongExtra("group_id",
				-1);
		updateListIfBelongToMyGroup(groupId);
	}

	@Override
	protected void onMailContentFetched(Intent intent) {
		long groupId = intent.getLongExtra("group_id",
				-1);
		updateListIfBelongToMyGroup(groupId);
	}

	@Override
	protected void onMailReceived(Intent intent) {
		long groupId = intent.getLongExtra("group_id",
				-1);
		updateListIfBelongToMyGroup(groupId);
	}

	/**
	 * A missing extra arrives as -1 and matches only while the group lookup itself still returns
	 * -1.
	 */
	private void updateListIfBelongToMyGroup(long groupId) {
		LogUtil.e(TAG, "onMailReceived" + groupId);
		if (mGroupId == -1) {
			mGroupId = SolnerioUtil.getSelfNoteGroupId(mDataSource, mAccount);
		}
		if (groupId == mGroupId) {
			loadSelfNote();
		}
	}

	@Override
	protected void onLoadOldMailComplete(Intent intent) {
		int requestCode = intent.getIntExtra(
				"request_code", -1);
		int status = intent.getIntExtra("status", -1);
		int amount = intent.getIntExtra("amount", -1);
		// Status 0 resets to the load-more state whatever the request code is; 1 marks our request
		// as in progress; 2 means it finished, with amount as the number of rows loaded.
		switch (status) {
		case 0:
			mLoadMoreView.setVisibility(View.VISIBLE);
			showLoadMore();
			mIsLoading = false;
			break;
		case 1:
			if (requestCode == mLoadOldMailRequestCode) {
				mLoadMoreView.setVisibility(View.VISIBLE);
				showLoading();
				mIsLoading = true;
			}
			break;
		case 2:
			if (requestCode == mLoadOldMailRequestCode) {
				// Zero rows means the server has nothing older. The footer is removed and, if the
				// list is empty, the empty-state drawable is shown.
				if (amount == 0) {
					mNoteList.removeFooterView(mFooterView);
					mIsNoMoreMessage = true;
					if (mAdapter.getCount() == 0) {
						if (isAdded() == true) {
							mLoadMoreView.setVisibility(View.GONE);
							mNoteList.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.icon_empty_self_note));
						}

					} else {
						if (mIsNoMoreMessage == true) {
							mLoadMoreView.setVisibility(View.GONE);
							mNoteList.removeFooterView(mFooterView);
						}
					}
				} else {
					// New rows arrived, so the normal background is restored and the list is
					// reloaded from the local store to show them.
					if (isAdded() == true) {
						mNoteList.setBackgroundColor(this.getResources()
								.getColor(R.color.bg_self_note_list));
					}
					mLoadMoreView.setVisibility(View.VISIBLE);
					loadSelfNote();
					showLoadMore();
				}
			}
			// Cleared on status 2 even when the request code belongs to another request.
			mIsLoading = false;
			break;
		default:
			break;
		}
	}

	@Override
	protected void onAccountChanged(Intent data) {
		mAccount = getBaseActivity().getMyAccountOrShowLogin();
		loadSelfNote();
	}

	private AsyncTask<Void, Void, List<SolnerioMessage>> lastTask = null;

	@Override
	protected void loadSelfNote() {
		 
			final ArrayList<Long> fetchIds = new ArrayList<Long>();
			
			// A reload requested while one is running is dropped, not queued, so events during a
			// running load do not trigger a second pass.
			if (lastTask != null && lastTask.getStatus() == AsyncTask.Status.RUNNING)
				return;

			lastTask = new AsyncTask<Void, Void, List<SolnerioMessage>>() {
				@Override
				protected List<SolnerioMessage> doInBackground(Void... params) {
					// The time bound passed to loadSelfNotes is 0, the epoch.
					Date d = new Date(0);

					mGroupId = SolnerioUtil.getSelfNoteGroupId(mDataSource,
							mAccount);
					List<SolnerioMessage> mails = new ArrayList<SolnerioMessage>();

					mDataSource.loadSelfNotes(mAccount,
							mLocalFolder, mails, d.getTime(), true);
					// Runs on the background thread, before the content fetch is requested.
					markSeen(mails);

					for (SolnerioMessage iMail : mails) {
						if (!iMail.isCompleteFetch())
							fetchIds.add(iMail.getId());
					}

					// Only notes whose content is not completely fetched are sent, in one batch
					// for the account.
					if (fetchIds.size() > 0) {
						MailServiceHelper
								.fetchMailContent(getBaseActivity(),
										mDataSource, mAccount.getEmail(),
										fetchIds, 1);
					}
					return mails;
				}

				@Override
				protected void onPreExecute() {

				}

				@Override
				protected void onPostExecute(List<SolnerioMessage> result) {
					// Sorted in reverse natural order of SolnerioMessage before replacing the list;
					// the adapter is notified only after mMessages is refilled.
					Collections.sort(result, Collections.reverseOrder());
					mMessages.clear();
					mMessages.addAll(result);

					// With no rows, the loading background stays and the load-more view is left as
					// it was.
					if (mMessages.size() > 0) {
						showLoadingBackground(false);
						mLoadMoreView.setVisibility(View.VISIBLE);
						showLoadMore();
					}
					mAdapter.notifyDataSetChanged();
					GATrackerManager.sendStats(getActivity(),
							"selfnote_count",
							null, (long) mAdapter
									.getCount());

					/** Load more if number of records in database < 5 and there are still message at server */
					if (mMessages.size() < 5 && !mIsNoMoreMessage) {
						// If this call starts a request, requestLoadOldMail sets mIsLoading, so
						// the second call below returns at once instead of sending a duplicate.
						onLoadMoreButtonClicked();
					}

					/** Load more if number of rows in database < number of rows in screen and there are still message at server */
					if (isShowingFooter() && !mIsNoMoreMessage) {
						onLoadMoreButtonClicked();
					}
				}
			};

			lastTask.execute();
	}

	@Override
	public void onClick(View v) {
		int cmd = v.getId();
		switch (cmd) {
		case R.id.load_more_btn:
		case R.id.load_more_wrapper:
		case R.id.load_more_text:
			onLoadMoreButtonClicked();
			((BaseActivity) getActivity()).hideKeyboard(v);
			GATrackerManager.sendButtonClickEvent(getActivity(), SCREEN_NAME
					+ "_" + getFilterString(mFilterType), SYNC_MORE);
			break;
		default:
			break;
		}
	}

	/**
	 * Passes the account's own email as both account and contact, with the caller's uid argument
	 * and this fragment's request code. It does nothing without an account.
	 */
	private void requestLoadOldMail(int uid) {
		if (mAccount != null) {
			mIsLoading = true;
			showLoading();
			MailServiceHelper.loadMailByContact(getActivity(), mDataSource,
					mAccount.getEmail(), mAccount.getEmail(), uid,
					mLoadOldMailRequestCode);
		}
	}

	@Override
	protected void onLoadMoreButtonClicked() {
		// Both guards must pass; a request already in flight or an exhausted server makes this a
		// no-op.
		if (!mIsLoading && !mIsNoMoreMessage) {
			showLoading();
			requestLoadOldMail(50);
		}
	}

	/**
	 * A set removes duplicate thread ids, so each thread is looked up once; e.g. five notes in two
	 * threads give an array of two.
	 */
	private void markSeen(List<SolnerioMessage> messages) {
		HashSet<Long> threads = new HashSet<Long>();
		for (SolnerioMessage iMail : messages) {
			threads.add(iMail.getThreadId());
		}
		MessageThread[] array = new MessageThread[threads.size()];

		int i = 0;
		for (Long id : threads) {
			array[i] = mDataSource.getThreadByThreadId(id);
			i++;
		}
		MessageSeenHelper.setThreadsSeen(getActivity(), mDataSource,
				mAccount.getEmail(), array, true);
	}

	/**
	 * A sent note reloads the list, subject to the same running-task guard as every other reload.
	 */
	public void onSend() {
		DebugLogger.e("onSend");
		loadSelfNote();
	}

	@Override
	public String getTitle() {
		return "SelfNote";
	}
}

/*
 * Turns mail-service broadcasts into updates for a group-card list. bindReceivers creates one
 * receiver per broadcast action and registers each on the base activity. unbindReceivers
 * unregisters them, so it belongs after bindReceivers on the same activity. Each receiver hands
 * its intent to a handler, which reads the extras and filters them through the overridable
 * account, folder and request checks. The handler then posts AutoloadState events, changes the
 * loading footer through the shared LoadingStatusHelper, sets the loading flag in the shared
 * GroupCardState, or stops the refresh timer and spinner.
 */
package com.solnerio.fragment.groupcard.eventcontroller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.Toast;

import com.solnerio.SolnerioApplication;
import com.solnerio.fragment.groupcard.GroupCardComponent;
import com.solnerio.fragment.groupcard.GroupCardDataModule;
import com.solnerio.fragment.groupcard.loader.GroupCardLoaderModule;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.fragment.groupcard.ui.GroupCardListModule;
import com.solnerio.fragment.groupcard.ui.LoadingStatus;
import com.solnerio.fragment.groupcard.ui.LoadingStatusHelper;
import com.solnerio.fragment.groupcard.util.RefreshTimerController;
import com.solnerio.logging.events.AutoloadState;
import com.solnerio.util.LogUtil;
import com.wemail.R;

public class GroupCardReceiverController extends GroupCardComponent {

	private static final String TAG = "GroupCardReceiverController";
	/**
	 * Set when a load of old mail finishes with zero results, and cleared when status 0 arrives;
	 * an empty result that arrives while it is still set also stops the refresh timer and spinner.
	 */
	private boolean mIsNoMoreMessage = false;

	private BroadcastReceiver onMailServiceErrorReceiver;
	private BroadcastReceiver onMailContentFetchedReceiver;
	private BroadcastReceiver onMailReceivedReceiver;
	private BroadcastReceiver onCheckMailCompleteReceiver;
	private BroadcastReceiver onLoadOldMailStatusReceiver;
	private BroadcastReceiver onSyncMailCompleteReceiver;
	private BroadcastReceiver onMailServiceReportStatusReceiver;
	private BroadcastReceiver onGeneralSettingsChangedReceiver;
	private BroadcastReceiver noConnectionReceiver;

	protected GroupCardDataModule mDataModule;
	protected GroupCardListModule mListModule;

	private GroupCardLoaderModule mLoaderModule;
	protected LoadingStatusHelper mLoadingStatusHelper;

	protected RefreshTimerController mRefreshTimerController;
	
	/**
	 * Android's no-argument Handler binds to the constructing thread's Looper, so the delayed
	 * status update in onLoadOldMailStatusReceived runs on that thread.
	 */
	protected Handler mHandler;

	public GroupCardReceiverController(Context context, GroupCardState state, GroupCardDataModule dataModule,
			GroupCardListModule listModule, GroupCardLoaderModule loaderModule, LoadingStatusHelper loadingStatusHelper,
			RefreshTimerController refreshTimerController) {
		super(context, state);
		this.mDataModule = dataModule;
		this.mListModule = listModule;
		this.mLoaderModule = loaderModule;
		this.mLoadingStatusHelper = loadingStatusHelper;
		this.mRefreshTimerController = refreshTimerController;
		
		mHandler = new Handler();
	}

	/**
	 * Each call builds new receiver objects and overwrites the fields, so unbindReceivers can
	 * reach only the set from the latest call.
	 */
	public void bindReceivers() {

		onMailServiceErrorReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onMailServiceError(intent);
			}
		};

		onMailContentFetchedReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onMailContentFetched(intent);
			}
		};

		onMailReceivedReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onMailReceived(intent);
			}
		};

		onCheckMailCompleteReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onCheckNewMailComplete(intent);
			}
		};

		onLoadOldMailStatusReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onLoadOldMailStatusReceived(intent);
			}
		};

		onSyncMailCompleteReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onSyncMailComplete(intent);
			}
		};

		onMailServiceReportStatusReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onMailServiceReportStatus(intent);
			}
		};

		onGeneralSettingsChangedReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onGeneralSettingsChanged(intent);
			}
		};

		noConnectionReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				noConnection();
			}
		};

		registerReceiver(onMailServiceErrorReceiver, "com.wemail.on_mail_service_error");
		registerReceiver(onMailContentFetchedReceiver, "com.wemail.on_mail_content_fetched");
		registerReceiver(onMailReceivedReceiver, "com.wemail.on_mail_received");
		registerReceiver(onCheckMailCompleteReceiver, "com.wemail.on_check_mail_complete");
		registerReceiver(onLoadOldMailStatusReceiver, "com.wemail.on_load_old_mail_status");
		registerReceiver(onSyncMailCompleteReceiver, "com.wemail.on_sync_mail_complete");
		registerReceiver(onMailServiceReportStatusReceiver, "com.wemail.on_mail_service_report_status");
		registerReceiver(onGeneralSettingsChangedReceiver, "com.wemail.on_general_settings_changed");
		registerReceiver(noConnectionReceiver, "com.wemail.on_no_connection");
	}

	public void unbindReceivers() {
		// Any exception thrown while unregistering is swallowed, and the unregister calls after
		// the one that threw do not run.
		try {
			Activity activity = getBaseActivity();

			activity.unregisterReceiver(onMailServiceErrorReceiver);
			activity.unregisterReceiver(onMailContentFetchedReceiver);
			activity.unregisterReceiver(onMailReceivedReceiver);
			activity.unregisterReceiver(onCheckMailCompleteReceiver);
			activity.unregisterReceiver(onLoadOldMailStatusReceiver);
			activity.unregisterReceiver(onSyncMailCompleteReceiver);
			activity.unregisterReceiver(onMailServiceReportStatusReceiver);
			activity.unregisterReceiver(onGeneralSettingsChangedReceiver);
			activity.unregisterReceiver(noConnectionReceiver);
		} catch (Exception ex) {
		}
	}

	private void registerReceiver(BroadcastReceiver receiver, String intentName) {
		// The filter matches only the single action string, so each receiver sees only its own
		// broadcast.
		getBaseActivity().registerReceiver(receiver, new IntentFilter(intentName));
	}

	private void onMailServiceError(Intent intent) {
		String msg = intent.getStringExtra("message");
		// The toast appears only in developer mode and only when the intent carries a message.
		if (SolnerioApplication.DEVELOPER_MODE && msg != null) {
			Toast.makeText(getBaseActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	private void onMailContentFetched(Intent intent) {
		// A missing group_id extra falls back to -1, so the reload below is skipped.
		long groupId = intent.getLongExtra("group_id", -1);
		if (groupId >= 0) {
			// if mail content fetched, then auto reload
			int pos = mDataModule.getCardPosition(groupId);
			GroupCardState state = getState();
			// The reload happens only when the card sits inside the visible window, bounds
			// included, and no load is running; with firstItemIndex 3 and lastItemIndex 8,
			// position 5 reloads and position 9 does not.
			if (state.firstItemIndex <= pos && pos <= state.lastItemIndex && !state.getIsLoading()) {

				AutoloadState stateEvent = new AutoloadState(false);
				// This is the only AutoloadState in this class flagged noFooter.
				stateEvent.noFooter = true;
				postEvent(stateEvent);
			}
		}
	}

	private void onMailReceived(final Intent intent) {
		String account = intent.getStringExtra("account");
		long groupId = intent.getLongExtra("group_id", -1);
		long threadId = intent.getLongExtra("thread_id", -1);
		long messageId = intent.getLongExtra("message_id", -1);
		int type = intent.getIntExtra("type", -1);
		boolean isArchived = intent.getBooleanExtra("is_archived", false);
		boolean isNew = intent.getBooleanExtra("is_new", false);

		// isAccountMatch returns true here, so every account passes unless a subclass overrides
		// it.
		if (isAccountMatch(account)) {

			LogUtil.d(
					TAG,
					String.format(
							"onMailReceived!!! - group_id: %d, thread_id: %d, message_id: %d, group_type: %d, is_archived: %s is_new: %s",
							groupId, threadId, messageId, type, String.valueOf(isArchived), String.valueOf(isNew)));

			// Mail flagged is_new triggers a reload, whatever the loading state is.
			if (isNew) {
				// auto load if new mail receive
				AutoloadState stateEvent = new AutoloadState(false);
				postEvent(stateEvent);
			}

			// Mail that is not new and arrives while a load is running is counted as newly loaded,
			// and LOADING is then shown again.
			if (getState().getIsLoading() && !isNew) {
				mLoadingStatusHelper.incrementNewlyLoadedCount();
				updateLoadingStatus();
			}
		}
	}

	/**
	 * Status 0 ends loading and offers a manual load-more, status 1 starts loading, and status 2
	 * reports completion with an amount; any other status does nothing. The folder check runs
	 * before the request check.
	 */
	protected void onLoadOldMailStatusReceived(Intent intent) {
		GroupCardState state = getState();
		final int requestCode = intent.getIntExtra("request_code", -1);
		final String remoteFolderName = intent.getStringExtra("folder");
		final int status = intent.getIntExtra("status", -1);
		final int amount = intent.getIntExtra("amount", -1);

		LogUtil.d(TAG, "intent recevied, status:" + status + "|amount:" + amount + "|f:" + remoteFolderName
				+ "|rc:" + requestCode);

		if (!isFolderMatch(remoteFolderName)) {
			LogUtil.d(TAG, "supressed intent", "remoteF:" + remoteFolderName + "|rc:" + requestCode);
			return;
		}

		if (!isRequestMatch(requestCode)) {
			return;
		}

		switch (status) {
		case 0:
			mIsNoMoreMessage = false;
			mLoadingStatusHelper.showLoadingStatus(LoadingStatus.HAS_MORE_MANUALLY);
			state.setIsLoading(false);
			break;
		case 1:
			mLoadingStatusHelper.showLoadingStatus(LoadingStatus.LOADING);
			state.setIsLoading(true);
			break;
		case 2:
			state.setIsLoading(false);

			// A negative amount, which includes a missing extra defaulting to -1, reloads the list
			// and offers a manual load-more.
			if (amount < 0) {
				AutoloadState stateEvent = new AutoloadState(false);
				postEvent(stateEvent);

				mLoadingStatusHelper.showLoadingStatus(LoadingStatus.HAS_MORE_MANUALLY);
			} else if (amount == 0) {
				// The first empty result shows the toast and NO_MORE; a second empty result in a
				// row also stops the refresh timer and the spinner.
				if(mIsNoMoreMessage) {
					mRefreshTimerController.cancel();
					mListModule.setRefreshing(false);
				}

				Toast.makeText(getBaseActivity(), getString(R.string.no_more_message), Toast.LENGTH_LONG).show();
				mIsNoMoreMessage = true;
				
				mLoadingStatusHelper.showLoadingStatus(LoadingStatus.NO_MORE);

				AutoloadState stateEvent = new AutoloadState(false);
				postEvent(stateEvent);

			} else {
				AutoloadState stateEvent = new AutoloadState(false);
				postEvent(stateEvent);

				// The count is cleared right away only when the footer is hidden and unread-only
				// mode is on; otherwise it survives until the delayed reset.
				if (!mListModule.isShowingFooter() && getState().isUnreadOnly()) {
					// In unreadOnly mode, the old value won't consider as newly loaded
					mLoadingStatusHelper.resetNewlyLoadedCount();
				}

				// After 2000 ms, HAS_MORE is shown if the footer is hidden or unread-only mode is
				// on, and the newly loaded count is always reset.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// Update the loading status after a 2 second delay
						if (!mListModule.isShowingFooter() || getState().isUnreadOnly()) {
							mLoadingStatusHelper.showLoadingStatus(LoadingStatus.HAS_MORE);
						}

						mLoadingStatusHelper.resetNewlyLoadedCount();
					}
				}, 2000);

				// Clear the list background on load more complete.
				mListModule.setBackgroundColorId(R.color.transparent);
			}

			break;
		default:
			break;
		}
	}

	private void onSyncMailComplete(Intent intent) {
		AutoloadState stateEvent = new AutoloadState(false);
		postEvent(stateEvent);
	}

	/**
	 * Stops the refresh timer and the spinner once a check for new mail finishes for a matching
	 * folder and account; folder is checked before account.
	 */
	protected void onCheckNewMailComplete(Intent intent) {

		final String accountName = intent.getStringExtra("account");
		final String remoteFolderName = intent.getStringExtra("folder");
		LogUtil.d(TAG, "intent recevied|a:" + accountName + "|f:" + remoteFolderName);

		if (!isFolderMatch(remoteFolderName)) {
			LogUtil.d(TAG, "supressed intent", "remoteF:" + remoteFolderName);
			return;
		}

		if (!isAccountMatch(accountName)) {
			return;
		}

		mRefreshTimerController.cancel();
		mListModule.setRefreshing(false);
	}

	private void onMailServiceReportStatus(Intent intent) {
		String message = intent.getStringExtra("message");
		int requestCode = intent.getIntExtra("request_code", -1);

		if (!isRequestMatch(requestCode)) {
			return;
		}

		if (message == null) {
			return;
		}
	}

	private void updateLoadingStatus() {
		mLoadingStatusHelper.showLoadingStatus(LoadingStatus.LOADING);
	}

	private void onGeneralSettingsChanged(Intent intent) {
		// Restarting the loader reloads the cards so that the changed settings take effect.
		LogUtil.d(TAG, "onGeneralSettingsChanged");
		mLoaderModule.restartLoader();
	}

	private void noConnection() {
		mLoadingStatusHelper.showLoadingStatus(LoadingStatus.NO_NETWORK);
	}

	/**
	 * These three checks return true for any input, so every broadcast passes unless a subclass
	 * overrides them to narrow it.
	 */
	protected boolean isAccountMatch(String accountName) {
		return true;
	}

	protected boolean isFolderMatch(String remoteFolderName) {
		return true;
	}

	protected boolean isRequestMatch(int requestCode) {
		return true;
	}
}

/*
 * Runs the mail home-screen widget. onReceive dispatches the app's own broadcast actions.
 * Configuration, account and theme changes rebuild widgets through onUpdate, refresh actions
 * reload or re-notify the list, sync shows a spinner and asks the app to sync, and click actions
 * open the inbox, compose or a thread after switchInboxMode has set unified mode and the selected
 * account. onUpdate decides for each widget whether it is unified or tied to an account, and shows
 * a placeholder when no account is left. Otherwise it pushes a full RemoteViews from
 * buildWidgetViews, whose button PendingIntents broadcast back here with the widget id, unified
 * flag and email that later onReceive calls act on.
 */
package com.solnerio.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.solnerio.SolnerioApplication;
import com.solnerio.activity.ConvThreadActivity;
import com.solnerio.activity.DrawerFragmentActivity;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.fragment.GroupCardFragment;
import com.solnerio.fragment.SelfNoteFragment;
import com.solnerio.fragment.UnifiedSelfNoteFragment;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.SolnerioUtil;
import com.wemail.R;

import java.util.ArrayList;
import java.util.List;
import com.solnerio.constant.AppConst;

public class WeMailAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLogger.d("appWidgetProvider onReceive!!! - action: " + intent.getAction());
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Configuration uses the standard single widget id extra; an invalid id rebuilds nothing.
		if (intent.getAction().equals("com.solnerio.appwidget.CONFIGURE_ACTION")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			DebugLogger.d("data updated!!!");
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				onUpdate(context, appWidgetManager, new int[] { appWidgetId });
			}
		} else if (intent.getAction().equals("com.solnerio.appwidget.ON_ITEM_CLICK_ACTION")) {
			intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			long threadId = intent.getLongExtra("com.solnerio.appwidget.EXTRA_THREAD_ID", -1);
			boolean isUnified = intent.getBooleanExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", false);
			String email = intent.getStringExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL");
			String folder = intent.getStringExtra("com.solnerio.appwidget.EXTRA_FOLDER");
			boolean isSelfNote = intent.getBooleanExtra("com.solnerio.appwidget.EXTRA_IS_SELF_NOTE", false);
			boolean isSpShortcut = intent.getBooleanExtra("com.solnerio.appwidget.EXTRA_IS_SP_SHORTCUT", false);

			DebugLogger.d("on thread click!!! - acc: " + email + ", threadId: " + threadId);
			openThread(context, isUnified, email, threadId, folder, isSpShortcut, isSelfNote);
		} else if (intent.getAction().equals("com.solnerio.appwidget.REFRESH_ACTION")) {
			List<Integer> appWidgetIds = new ArrayList<Integer>();

			// A missing flag means a full reload.
			boolean needReload = intent.getBooleanExtra("com.solnerio.appwidget.EXTRA_NEED_RELOAD", true);
			boolean isUnified = intent.getBooleanExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", false);
			if (isUnified) {
				WidgetRefreshHelper.collectUnifiedWidgetIds(context, appWidgetIds);
			} else {
				String accountEmail = intent.getStringExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL");
				if (!TextUtils.isEmpty(accountEmail)) {
					WidgetRefreshHelper.collectInboxWidgetIds(context, accountEmail, appWidgetIds);
				}
			}

			if (appWidgetIds.size() != 0) {
				for (int i = 0; i < appWidgetIds.size(); i++) {
					// Both paths rebuild the widget first; reloadList also broadcasts a reload
					// request before the list is re-notified.
					if (needReload) {
						reloadList(context, appWidgetManager, appWidgetIds.get(i));
					} else {
						refreshList(context, appWidgetManager, appWidgetIds.get(i));
					}
				}
			}
		} else if (intent.getAction().equals("com.solnerio.appwidget.SYNC_ACTION")) {
			boolean isUnified = intent.getBooleanExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", false);
			String accountEmail = intent.getStringExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL");
			// Here, 0 stands for a missing widget id, unlike the standard extra used above.
			int appWidgetId = intent.getIntExtra("com.solnerio.appwidget.EXTRA_WIDGET_ID", 0);

			showSyncingIndicator(context, isUnified, accountEmail, appWidgetManager, appWidgetId);
		} else if (intent.getAction().equals("com.solnerio.appwidget.HIDE_SYNCING_INDICATOR_ACTION")) {
			int appWidgetId = intent.getIntExtra("com.solnerio.appwidget.EXTRA_WIDGET_ID", 0);

			hideSyncingIndicator(context, appWidgetManager, appWidgetId);
		} else if (intent.getAction().equals("com.solnerio.appwidget.OPEN_INBOX_ACTION")) {
			boolean isUnified = intent.getBooleanExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", false);
			String accountEmail = intent.getStringExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL");

			openInbox(context, isUnified, accountEmail);
		} else if (intent.getAction().equals("com.solnerio.appwidget.COMPOSE_ACTION")) {
			boolean isUnified = intent.getBooleanExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", false);
			String accountEmail = intent.getStringExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL");

			openCompose(context, isUnified, accountEmail);
		} else if (intent.getAction().equals("com.solnerio.appwidget.DISABLE_ACTION")) {
			// reloadList already rebuilds the widget through hideSyncingIndicator before this
			// onUpdate runs.
			int appWidgetId = intent.getIntExtra("com.solnerio.appwidget.EXTRA_WIDGET_ID", 0);
			if (appWidgetId != 0) {
				DebugLogger.d("remove acc!!! - appWidgetId: " + appWidgetId);
				reloadList(context, appWidgetManager, appWidgetId);
				onUpdate(context, appWidgetManager, new int[] { appWidgetId });
			}
		} else if (intent.getAction().equals("com.solnerio.appwidget.ACCOUNT_LIST_UPDATED_ACTION")) {
			int appWidgetId = intent.getIntExtra("com.solnerio.appwidget.EXTRA_WIDGET_ID", 0);
			if (appWidgetId != 0) {
				DebugLogger.d("acc list updated!!! - appWidgetId: " + appWidgetId);
				onUpdate(context, appWidgetManager, new int[] { appWidgetId });
			}
		} else if (intent.getAction().equals("com.solnerio.appwidget.CHANGE_THEME_ACTION")) {
			// The theme is applied only while views are built, so every account widget and every
			// unified widget is rebuilt.
			Account[] accounts = AccountHelper.getAccounts(context);
			List<Integer> appWidgetIds = new ArrayList<Integer>();
			for (Account account : accounts) {
				WidgetRefreshHelper.collectInboxWidgetIds(context, account.getEmail(), appWidgetIds);
			}
			
			WidgetRefreshHelper.collectUnifiedWidgetIds(context, appWidgetIds);
			
			if (appWidgetIds.size() != 0) {
				// onUpdate takes an int array, so the boxed list is copied into one.
				int[] ids = new int[appWidgetIds.size()];
				for (int i = 0; i < appWidgetIds.size(); i++) {
					ids[i] = appWidgetIds.get(i);
				}
				
				onUpdate(context, appWidgetManager, ids);
			}
		} else {
			// for update widget only
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				DebugLogger.d("Unknown actions received!!! - " + intent.getAction() + ", appWidgetId: " + appWidgetId);
				onUpdate(context, appWidgetManager, new int[] { appWidgetId });
			}
		}

		// AppWidgetProvider reacts only to the platform's widget actions, so for the custom
		// actions above this call adds nothing.
		super.onReceive(context, intent);
	}

	/**
	 * A unified widget needs at least one account, and an account widget needs an email stored for
	 * its id. If either is missing, a placeholder replaces the widget and the loop moves on.
	 * Otherwise the full widget is pushed with the spinner hidden, which is also how a syncing
	 * state ends.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		DebugLogger.d("appWidgetProvider onUpdate!!!");

		for (int i = 0; i < appWidgetIds.length; i++) {
			DebugLogger.d("appWidget update!!! - id: " + appWidgetIds[i]);

			boolean isUnified = WidgetRefreshHelper.isUnifiedWidget(context, appWidgetIds[i]);
			String accountEmail = null;

			if (isUnified) {
				if (AccountHelper.getAccountCount(context) == 0) {
					DebugLogger.d("no accounts found!!! - appWidgetId: " + appWidgetIds[i]);
					showNoAccount(context, appWidgetManager, appWidgetIds[i]);
					continue;
				} else {
					DebugLogger.d("appWidget update!!! - unified");
				}
			} else {
				accountEmail = WidgetRefreshHelper.getAccountEmailByWidgetId(context, appWidgetIds[i]);
				if (TextUtils.isEmpty(accountEmail)) {
					DebugLogger.d("account not found!!! - appWidgetId: " + appWidgetIds[i]);
					showAccountRemoved(context, appWidgetManager, appWidgetIds[i]);
					continue;
				} else {
					DebugLogger.d("appWidget update!!! - acc: " + accountEmail);
				}
			}

			// accountEmail stays null for unified widgets, so every binder below skips the email
			// extra.
			RemoteViews views = buildWidgetViews(context, appWidgetIds[i], isUnified, accountEmail);
			// Set explicitly, as a host that reapplies the views to the shown layout keeps its
			// visibility otherwise.
			views.setViewVisibility(R.id.loading_spinner, View.GONE);
			views.setViewVisibility(R.id.action_refresh, View.VISIBLE);

			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
	}

	/**
	 * Binding order only fills one RemoteViews; nothing is pushed until updateAppWidget replaces
	 * the whole widget with it.
	 */
	private RemoteViews buildWidgetViews(Context context, int appWidgetId, boolean isUnified, String accountEmail) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);

		applyTheme(context, views);

		// The list adapter, header, buttons and item template all go into this one RemoteViews.
		bindListAdapter(context, appWidgetId, views, isUnified, accountEmail);
		bindHeader(context, views, isUnified, accountEmail);
		bindComposeButton(context, appWidgetId, views, isUnified, accountEmail);
		bindSyncButton(context, appWidgetId, views, isUnified, accountEmail);
		bindItemClickTemplate(context, appWidgetId, views);
		return views;
	}

	/**
	 * Theme colors are read at build time, which is why a theme change needs a rebuild.
	 */
	private void applyTheme(Context context, RemoteViews views) {
		ThemeManager.applyRemoteBackground(context, views, R.id.theme_background);
		ThemeManager.applyRemoteActionBarBackground(context, views, R.id.widget_header);
	}

	/**
	 * The intent's data is set to its own URI while it holds only the widget id. Intent equality
	 * ignores extras, so without that data every widget would match the same adapter intent and
	 * could share one list factory. Widget 5 and widget 7 get different data URIs.
	 */
	private void bindListAdapter(Context context, int appWidgetId, RemoteViews views, boolean isUnified, String accountEmail) {
		// The list shows empty_view while the adapter has no items.
		views.setEmptyView(R.id.widget_list, R.id.empty_view);
		Intent intent = new Intent(context, WidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		intent.putExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", isUnified);
		if (accountEmail != null) {
			intent.putExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL", accountEmail);
		}
		views.setRemoteAdapter(R.id.widget_list, intent);
	}

	/**
	 * Each id's stored mapping is read before it is removed, because isUnifiedWidget and
	 * getAccountEmailByWidgetId depend on it. An account widget without a stored email is neither
	 * removed nor reported.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		for (int i = 0; i < appWidgetIds.length; i++) {
			boolean isUnified = WidgetRefreshHelper.isUnifiedWidget(context, appWidgetIds[i]);
			if (isUnified) {
				DebugLogger.d("widget deleted!!! - unified");
				AppConfigHelper.removeUnifiedInboxWidgetId(context, appWidgetIds[i]);

				GATrackerManager.sendStats(context, "Widget", "delete", "Unified", 1l);
			} else {
				String accountEmail = WidgetRefreshHelper.getAccountEmailByWidgetId(context, appWidgetIds[i]);
				if (!TextUtils.isEmpty(accountEmail)) {
					DebugLogger.d("widget deleted!!! - acc: " + accountEmail);
					AppConfigHelper.removeInboxWidgetId(context, accountEmail, appWidgetIds[i]);

					int provider = AccountHelper.getAccountProvider(context, accountEmail);
					String providerName = AccountHelper.getAccountProviderName(provider);
					// Stats get "N/A" when the provider has no name.
					if (TextUtils.isEmpty(providerName)) {
						providerName = "N/A";
					}

					GATrackerManager.sendStats(context, "Widget", "delete", providerName, 1l);
				}
			}
		}
	}

	/**
	 * A fresh layout without a list adapter or click intents, so only the header and hint text are
	 * set.
	 */
	private void showAccountRemoved(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
		views.setViewVisibility(R.id.default_header, View.VISIBLE);
		views.setTextViewText(R.id.default_header, context.getString(R.string.account_removed));
		views.setViewVisibility(R.id.account_header, View.GONE);
		views.setTextViewText(R.id.empty_view, context.getString(R.string.account_removed_hint));
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Tapping the header broadcasts OPEN_INBOX with unified set to true. switchInboxMode then
	 * selects no account and returns true, so the main activity opens with no account extra.
	 */
	private void showNoAccount(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
		views.setViewVisibility(R.id.default_header, View.VISIBLE);
		views.setTextViewText(R.id.default_header, context.getString(R.string.no_account_exists));
		views.setViewVisibility(R.id.account_header, View.GONE);
		views.setTextViewText(R.id.empty_view, context.getString(R.string.all_accounts_removed_hint));

		Intent intent = new Intent(context, WeMailAppWidgetProvider.class);
		intent.setAction("com.solnerio.appwidget.OPEN_INBOX_ACTION");
		intent.putExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", true);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		// Every PendingIntent here uses request code 0. They stay apart because matching compares
		// action and data but not extras, and the data URI is built from the intent's own
		// contents.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.default_header, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Steps in order: rebuild the widget (which hides the spinner), broadcast the reload request
	 * with the widget id to any registered receiver, then tell the host the list data changed so
	 * it asks the adapter again.
	 */
	private void reloadList(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		hideSyncingIndicator(context, appWidgetManager, appWidgetId);

		DebugLogger.wtf("updateList widget");
		Intent intent = new Intent("com.solnerio.appwidget.ListRemoteViewsFactory.RELOAD_INTENT");
		intent.putExtra("com.solnerio.appwidget.EXTRA_WIDGET_ID", appWidgetId);
		context.sendBroadcast(intent);

		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
	}

	/**
	 * Unlike reloadList, no reload request is sent; the host is only told to re-read the list.
	 */
	private void refreshList(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		hideSyncingIndicator(context, appWidgetManager, appWidgetId);

		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
	}

	/**
	 * Called when the sync button is tapped; the sync broadcast goes out only when no refresh
	 * timer was pending.
	 */
	private void showSyncingIndicator(Context context, boolean isUnified, String accountEmail, AppWidgetManager appWidgetManager, int appWidgetId) {
		// The whole widget is sent with the spinner shown, so the update keeps its list, header
		// and buttons.
		RemoteViews views = buildWidgetViews(context, appWidgetId, isUnified, accountEmail);
		views.setViewVisibility(R.id.loading_spinner, View.VISIBLE);
		views.setViewVisibility(R.id.action_refresh, View.INVISIBLE);
		appWidgetManager.updateAppWidget(appWidgetId, views);

		if (WidgetRefreshHelper.cancelRefreshTimer(accountEmail)) {
			// if the timer has already scheduled, don't start the sync
			DebugLogger.d("cancel existing timer!!!");
		} else {
			// Carries the unified flag and, for account widgets, the email, so the sync covers the
			// right accounts.
			Intent intent = new Intent("com.wemail.on_widget_refresh_action_clicked");
			intent.putExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", isUnified);
			if (accountEmail != null) {
				intent.putExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL", accountEmail);
			}
			DebugLogger.d("sync email broadcast sent!!!");
			context.sendBroadcast(intent);
		}

		// Scheduled in both branches, so every tap restarts the timer; for unified widgets
		// accountEmail is null here.
		WidgetRefreshHelper.scheduleRefreshTimer(context, accountEmail);
	}

	/**
	 * Going through onUpdate also swaps in a placeholder if the widget's account has gone.
	 */
	private void hideSyncingIndicator(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// The whole widget is sent again, with the spinner hidden.
		onUpdate(context, appWidgetManager, new int[] {appWidgetId});
	}

	/**
	 * Opens nothing when switchInboxMode fails, such as when an account widget's account no longer
	 * exists; a unified widget passes a null account extra.
	 */
	private void openInbox(Context context, boolean isUnified, String accountEmail) {
		if (switchInboxMode(context, isUnified, accountEmail)) {
			Intent appIntent = new Intent(context, DrawerFragmentActivity.class);
			appIntent.putExtra("com.solnerio.extra.string.account", accountEmail);
			appIntent.putExtra("com.solnerio.extra.string.folder", MailFolderConst.WEMAIL_INBOX);
			appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(appIntent);
		}
	}

	/**
	 * No account extra goes on the compose intent; the account comes only from selectAccount
	 * inside switchInboxMode.
	 */
	private void openCompose(Context context, boolean isUnified, String accountEmail) {
		if (switchInboxMode(context, isUnified, accountEmail)) {
			Intent composeIntent = new Intent(context, DrawerFragmentActivity.class);
			composeIntent.setAction(Intent.ACTION_SEND);
			composeIntent.setType("message/rfc822");
			composeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Starts the compose with one empty recipient and an empty subject.
			composeIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
			composeIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			context.startActivity(composeIntent);
		}
	}

	/**
	 * Three targets, tried in order: an SP shortcut opens GroupCardFragment in the main activity,
	 * a self note opens the unified or per-account note fragment there, and anything else opens
	 * the thread screen.
	 */
	private void openThread(Context context, boolean isUnified, String accountEmail, long threadId, String folder, boolean isSpShortcut,
			boolean isSelfNote) {
		if (switchInboxMode(context, isUnified, accountEmail)) {
			// A shortcut needs no thread, so only a plain thread click with the invalid id is
			// dropped.
			if (threadId == AppConst.INVALID_THREAD_ID_VALUE && !isSpShortcut) {
				return;
			}

			// All three targets need a folder, so an empty one opens nothing.
			if (TextUtils.isEmpty(folder)) {
				return;
			}

			// On widget click, both ConvThreadActivity and DrawerFragmentActivity is launched, so clear top is specified for both
			Class<?> cls = (isSpShortcut || isSelfNote) ? DrawerFragmentActivity.class : ConvThreadActivity.class;

			Intent intent = new Intent(context, cls);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (isSpShortcut) {
				// An account widget's SP shortcut passes its account on.
				if (isSpShortcut && !TextUtils.isEmpty(accountEmail)) {
					intent.putExtra("com.solnerio.extra.string.account", accountEmail);
				}

				intent.putExtra("com.solnerio.extra.string.fragment", GroupCardFragment.class.getName());
				intent.putExtra("com.solnerio.extra.string.folder", folder);
				context.startActivity(intent);
			} else if (isSelfNote) {
				if (isUnified) {
					intent.putExtra("com.solnerio.extra.string.fragment", UnifiedSelfNoteFragment.class.getName());
				} else {
					intent.putExtra("com.solnerio.extra.string.fragment", SelfNoteFragment.class.getName());
				}

				intent.putExtra("com.solnerio.extra.string.folder", folder);
				context.startActivity(intent);
			} else {
				// The thread screen gets the folder as its parent folder.
				intent.putExtra("parent_folder", folder);
				intent.putExtra("thread_id", threadId);

				Intent mainIntent = new Intent(context, DrawerFragmentActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// Launching both intents puts the thread screen on top of the main activity, so
				// going back lands on the main screen.
				context.startActivities(new Intent[] { mainIntent, intent });
			}
		}
	}

	/**
	 * Shows the account header and hides default_header, which a placeholder may have left
	 * visible.
	 */
	private void bindHeader(Context context, RemoteViews views, boolean isUnified, String accountEmail) {
		views.setViewVisibility(R.id.default_header, View.GONE);
		views.setViewVisibility(R.id.account_header, View.VISIBLE);

		if (isUnified) {
			views.setTextViewText(R.id.name, context.getString(R.string.unified_inbox_action_bar_title));
			views.setTextViewText(R.id.email, context.getString(R.string.unified_inbox_action_bar_subtitle));
			Account[] accounts = AccountHelper.getAccounts(context);
			if (accounts != null) {
				// The unified avatar is drawn from all accounts; a null account array falls back
				// to the anonymous drawable.
				Bitmap avatarBitmap = AppWidgetConfigurationActivity.createAvatarBitmap(context, accounts);
				views.setImageViewBitmap(R.id.avatar, avatarBitmap);
			} else {
				views.setImageViewResource(R.id.avatar, R.drawable.anonymous);
			}
		} else {
			views.setTextViewText(R.id.name, context.getString(R.string.inbox));
			views.setTextViewText(R.id.email, accountEmail);
			Account account = AccountHelper.getAccount(context, accountEmail);
			int avatarSize = (int) context.getResources().getDimension(R.dimen.avatar_size);
			// The avatar letter is 0.648 of the avatar size; for example, a 100 px avatar gives 64
			// after truncation.
			int textSize = (int) (avatarSize * 0.648);
			views.setImageViewBitmap(R.id.avatar, SolnerioUtil.getAvatarBitmap(context, new Member(account.getDisplayName(), accountEmail), avatarSize,
					avatarSize, textSize, true));
		}

		// Tapping the header opens the inbox of the same mode and account as the widget.
		Intent intent = new Intent(context, WeMailAppWidgetProvider.class);
		intent.setAction("com.solnerio.appwidget.OPEN_INBOX_ACTION");
		intent.putExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", isUnified);
		if (accountEmail != null) {
			intent.putExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL", accountEmail);
		}
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.account_header, pendingIntent);
	}

	private void bindComposeButton(Context context, int appWidgetId, RemoteViews views, boolean isUnified, String accountEmail) {
		Intent intent = new Intent(context, WeMailAppWidgetProvider.class);
		intent.setAction("com.solnerio.appwidget.COMPOSE_ACTION");
		// The data URI below then also encodes the widget id, so each widget gets its own compose
		// PendingIntent.
		intent.putExtra("com.solnerio.appwidget.EXTRA_WIDGET_ID", appWidgetId);
		intent.putExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", isUnified);
		if (accountEmail != null) {
			intent.putExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL", accountEmail);
		}
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.action_compose, pendingIntent);
	}

	private void bindSyncButton(Context context, int appWidgetId, RemoteViews views, boolean isUnified, String accountEmail) {
		Intent intent = new Intent(context, WeMailAppWidgetProvider.class);
		intent.setAction("com.solnerio.appwidget.SYNC_ACTION");
		// The SYNC branch reads this id to redraw this same widget with the spinner.
		intent.putExtra("com.solnerio.appwidget.EXTRA_WIDGET_ID", appWidgetId);
		intent.putExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", isUnified);
		if (accountEmail != null) {
			intent.putExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL", accountEmail);
		}
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.action_refresh, pendingIntent);
	}

	/**
	 * The data URI is built from the widget id, so each widget keeps its own template; list items
	 * add their extras to it when clicked.
	 */
	private void bindItemClickTemplate(Context context, int appWidgetId, RemoteViews views) {
		Intent itemIntent = new Intent(context, WeMailAppWidgetProvider.class);
		itemIntent.setAction("com.solnerio.appwidget.ON_ITEM_CLICK_ACTION");
		itemIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		itemIntent.setData(Uri.parse(itemIntent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent itemPendingIntent = PendingIntent.getBroadcast(context, 0, itemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setPendingIntentTemplate(R.id.widget_list, itemPendingIntent);
	}

	/**
	 * An empty or unknown email shows a toast and returns false; otherwise the account becomes the
	 * app's selected account.
	 */
	private boolean selectAccountIfExists(Context context, String account) {
		Account accountObj = TextUtils.isEmpty(account) ? null : AccountHelper.getAccount(context, account);
		if (accountObj == null) {
			Toast.makeText(context, R.string.account_not_found, Toast.LENGTH_SHORT).show();
			return false;
		} else {
			SolnerioApplication.getInstance().selectAccount(account);
			return true;
		}
	}

	/**
	 * Leaving unified mode always happens, but entering it needs more than one account. An account
	 * widget must then find its account. Example: the app shows unified and an account widget is
	 * tapped for a removed account; unified mode is turned off, a toast shows and false comes
	 * back. The mode change stays even though the result is false.
	 */
	private boolean switchInboxMode(Context context, boolean isUnified, String accountEmail) {
		boolean inUnifiedInbox = AppConfigHelper.isShowingUnifiedInbox(context);

		boolean result = true;
		if (inUnifiedInbox != isUnified) {
			if (inUnifiedInbox || AccountHelper.getAccountCount(context) > 1) {
				AppConfigHelper.setShowingUnifiedInbox(context, isUnified);
			}
		}

		if (!isUnified) {
			result = selectAccountIfExists(context, accountEmail);
		}

		return result;
	}
}

/*
 * Sends the broadcasts that refresh, reload or hide syncing indicators on home-screen widgets, and
 * maps widget ids to accounts. Widget ids are stored as strings in app config, per account for
 * inbox widgets and as one set for unified widgets, and are parsed or compared as text. A
 * per-account one-shot Timer, keyed by email with "" for the unified case, fires 15 seconds after
 * scheduling and broadcasts a hide-syncing-indicator intent to each matching widget unless it is
 * cancelled first. The two timer maps are static, so all callers share them.
 */
package com.solnerio.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solnerio.SolnerioApplication;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.Account;
import com.solnerio.util.DebugLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Only be used for refreshing intent
 */
public class WidgetRefreshHelper {
	/**
	 * Keyed by account email, with "" for unified widgets, and holding only the latest Timer per
	 * key.
	 */
	private static Map<String, Timer> timers = new HashMap<>();
	/**
	 * Parallel to timers. The task's executed flag tells cancelRefreshTimer whether the delay has
	 * already elapsed.
	 */
	private static Map<String, RefreshWidgetTimerTask> timerTasks = new HashMap<>();
	/**
	 * Forwards each received intent to refreshForAccount, using the intent's "account_email"
	 * extra.
	 */
	public static BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WidgetRefreshHelper.onRefreshIntent(context, intent);
		}
	};
	private static void onRefreshIntent(Context context, Intent intent) {
		refreshForAccount(context, intent.getStringExtra("account_email"));
	}
	/**
	 * get inbox widget ids
	 */
	public static Set<String> getInboxWidgetIds(Context context, String accountEmail) {
		return AppConfigHelper.getInboxWidgetIds(context, accountEmail);
	}
	public static Set<String> getUnifiedWidgetIds(Context context) {
		return AppConfigHelper.getUnifiedInboxWidgetIds(context);
	}
	/**
	 * Inbox widget id list will be filled to params:widgetList
	 * if param:widgetList is null, a new List will be created and filled
	 */
	public static void collectInboxWidgetIds(Context context, String accountEmail, List<Integer> widgetList){
		if(widgetList == null) {
			widgetList = new ArrayList<>();
		}
		Set<String> widgetIds = getInboxWidgetIds(context, accountEmail);
		if(widgetIds != null) {
			for (String widgetId : widgetIds) {
				// Ids that fail to parse stay 0 and are skipped along with a literal 0, so {"12",
				// "x", "0"} adds only 12.
				int ret = 0;
				try{
					ret = Integer.valueOf(widgetId);
				} catch (Exception e){

				}
				if(ret != 0) {
					widgetList.add(ret);
				}
			}
		}
	}
	/**
	 * Unified widget id list will be filled to params:widgetList
	 * if param:widgetList is null, a new List will be created and filled
	 */
	public static void collectUnifiedWidgetIds(Context context, List<Integer> widgetList){
		if(widgetList == null) {
			widgetList = new ArrayList<>();
		}
		Set<String> widgetIds = getUnifiedWidgetIds(context);
		if(widgetIds != null) {
			for (String widgetId : widgetIds) {
				int ret = 0;
				try{
					ret = Integer.valueOf(widgetId);
				} catch (Exception e){

				}
				if(ret != 0) {
					widgetList.add(ret);
				}
			}
		}
	}
	public static String getAccountEmailByWidgetId(Context context, int widgetId){
		//find account
		Account[] accs = AccountHelper.getAccounts(context);
		DebugLogger.d("getAccountEmailWithWidgetId!!! - widgetId: " + widgetId);
		// Scans every account's inbox widget set and returns the first account that lists the id
		// as text, or null when none does.
		for(int i = 0, size = accs.length; i<size; i++) {
			Account acc = accs[i];
			String accEmail = acc.getEmail();
			Set<String> accWidgetIds = getInboxWidgetIds(context, accEmail);
			if(accWidgetIds != null) {
				for (String id : accWidgetIds) {
					DebugLogger.d("getAccountEmailWithWidgetId!!! - accEmail: " + accEmail + ", widgetId: " + id);
					if(Integer.toString(widgetId).equals(id)) {
						return accEmail;
					}
				}
			}
		}
		return null;
	}
	public static boolean isUnifiedWidget(Context context, int widgetId) {
		Set<String> widgetIds = getUnifiedWidgetIds(context);
		if(widgetIds == null)
			return false;
		for(Iterator<String> it = widgetIds.iterator(); it.hasNext();) {
			String id = it.next();
			DebugLogger.d("isUnifiedWidget!!! - widgetId: "+id);
			// Ids are compared as text, so a stored "07" would not match widget 7.
			if(Integer.toString(widgetId).equals(id)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * An explicit broadcast to the widget provider, leaving out the email extra when it is null,
	 * as for unified refreshes.
	 */
	public static void sendRefreshBroadcast(Context context, boolean isUnified, String accEmail) {
		Intent refreshIntent = new Intent(context, WeMailAppWidgetProvider.class);
		refreshIntent.setAction("com.solnerio.appwidget.REFRESH_ACTION");
		refreshIntent.putExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", isUnified);
		if (accEmail != null) {
			refreshIntent.putExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL", accEmail);
		}
		context.sendBroadcast(refreshIntent);
	}
	public static void sendReloadBroadcast(Context context, boolean isUnified, String accEmail) {
		Intent refreshIntent = new Intent(context, WeMailAppWidgetProvider.class);
		refreshIntent.setAction("com.solnerio.appwidget.REFRESH_ACTION");
		refreshIntent.putExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", isUnified);
		if (accEmail != null) {
			refreshIntent.putExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL", accEmail);
		}
		// This extra, set to false, is the only difference from sendRefreshBroadcast.
		refreshIntent.putExtra("com.solnerio.appwidget.EXTRA_NEED_RELOAD", false);
		context.sendBroadcast(refreshIntent);
	}
	public static void refreshForAccount(Context context, String accountEmail) {
		// Widgets refresh only while the app is not in the foreground, and each call refreshes
		// this account's widgets and also the unified ones.
		if(!SolnerioApplication.isAtForeground()) {
			sendRefreshBroadcast(context, false, accountEmail);
			sendRefreshBroadcast(context, true, null);
		}
	}
	public static void refreshAllWidgets(Context context) {
		DebugLogger.d("updating unified widget!!!");
		// The unified refresh goes out first, then one refresh per account with a non-empty email.
		sendRefreshBroadcast(context, true, null);
		Account[] accounts = AccountHelper.getAccounts(context);
		if(accounts != null) {
			for(Account acc : accounts) {
				String accEmail = acc.getEmail();
				if(!TextUtils.isEmpty(accEmail)) {
					DebugLogger.d("updating widget!!! - acc: " + accEmail);
					sendRefreshBroadcast(context, false, accEmail);
				}

			}
		}
	}
	public static boolean cancelRefreshTimer(String accountEmail) {
		// Null maps to "" so unified timers are found under the same key that scheduleRefreshTimer
		// stores.
		if(accountEmail == null)
			accountEmail = "";
		if(timers.containsKey(accountEmail) && timerTasks.containsKey(accountEmail)) {
			Timer timer = timers.get(accountEmail);
			RefreshWidgetTimerTask task = timerTasks.get(accountEmail);
			// Cancels and returns true only while the task is still pending. After it has run, or
			// with no entry, it returns false and leaves the maps as they are.
			if(timer != null && task != null && !task.executed) {
				timer.cancel();
				return true;
			}
		}
		return false;
	}
	public static void scheduleRefreshTimer(Context context, String accountEmail){
		RefreshWidgetTimerTask task = new RefreshWidgetTimerTask(context, accountEmail);
		if(accountEmail == null)
			accountEmail = "";
		Timer timer = new Timer();
		// The task gets its own timer so it can cancel that timer after running.
		task.timer = timer;
		// Scheduling again for the same key cancels the earlier timer, so only the latest delay of
		// 15*1000 ms fires: two calls 5 seconds apart hide the indicators about 20 seconds after
		// the first call.
		Timer previous = timers.put(accountEmail, timer);
		if(previous != null)
			previous.cancel();
		timerTasks.put(accountEmail, task);
		timer.schedule(task, 15*1000);
	}
	public static class RefreshWidgetTimerTask extends TimerTask {
		private Context context;
		private String accountEmail;
		public boolean executed = false;
		private Timer timer;
		public RefreshWidgetTimerTask(Context context, String accountEmail) {
			this.context = context;
			this.accountEmail = accountEmail;
		}
		@Override
		public void run() {
			DebugLogger.d("timertask run!!!");
			// Set before the work, so cancelRefreshTimer stops treating this run as pending.
			executed = true;
			hideSyncingIndicators(context, accountEmail);
			// Each Timer holds only this task, so cancelling it after the run ends the timer's
			// thread.
			if(timer != null)
				timer.cancel();
		}
	}
	public static void hideSyncingIndicators(Context context, String accountEmail) {
		if(context == null) {
			DebugLogger.e("context null when running at RefreshWidgetTimerTask!!!");
			return;
		}
		//get related widgetId
		List<Integer> widgetIds=new ArrayList<>();
		// A null email targets unified widgets; scheduleRefreshTimer keys their timer as "" but
		// hands the task the null.
		if(accountEmail == null) {
			collectUnifiedWidgetIds(context, widgetIds);
		} else {
			collectInboxWidgetIds(context, accountEmail, widgetIds);
		}
		// Sends one broadcast per widget, each carrying its own id plus either the account email
		// or the unified flag.
		for(Integer widgetIdInt : widgetIds){
			int widgetId = widgetIdInt;
			DebugLogger.d("hide syncing indicator!!! - id: "+widgetId);
			Intent refreshIntent = new Intent(context, WeMailAppWidgetProvider.class);
			refreshIntent.setAction("com.solnerio.appwidget.HIDE_SYNCING_INDICATOR_ACTION");
			if (accountEmail != null) {
				refreshIntent.putExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL", accountEmail);
			} else {
				refreshIntent.putExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", true);
			}
			refreshIntent.putExtra("com.solnerio.appwidget.EXTRA_WIDGET_ID", widgetId);
			context.sendBroadcast(refreshIntent);
		}
	}
}

/*
 * Application entry point that sets up process-wide services and holds app-wide state. onCreate
 * stores the singleton first, records a version upgrade or a first install, starts crash
 * reporting, optionally turns on strict mode, registers for foreground and background callbacks,
 * initialises libraries and the download marker file, and sends daily stats. The active account is
 * kept in memory, persisted by email in preferences, and announced by broadcast whenever it
 * changes. It also caches analytics trackers by id and tracks the current activity and whether the
 * app is in the foreground.
 */
package com.solnerio;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import net.htmlparser.jericho.Config;
import net.htmlparser.jericho.LoggerProvider;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.solnerio.activity.BaseActivity;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.appwidget.WeMailAppWidgetProvider;
import com.solnerio.appwidget.WidgetRefreshHelper;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.helper.PrefHelper;
import com.solnerio.helper.UpgradeHelper;
import com.solnerio.model.Account;
import com.solnerio.service.MailService;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.wemail.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import com.solnerio.constant.AppConst;

public class SolnerioApplication extends Application implements SolnerioActivityLifecycleCallback.Listener {

    public static final String PREFERENCES_NAME = "com.wemail";

    public static final String GMAIL_BACKEND_TYPE_NAME = "gmail";
    public static final String LIVE_BACKEND_TYPE_NAME = "live";
    public static final String YAHOO_BACKEND_TYPE_NAME = "yahoo";
    public static final String AOL_BACKEND_TYPE_NAME = "aol";
    public static final String CUSTOM_IMAP_TYPE_NAME = "imap";

    public static final String GMAIL_CLIENT_ID = "YOUR_GMAIL_CLIENT_ID";
    public static final String GMAIL_CLIENT_SECRET = "YOUR_GMAIL_CLIENT_SECRET";
    public static final String LIVE_CLIENT_ID = "YOUR_LIVE_CLIENT_ID";
    public static final String LIVE_CLIENT_SECRET = "YOUR_LIVE_CLIENT_SECRET";

    // Developer mode: set to true to enable debug mode, strict mode and log
    public static boolean DEVELOPER_MODE = false;
    private static final String TAG = "SolnerioApplication";
    public static final int DEFAULT_APP_VERSION_CODE = 0;
    /**
     * Static flag written only by onForeground and onBackground; it stays false until the first
     * onForeground.
     */
    private static boolean atForeground = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Robolectric creates the manifest's receivers before onCreate, and they ask for the instance.
        instance = this;
        // MultiDex must be installed in attachBaseContext, before onCreate, so that classes in
        // secondary dex files can load when start-up code first touches them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so that code reached later in start-up can use getInstance,
        // e.g. LogReport.getLogger passes it to init.
        instance = this;

        updateAppVersionCodeIfApplicable();

        initCrashReport();

        if (DEVELOPER_MODE) {
            // The thread policy only logs disk and network access on the main thread, while the VM
            // policy's penaltyDeath kills the process on a leaked SQLite or closeable object.
            StrictMode.enableDefaults();
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }

        // Registers this application so onForeground and onBackground are called as the app moves
        // between foreground and background.
        SolnerioActivityLifecycleCallback.get(this).addListener(this);
        initJericho();
        initImageLoader();
        initParse();
        generateDirectories();
        startMailService();

        // A stored value of -1 is treated as unset: on the first launch the current time is saved
        // as the starting point and stats are skipped, and every later launch calls sendStats.
        if (AppConfigHelper.getInitialRateTime(this) == -1)
            AppConfigHelper.setInitiaRateTime(this, System.currentTimeMillis());
        else
            sendStats();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sends an update broadcast carrying every widget id of WeMailAppWidgetProvider, so all
        // its widgets are redrawn under the new configuration.
        Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE,
                null, this, WeMailAppWidgetProvider.class);

        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(this, WeMailAppWidgetProvider.class));
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        sendBroadcast(updateIntent);
    }

    /**
     * Falls back to DEFAULT_APP_VERSION_CODE (0) when the package lookup fails.
     */
    public int getCurrentAppVersionCode() {
        int curAppVersionCode = DEFAULT_APP_VERSION_CODE;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo != null)
                curAppVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return curAppVersionCode;
    }

    /**
     * A stored code of 0 means no version was ever recorded, so the user counts as new and the
     * current code is saved. Otherwise the upgrade steps run only when the codes differ, e.g.
     * stored 40 and current 42 call onAppUpgraded(40, 42) and then store 42. The new code is saved
     * only after onAppUpgraded returns.
     */
    public void updateAppVersionCodeIfApplicable() {
        int prevAppVersionCode = AppConfigHelper.getAppVersionCode(this);
        int curAppVersionCode = getCurrentAppVersionCode();

        DebugLogger.d("app onCreate!!! - curAppVersionCode: " + curAppVersionCode + ", prevAppVersionCode: " + prevAppVersionCode);

        if (prevAppVersionCode != DEFAULT_APP_VERSION_CODE) {
            if (prevAppVersionCode != curAppVersionCode) {
                DebugLogger.d("app upgrade!!!");
                onAppUpgraded(prevAppVersionCode, curAppVersionCode);

                AppConfigHelper.setAppVersionCode(this, curAppVersionCode);
            }

            isNewUser = false;
        } else {
            DebugLogger.d("new user!!!");
            AppConfigHelper.setAppVersionCode(this, curAppVersionCode);
            isNewUser = true;
        }
    }

    /**
     * Each upgrade step is decided on its own by UpgradeHelper from both version codes, so one
     * upgrade can run both steps, one, or neither.
     */
    public void onAppUpgraded(int prevAppVersionCode, int curAppVersionCode) {
        if (UpgradeHelper.shouldUpgradeWidgetConfig(this, prevAppVersionCode, curAppVersionCode))
            UpgradeHelper.upgradeWidgetConfig(this);

        if (UpgradeHelper.shouldUpgradeShareStatsConfig(this, prevAppVersionCode, curAppVersionCode))
            UpgradeHelper.upgradeShareStatsConfig(this);
    }

    /**
     * Set once per process by updateAppVersionCodeIfApplicable during onCreate.
     */
    private boolean isNewUser = false;

    public boolean isNewUser() {
        return isNewUser;
    }

    /**
     * Sends at most once per calendar day: stats go out only when more than 24 hours have passed
     * since the stored stamp. The stamp saved afterwards is today's local midnight, not the send
     * time, so a send at 15:00 Monday stores Monday 00:00 and the next send becomes possible just
     * after midnight on Tuesday.
     */
    public void sendStats() {
        // send stats
        long gaStatsLastSentDay = AppConfigHelper.getGAStatsLastSentDay(this);
        if (System.currentTimeMillis() - gaStatsLastSentDay > AppConst.MILLISECONDS_IN_A_DAY) {
            // Whole days since the initial rate time, using integer division, so 3.5 days gives 3;
            // it becomes the label on all three events.
            long day = (System.currentTimeMillis() - AppConfigHelper.getInitialRateTime(this)) / AppConst.MILLISECONDS_IN_A_DAY;

            DataSource dataSource = new DataSource(this);
            int[] stats = dataSource.getStats();
            // Only indices 2, 3 and 4 of the stats array are sent, each as the event value.
            int percentageSave = stats[2];
            int scrollSave = stats[3];
            int minutesSave = stats[4];

            GATrackerManager.sendStats(this, "WeMailStats", "percentage_save", String.valueOf(day), (long)percentageSave);
            GATrackerManager.sendStats(this, "WeMailStats", "scroll_save", String.valueOf(day), (long)scrollSave);
            GATrackerManager.sendStats(this, "WeMailStats", "minutes_save", String.valueOf(day), (long)minutesSave);

            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            DebugLogger.e("SendStatsTask|sending|day" + day + "|today:" + today.getTimeInMillis() + "|lastSentDay:" + gaStatsLastSentDay);
            AppConfigHelper.setGAStatsLastSentDay(this, today.getTimeInMillis());
        } else
            DebugLogger.e("SendStatsTask|already sent|today:" + System.currentTimeMillis() + "|lastSentDay:" + gaStatsLastSentDay);
    }

    private void initWebView() {
        // enableSlowWholeDocumentDraw exists only from API 21, which is why the call is guarded by
        // the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
    }

    private void initJericho() {
        Config.LoggerProvider = LoggerProvider.DISABLED;
    }

    private void forceShowOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Uses reflection to set the private sHasPermanentMenuKey of the ViewConfiguration to
            // false, so the framework treats the device as having no hardware menu key.
            // getDeclaredField throws rather than returning null when the field is absent, so that
            // case ends in the empty catch.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    private void initParse() {
        // Parse
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        if (DEVELOPER_MODE) {
            Parse.setLogLevel(2);
        }
    }

    private void initCrashReport() {
        // Crash report
        CrashReport.init(getApplicationContext());
    }

    private void initLogReport() {
        // Log report
        LogReport.init(getApplicationContext());
    }

    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(false).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build();
        ImageLoader.getInstance().init(config);
    }

    private void startMailService() {
        startService(new Intent(this, MailService.class));
    }

    public void stopMailService() {
        stopService(new Intent(this, MailService.class));
    }

    private static SolnerioApplication instance;

    public static SolnerioApplication getInstance() {
        return instance;
    }

    private Account mActiveAccount;
    /**
     * Resolves the active account in two steps on every call. First it lazily loads the account
     * whose email was last saved, skipping a null or empty email. Then, if that account is no
     * longer in the database, it falls back to the first stored account and broadcasts the change.
     * It returns null when no account is stored.
     */
    public Account getActiveAccount() {
        // ensure active account exists
        if (mActiveAccount == null) {
            String activeAccountEmail = PrefHelper.loadPrefString("last_active_account");
            if (activeAccountEmail != null && !activeAccountEmail.equals(""))
                setActiveAccount(AccountHelper.getAccount(getInstance(), activeAccountEmail));
        }

        // ensure account exists in db
        if (!AccountHelper.isAccountExist(getInstance(), mActiveAccount)) {
            mActiveAccount = null;

            Account[] accounts = AccountHelper.getAccounts(getInstance());
            // The first account in AccountHelper's order becomes active, and listeners are told
            // through the account-changed broadcast.
            if (0 < accounts.length) {
                Account account = accounts[0];
                setActiveAccount(AccountHelper.getAccount(getInstance(), account.getEmail()));
                sendAccountChangedIntent(account.getEmail());
            }
        }

        return mActiveAccount;
    }

    /**
     * Broadcasts only when the selection actually changes; getActiveAccount may already have
     * broadcast a fallback, so one call can send two account-changed intents.
     */
    public void selectAccount(String accountEmail) {
        Account activeAccount = getActiveAccount();
        if (activeAccount == null) {
            setActiveAccount(AccountHelper.getAccount(getInstance(), accountEmail));
            sendAccountChangedIntent(accountEmail);
        } else if (!activeAccount.getEmail().equals(accountEmail)) {
            setActiveAccount(AccountHelper.getAccount(getInstance(), accountEmail));
            sendAccountChangedIntent(accountEmail);
        }
    }

    /**
     * All three account broadcasts carry the email under the extra "account_email" and differ only
     * in their action.
     */
    public void sendAccountChangedIntent(String accountEmail) {
        Intent intent = new Intent("com.wemail.on_account_changed");
        intent.putExtra("account_email", accountEmail);
        sendBroadcast(intent);
    }

    public void sendAccountAddedIntent(String accountEmail) {
        Intent intent = new Intent("com.wemail.on_account_added");
        intent.putExtra("account_email", accountEmail);
        sendBroadcast(intent);
    }

    public void sendAccountDeletedIntent(String accountEmail) {
        Intent intent = new Intent("com.wemail.on_account_deleted");
        intent.putExtra("account_email", accountEmail);
        sendBroadcast(intent);
    }

    /**
     * A null account is ignored, so this method never clears the active account. Saving the email
     * lets getActiveAccount restore the account after a process restart.
     */
    public void setActiveAccount(Account activeAccount) {
        if (activeAccount != null) {
            mActiveAccount = activeAccount;
            PrefHelper.savePref("last_active_account", mActiveAccount.getEmail());
        }
    }

    private BaseActivity mCurrentActivity = null;

    public BaseActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(BaseActivity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    /**
     * Package-private cache of trackers by id; getTracker synchronizes its lookups and inserts.
     */
    HashMap<GATrackerManager.TrackerName, Tracker> mTrackers = new HashMap<GATrackerManager.TrackerName, Tracker>();

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getTracker(GATrackerManager.TrackerName trackerId) {
        // Each id gets its own Tracker, created once and then reused, but every one is built from
        // the same R.xml.app_tracker configuration.
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = analytics.newTracker(R.xml.app_tracker);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    /**
     * Creates an empty .nomedia marker file under Downloads/SolneRio, the usual Android signal that
     * media scanners should skip that folder. An IOException is reported and swallowed, so
     * start-up continues.
     */
    public void generateDirectories() {
        File wemailDownloadDir = new File(Environment.getExternalStoragePublicDirectory (
                Environment.DIRECTORY_DOWNLOADS
        ) + "/SolneRio/.nomedia");

        if (!wemailDownloadDir.exists()) {
            try {
                wemailDownloadDir.getParentFile().mkdirs();
                wemailDownloadDir.createNewFile();
            } catch (IOException e) {
                CrashReport.logHandledException(e);
                LogUtil.printStackTrace(e);
            }
        }
    }

    /**
     * Returns "0.0" when the package lookup fails; unlike getCurrentAppVersionCode, the failure is
     * also sent to CrashReport.
     */
    public String getPackageVersionName() {
        String packageVersion = "0.0";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            packageVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
        }
        return packageVersion;
    }

    /**
     * Returns 0 when the package lookup fails, after reporting the exception to CrashReport.
     */
    public int getPackageVersionCode() {
        int packageVersion = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            packageVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
        }
        return packageVersion;
    }

    /**
     * The persisted launch count grows on every move to the foreground, so it counts foreground
     * entries rather than process starts.
     */
    @Override
    public void onForeground() {
        atForeground = true;

        long launchCount = AppConfigHelper.increaseAppLaunchedCount(this);
        DebugLogger.d("AppLaunchedCount = " + launchCount);
    }

    /**
     * Refreshes all widgets so they show what changed while the app was open. Any exception is
     * reported and swallowed, so this callback never throws.
     */
    @Override
    public void onBackground() {
        atForeground = false;

        try {
            WidgetRefreshHelper.refreshAllWidgets(this);
        } catch (Exception e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
        }
    }

    public static boolean isAtForeground() {
        return atForeground;
    }
}

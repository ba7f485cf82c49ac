package com.solnerio.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solnerio.AccountLogReport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Diagnostics of push and mail checks: the service records, per account, when a check ended and
 * how (a marker), and an alarm reports the records to the account log at a fixed interval.
 */
public class RecordPushUtil {
    private static final String TAG = "RecordPushUtil";

    public static final String RECORD_ON_NO_MAIL_FETCHED_MARKER = "no_mail_fetched";

    private static final String ACTION_REPORT_RECORDS = "com.wemail.on_record_push_report";
    private static final long REPORT_INTERVAL = AlarmManager.INTERVAL_HOUR;

    // account -> last record
    private static final Map<String, String> sRecords = new ConcurrentHashMap<String, String>();
    private static BroadcastReceiver sReportReceiver;

    /**
     * Keeps the latest record of the account: time, marker, and the subject and message id when
     * given (null otherwise).
     */
    public static void recordTimestamp(String accountEmail, String subject, String messageId, String marker) {
        String record = LogUtil.buildLog(String.valueOf(T.now()), marker, String.valueOf(subject), String.valueOf(messageId));
        sRecords.put(accountEmail, record);
        LogUtil.d(TAG, accountEmail, record);
    }

    public static void setupAlarmService(Context context) {
        Context appContext = context.getApplicationContext();
        if (sReportReceiver == null) {
            sReportReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    reportRecords();
                }
            };
            appContext.registerReceiver(sReportReceiver, new IntentFilter(ACTION_REPORT_RECORDS));
        }
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, T.now() + REPORT_INTERVAL, REPORT_INTERVAL,
                getReportIntent(appContext));
    }

    public static void unregisterAlarmService(Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getReportIntent(appContext));
        if (sReportReceiver != null) {
            appContext.unregisterReceiver(sReportReceiver);
            sReportReceiver = null;
        }
    }

    private static PendingIntent getReportIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(ACTION_REPORT_RECORDS), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void reportRecords() {
        for (Map.Entry<String, String> entry : sRecords.entrySet()) {
            AccountLogReport.i(TAG, entry.getKey(), entry.getValue());
            ((ConcurrentHashMap<String, String>) sRecords).remove(entry.getKey(), entry.getValue());
        }
    }
}

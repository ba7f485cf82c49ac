/*
 * Decides for each account whether local notifications should drive an IDLE session, using two
 * static maps shared across the process. recordPush stamps the time of a push and turns local push
 * off. recordShowNotification turns it back on when no push was recorded or the last push is older
 * than the sync interval. It starts idle only when this changes the value from off or unset to on.
 */
package com.solnerio.helper;

import android.content.Context;

import com.solnerio.database.DataSource;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.T;

import java.util.HashMap;
import java.util.Map;

public class LocalPushHelper {
    // map of account, push notification time
    static Map<String,Long> mAccountPushMapping = new HashMap<String,Long>();
    // map of account, enable local push notification
    static Map<String,Boolean> mAccountEnableMapping = new HashMap<String,Boolean>();

    public static void recordPush(String account) {
        mAccountPushMapping.put(account,T.now());
        mAccountEnableMapping.put(account,false);
        DebugLogger.wtf("record push, email:" + account + " timestamp:" + T.now());
    }

    public static void recordShowNotification(Context context,DataSource dataSource,String account) {
        Boolean enable = mAccountEnableMapping.get(account);
        Long timestamp = mAccountPushMapping.get(account);
        // If no push was ever recorded for this account, local push is enabled.
        if (timestamp == null) {
            mAccountEnableMapping.put(account,true);
            DebugLogger.wtf("time stamp == null, enable, account:" + account);
        } else if(T.diffNow(timestamp) > AppConfigHelper.getSyncInterval(context)) {
            mAccountEnableMapping.put(account,true);
            DebugLogger.wtf("time stamp > interval, enable, account:" + account);
        } else {
            mAccountEnableMapping.put(account,false);
            DebugLogger.wtf("time stamp < interval, disable, account:" + account);
        }

        // enable still holds the value from before this call, so idle starts only when the value
        // changes to enabled, not on every notification.
        if(enable == null || enable == false) {
            // The value read here was written just above, so it is never null when unboxed.
            if(mAccountEnableMapping.get(account)) {
                MailServiceHelper.startIdle(context,dataSource,account);
            }
        }
    }

    public static boolean isEnableLocalPush(String account) {
        Boolean enable = mAccountEnableMapping.get(account);
        return enable == null?false:enable;
    }
}

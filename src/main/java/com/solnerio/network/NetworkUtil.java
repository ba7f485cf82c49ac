/*
 * Answers connectivity questions from the active network that the system's ConnectivityManager
 * reports: whether any network is connected, whether it is Wi-Fi, and a label for the two. Each
 * public method queries the active network again, so a result holds only for the moment of the
 * call.
 */
package com.solnerio.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    private static final String STATE_WIFI = "wifi";
    private static final String STATE_MOBILE = "mobile";
    private static final String STATE_NONE = "none";

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedToWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * "wifi", "mobile" or "none", for the log lines.
     */
    public static String getConnectivityState(Context context) {
        if (!isConnected(context)) {
            return STATE_NONE;
        }
        // Any connected network that is not TYPE_WIFI, such as ethernet, is labelled "mobile".
        return isConnectedToWifi(context) ? STATE_WIFI : STATE_MOBILE;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}

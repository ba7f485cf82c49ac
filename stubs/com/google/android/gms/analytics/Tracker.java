/*
 * Stand-in for Play Services analytics' Tracker, written from its caller (GATrackerManager):
 * keeps the screen name and writes each hit to android.util.Log instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d(TAG, "screen=" + screenName + " hit=" + hit);
    }
}

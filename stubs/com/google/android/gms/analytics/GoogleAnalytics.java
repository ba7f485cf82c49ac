/*
 * Stand-in for Play Services analytics' GoogleAnalytics (the project does not use the real
 * library), written from its caller (SolnerioApplication.getTracker): hands out Trackers that
 * send nothing anywhere; they write each hit to android.util.Log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

/*
 * Stand-in for the MobileAppTracker (MAT) install/event tracking SDK, which the code called under
 * the obfuscated name com.b.g; written from its callers (AppTracker and the event callers that go
 * through AppTracker.getTrackerInstance()). Nothing is measured or sent: each call goes to
 * android.util.Log.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {

    private static final String TAG = "MobileAppTracker";

    private static MobileAppTracker instance;

    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker();
        Log.d(TAG, "init advertiser " + advertiserId);
    }

    public static synchronized MobileAppTracker getInstance() {
        return instance;
    }

    public void setExistingUser(boolean existingUser) {
        Log.d(TAG, "existing user " + existingUser);
    }

    public void setGoogleAdvertisingId(String advertisingId, boolean limitAdTracking) {
        Log.d(TAG, "advertising id " + advertisingId + " limited " + limitAdTracking);
    }

    public void setAndroidId(String androidId) {
        Log.d(TAG, "android id " + androidId);
    }

    public void setReferralSources(Activity activity) {
        Log.d(TAG, "referral sources " + activity.getClass().getName());
    }

    public void measureSession() {
        Log.d(TAG, "session");
    }

    public void measureEvent(int eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public void trackEvent(int eventId) {
        Log.d(TAG, "event " + eventId);
    }
}

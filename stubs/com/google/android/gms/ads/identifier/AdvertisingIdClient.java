/*
 * Stand-in for Play Services' AdvertisingIdClient, written from its callers (AppTracker,
 * AdTracker). There are no Play Services here, so getAdvertisingIdInfo throws
 * GooglePlayServicesNotAvailableException, as on a device without them: AppTracker then falls
 * back to the Android id and AdTracker keeps no advertising id (and sends nothing).
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

    /** Play Services' "service missing" code. */
    private static final int SERVICE_MISSING = 1;

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
    }

    public static class Info {

        private final String id;

        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}

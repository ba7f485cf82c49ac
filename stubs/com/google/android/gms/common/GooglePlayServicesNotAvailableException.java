/*
 * Stand-in for Play Services' GooglePlayServicesNotAvailableException, written from its callers
 * (AppTracker, AdTracker): thrown by the AdvertisingIdClient stand-in, as on a device without
 * Play Services.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available, code " + errorCode);
    }
}

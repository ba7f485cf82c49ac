/*
 * Stand-in for Play Services' GooglePlayServicesRepairableException, written from its callers
 * (AppTracker, AdTracker, which catch it).
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}

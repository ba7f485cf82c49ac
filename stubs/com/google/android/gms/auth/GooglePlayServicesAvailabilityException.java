/*
 * Stand-in for Play Services auth's GooglePlayServicesAvailabilityException, written from its
 * caller (LoginActivity, which catches it): a recoverable sign-in failure caused by Play Services.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    public GooglePlayServicesAvailabilityException(String message, Intent intent) {
        super(message, intent);
    }
}

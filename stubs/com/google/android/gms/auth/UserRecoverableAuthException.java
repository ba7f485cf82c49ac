/*
 * Stand-in for Play Services auth's UserRecoverableAuthException, written from its caller
 * (LoginActivity, which starts getIntent() to let the user fix the sign-in).
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}

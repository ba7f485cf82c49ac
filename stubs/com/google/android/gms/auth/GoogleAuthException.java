/*
 * Stand-in for Play Services auth's GoogleAuthException, written from its caller (LoginActivity,
 * which catches it): the checked exception of a failed token request.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}

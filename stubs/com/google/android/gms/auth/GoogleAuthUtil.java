/*
 * Stand-in for Play Services auth's GoogleAuthUtil (the project does not use the real library),
 * written from its caller (LoginActivity). It is the sign-in provider's local stand-in: getToken
 * hands back a token for the account asked, made here without any remote check, so the sign-in
 * path goes on to the account's own mail server; clearToken has no cache to clear.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, GoogleAuthException {
        return "local-token:" + accountName;
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}

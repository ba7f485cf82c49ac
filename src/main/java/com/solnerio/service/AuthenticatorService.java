/*
 * Hosts a WemailAuthenticator created in onCreate and hands its binder to any client that binds.
 */
package com.solnerio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solnerio.authenticator.WemailAuthenticator;

public class AuthenticatorService extends Service {

	private WemailAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new WemailAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}

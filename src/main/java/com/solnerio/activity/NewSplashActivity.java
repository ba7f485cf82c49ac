/*
 * Routes app start-up. If an account is already active and this is the initial launch, it goes to
 * the home screen. Otherwise it shows a full-screen splash for 1800 ms, records whether this is
 * the first splash, and then opens provider selection. A non-initial launch skips the splash.
 * Pending delayed work is cancelled on back press and on destroy.
 */
package com.solnerio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.solnerio.SolnerioApplication;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.Account;
import com.wemail.R;

public class NewSplashActivity extends BaseActivity {

	private final int SPLASH_DISPLAY_LENGTH = 1800;

	public static final String EXTRA_BOOLEAN_INITIAL_ACCOUNT = "com.solnerio.extra.bool.initialAccount";

	private boolean isInitialAccount = true;

	private boolean isNewUser = false;

	private final Handler splashHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// A missing extra counts as the initial launch.
		isInitialAccount = getIntent().getBooleanExtra(EXTRA_BOOLEAN_INITIAL_ACCOUNT, true);
		Account activeAcount = SolnerioApplication.getInstance().getActiveAccount();

		if (isInitialAccount) {
			if (activeAcount != null) {
				goToHomeActivity();
				finish();
			} else {
				// The result is forwarded to SelectProviderActivity as the isNewUser extra.
				isNewUser = AppConfigHelper.firstTimeSplash(this);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.add_account_splash_activity);
				splashHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Leaves full-screen before moving on, undoing the flag set for the
						// splash.
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
						selectEmailProvider();
					}
				}, SPLASH_DISPLAY_LENGTH);
			}
		} else {
			selectEmailProvider();
		}

	}

	private void selectEmailProvider() {
		Intent mainIntent = new Intent(NewSplashActivity.this, SelectProviderActivity.class);
		mainIntent.putExtra(EXTRA_BOOLEAN_INITIAL_ACCOUNT, isInitialAccount);
		mainIntent.putExtra("com.solnerio.extra.bool.isNewUser", isNewUser);
		startActivity(mainIntent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed so that no options menu opens on the splash.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		if (!isInitialAccount) {
			finish();
		} else {
			// Removes the pending delayed navigation, so pressing back during the splash does not
			// open provider selection afterwards.
			splashHandler.removeCallbacksAndMessages(null);
			super.onBackPressed();
		}

	}

	@Override
	protected void onDestroy() {
		splashHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}

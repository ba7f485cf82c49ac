package com.solnerio.analytics;

import android.app.Activity;
import android.provider.Settings;

import com.mobileapptracker.MobileAppTracker;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.solnerio.SolnerioApplication;

import java.io.IOException;

// Wrapper around the Mobile App Tracking library.
public class AppTracker 
{
	/**
	 * Created lazily by getTrackerInstance; every caller should go through that method rather than
	 * read this field.
	 */
	private static MobileAppTracker mobileAppTracker = null;
	
	// campaign ID = 932988992
	public static int MAT_ADD_EMAIL_ACCOUNT = 932988992;
	// campaign ID = 932989024
	public static int MAT_CLICK_ON_CARDS = 932989024;
	// campaign ID = 932989062
	public static int MAT_SYNC_NOW = 932989062;
	
	public static int MAT_EMAIL_REPLY_OR_COMPOSE = 932989064;
	
	/**
	 * Builds the tracker on first use from the application context, so no Activity reference is
	 * held. Later calls return the same instance, and the isNewUser check runs only on that first
	 * call.
	 */
	public static MobileAppTracker getTrackerInstance()
	{
		if(mobileAppTracker == null)
		{
			MobileAppTracker.init(SolnerioApplication.getInstance().getApplicationContext(),
	                "YOUR_MAT_ADVERTISER_ID", "YOUR_MAT_CONVERSION_KEY");
			mobileAppTracker = MobileAppTracker.getInstance();
			
			// Only users who are not new are flagged
			if(!SolnerioApplication.getInstance().isNewUser())
			{
				// Runs once, at creation, so a user who becomes non-new later in the same process
				// is not flagged until the next process start.
				mobileAppTracker.setExistingUser(true);
			}
		}
		
		return mobileAppTracker;
	}
	
	public static void onMainActivityCreateRountine()
	{
		// The tracker is fetched on the calling thread, before the worker starts, so its creation
		// does not happen on the background thread.
		final MobileAppTracker tracker = AppTracker.getTrackerInstance();
		
		// Reading the advertising id from Google Play Services must not run on the main thread, so a thread is started instead.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					AdvertisingIdClient.Info adInfo = 
							AdvertisingIdClient.getAdvertisingIdInfo(SolnerioApplication.getInstance().getApplicationContext());
				
					// Passes both values read from the advertising id info together, from the
					// worker thread.
					tracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
				}
				catch(IOException e)
				{
					// we move onto use Settings.Secure.ANDROID_ID instead
					tracker.setAndroidId(Settings.Secure.getString(SolnerioApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID));
				}
				catch(GooglePlayServicesNotAvailableException e)
				{
					// we move onto use Settings.Secure.ANDROID_ID instead
					tracker.setAndroidId(Settings.Secure.getString(SolnerioApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID));
				}
				catch(GooglePlayServicesRepairableException e)
				{
					// we move onto use Settings.Secure.ANDROID_ID instead
					tracker.setAndroidId(Settings.Secure.getString(SolnerioApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID));
				}
				catch(NullPointerException e)
				{
					// we move onto use Settings.Secure.ANDROID_ID instead
					tracker.setAndroidId(Settings.Secure.getString(SolnerioApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID));
				}
			}
		}
		).start();
	}
	
	/**
	 * Hands the resumed activity to the tracker before calling measureSession(), so that call
	 * sees the current activity.
	 */
	public static void onMainActivityResumeRoutine(Activity activity)
	{
		MobileAppTracker mobileAppTracker = AppTracker.getTrackerInstance();
		mobileAppTracker.setReferralSources(activity);
		mobileAppTracker.measureSession();
	}
}

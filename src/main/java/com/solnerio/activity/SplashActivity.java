/*
 * Chooses on start whether to jump straight to the inbox or to run a four-page onboarding pager:
 * splash, introduction, email provider list and Google account list. A runnable posted 200 ms
 * after onCreate reads the initial-account extra and either leaves through goToHomeActivity or
 * builds the pager. Swiping is disabled, so pages change only through setCurrentItem calls, and
 * mCurrentPosition is set next to each of them so back presses can step through the pages.
 * Provider and account choices call gotoLogin with a provider code and an optional email.
 * onActivityResult handles the login result and routes onward; isNewUser decides whether sign-up
 * funnel analytics events are sent.
 */
package com.solnerio.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerio.CrashReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.widget.FixedSpeedScroller;
import com.solnerio.widget.ViewPagerParallax;
import com.wemail.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

public class SplashActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {
	private static final String TAG = SplashActivity.class.getName();
	/**
	 * Delay in milliseconds before the splash page moves on to the introduction, or before a
	 * logged-in user is sent to the inbox.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 1800;
	public static final String SCREEN_NAME = "SplashActivity";

	AccountManager mAccountManager;

	private ViewPagerParallax mViewPager;
	private SelectAccountPagerAdapter mAdapter;

	/**
	 * Must equal the number of POS_ pages: both the pager adapter and the parallax background are
	 * sized from it.
	 */
	private static final int PAGE_COUNT = 4;

	private static final int POS_SPLASH = 0;
	private static final int POS_INTRODUCTION = 1;
	private static final int POS_SELECT_ACCOUNT = 2;
	private static final int POS_SELECT_GMAIL = 3;

	/**
	 * True unless the launching intent passes false for EXTRA_BOOLEAN_INITIAL_ACCOUNT. False means
	 * another account is being added: the splash is skipped and back on the introduction finishes
	 * the activity.
	 */
	private boolean isInitialAccount = true;

	/**
	 * Set in initLoginFlow from AppConfigHelper.firstTimeSplash; it stays false when the activity
	 * leaves early for the inbox.
	 */
	private boolean isNewUser = false;

	/**
	 * Page index kept by hand. It starts at 0 (POS_SPLASH) and is read by onBackPressed and the
	 * splash timers.
	 */
	private int mCurrentPosition;

	public static final String BUTTON_GMAIL = "gmail";
	public static final String BUTTON_OUTLOOK = "outlook";
	public static final String BUTTON_YAHOO = "yahoo";
	public static final String BUTTON_AOL = "aol";

	final public static String EXTRA_BOOLEAN_INITIAL_ACCOUNT = "com.solnerio.extra.bool.initialAccount";

	Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLogger.wtf("before onCreate");
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mHandler = new Handler();
		// The routing decision runs 200 ms after onCreate on this handler. Until it runs, no
		// content view is set by this class.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				isInitialAccount = getIntent().getBooleanExtra(
						EXTRA_BOOLEAN_INITIAL_ACCOUNT, true);

				if (!goToInboxIfAccountExists()) {
					initLoginFlow();
				}
			}
		}, 200);

		DebugLogger.wtf("after onCreate");

	}

	/**
	 * Leaves for the home screen only when an account is active and this is the initial-account
	 * flow. When adding a further account, it returns false even if logged in, so the login flow
	 * still runs.
	 */
	private boolean goToInboxIfAccountExists() {
		boolean alreadyInInbox = false;
		if (SolnerioApplication.getInstance().getActiveAccount() != null
				&& isInitialAccount) {
			goToHomeActivity();
			finish();
			alreadyInInbox = true;
		}
		return alreadyInInbox;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the menu key so nothing opens.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// do nothing
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void initLoginFlow() {
		// isNewUser must be set before initLayout, because the pages and listeners built there
		// check it.
		isNewUser = AppConfigHelper.firstTimeSplash(SplashActivity.this);
		initLayout();
	}

	private void initLayout() {
		// Fullscreen stays on until a Google account is picked, which clears it before login.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.select_account_activity);

		mViewPager = (ViewPagerParallax) findViewById(R.id.viewpager);
		mAdapter = new SelectAccountPagerAdapter();
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);

		// Uses reflection to replace ViewPager's private mScroller with a FixedSpeedScroller, so
		// the setCurrentItem animations use that scroller. If the field is missing or can't be
		// set, the error is reported and the default scroller stays in place.
		try {
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(
					mViewPager.getContext());
			mScroller.set(mViewPager, scroller);
		} catch (NoSuchFieldException e) {
			CrashReport.logHandledException(e);
			LogUtil.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			CrashReport.logHandledException(e);
			LogUtil.printStackTrace(e);
		} catch (IllegalAccessException e) {
			CrashReport.logHandledException(e);
			LogUtil.printStackTrace(e);
		}

		mViewPager.set_max_pages(PAGE_COUNT);
		mViewPager.setBackgroundAsset(R.raw.bg_jpm_tutorial);
		// With paging off, the user can't swipe; only this class moves between pages.
		mViewPager.setPagingEnabled(false);

		// When adding another account, the pager opens on the introduction instead of the splash.
		if (!isInitialAccount) {

			mCurrentPosition = POS_INTRODUCTION;
			mViewPager.setCurrentItem(POS_INTRODUCTION);
		}

		TextView channelNameView = (TextView) findViewById(R.id.channel_label);
		channelNameView.setVisibility(View.GONE);

	}

	@Override
	public void onBackPressed() {
		// Example: on POS_SELECT_GMAIL (3), back moves to page 2; on page 2 it moves to 1. On the
		// introduction in the add-account flow it finishes. In the initial flow there is no break,
		// so control falls into the decrement and lands on the splash (0). On the splash, the
		// default case runs the normal back handling.
		switch (mCurrentPosition) {
		case POS_INTRODUCTION:
			if (!isInitialAccount) {
				finish();
				break;
			}
		case POS_SELECT_ACCOUNT:
		case POS_SELECT_GMAIL:
			mCurrentPosition--;
			mViewPager.setCurrentItem(mCurrentPosition);
			break;
		default:
			super.onBackPressed();
			break;
		}

	}

	/**
	 * Builds a fresh view for each of the four positions in instantiateItem and removes it in
	 * destroyItem. The page view itself is the key object.
	 */
	class SelectAccountPagerAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public View instantiateItem(ViewGroup collection, int position) {

			LayoutInflater inflater = getLayoutInflater();
			View layout = null;

			switch (position) {

			case POS_SPLASH:

				layout = inflater.inflate(R.layout.splash, collection, false);

				// No active account: after the splash delay, advance to the introduction only if
				// mCurrentPosition is still the splash, so a page reached in the meantime is not
				// overridden.
				if (SolnerioApplication.getInstance().getActiveAccount() == null) {

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {

							if (mCurrentPosition == POS_SPLASH) {

								mCurrentPosition = POS_INTRODUCTION;
								mViewPager.setCurrentItem(POS_INTRODUCTION);

							}

						}
					}, SPLASH_DISPLAY_LENGTH);
				} else if (!isInitialAccount) {
					// Logged in but adding an account: skip the splash at once.
					mCurrentPosition = POS_INTRODUCTION;
					mViewPager.setCurrentItem(POS_INTRODUCTION);
				} else {
					// already logged in
					Handler handler = new Handler();
					// Logged in in the initial flow: open the inbox after the splash delay and
					// close this activity.
					handler.postDelayed(new Runnable() {
						public void run() {

							goToInbox();
							finish();
						}
					}, SPLASH_DISPLAY_LENGTH);
				}
				break;
			case POS_INTRODUCTION:

				layout = inflater.inflate(R.layout.add_account, collection,
						false);
				Button button = (Button) layout
						.findViewById(R.id.add_account_button);
				TextView addAccountHeader = (TextView) layout
						.findViewById(R.id.add_account_header);
				TextView addAccountText = (TextView) layout
						.findViewById(R.id.add_account_text);
				TextUtil.setRobotoLight(addAccountHeader);
				TextUtil.setRobotoLight(addAccountText);

				// Advances to the provider list, logging funnel step 2 first for a new user.
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isNewUser) {
							GATrackerManager.sendSignUpFunnel(SplashActivity.this, "2_add_account_pressed");
						}
						mCurrentPosition = POS_SELECT_ACCOUNT;
						mViewPager.setCurrentItem(POS_SELECT_ACCOUNT);
					}
				});

				break;
			case POS_SELECT_ACCOUNT:
				layout = inflater.inflate(R.layout.select_provider_activity,
						collection, false);

				TextView selectEmailHeader = (TextView) layout.findViewById(R.id.select_email_header);
				TextUtil.setRobotoLight(selectEmailHeader);
				loadEmailProviders(layout);
				break;
			case POS_SELECT_GMAIL:
				layout = inflater.inflate(R.layout.select_native_account_view,
						collection, false);
				TextView selectAccountHeader = (TextView) layout.findViewById(R.id.select_account_header);
				TextUtil.setRobotoLight(selectAccountHeader);
				// Fills the account_list view on this page; the Gmail row on the provider page
				// later finds that list through mViewPager.
				loadGoogleAccounts(layout);

				final View gMailView = layout;
				Button gmailButton = (Button) gMailView
						.findViewById(R.id.add_account_btn);
				gmailButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (isNewUser) {
							GATrackerManager.sendSignUpFunnel(SplashActivity.this, "4_gmail_account_selected");
						}
						// Provider code 0 with a null email starts Gmail login with no account
						// preselected.
						gotoLogin(0, null);

					}
				});
				break;
			}

			// The page must be added to the container before it is returned, as PagerAdapter
			// requires.
			collection.addView(layout);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

	}

	private void loadEmailProviders(View selectNativeAccountView) {
		final ListView listView = (ListView) selectNativeAccountView
				.findViewById(R.id.listview_select_provider);
		// The adapter sizes its rows from this list's height, so it gets the list before it is
		// attached and asked for views.
		final EmailProviderAdapter adapter = new EmailProviderAdapter();
		adapter.setListView(listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter.onItemClick(position);
			}

		});

	}

	/**
	 * Five fixed rows in the order of the index constants. Rows hold no data, so getItem returns
	 * null and getItemId returns 0, and clicks are dispatched by position alone.
	 */
	public class EmailProviderAdapter extends BaseAdapter {

		static final int EMAIL_PROVIDER_INDEX_GMAIL = 0;
		static final int EMAIL_PROVIDER_INDEX_OUTLOOK = 1;
		static final int EMAIL_PROVIDER_INDEX_YAHOO = 2;
		static final int EMAIL_PROVIDER_INDEX_AOL = 3;
		static final int EMAIL_PROVIDER_INDEX_OTHER_IMAP = 4;

		private ListView listView;

		public void setListView(ListView listView) {
			this.listView = listView;
		}

		@Override
		public int getCount() {
			// Equals the five index constants; the row height is divided by this count.
			return 5;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			View emailProviderView = null;
			// The recycled view is ignored, and a new row is built on every call.
			switch (position) {
			case EMAIL_PROVIDER_INDEX_GMAIL:
				emailProviderView = getEmailProviderView(R.drawable.select_email_logo_gmail_active);
				break;
			case EMAIL_PROVIDER_INDEX_OUTLOOK:
				emailProviderView = getEmailProviderView(R.drawable.select_email_logo_outlook_active);
				break;
			case EMAIL_PROVIDER_INDEX_YAHOO:
				emailProviderView = getEmailProviderView(R.drawable.select_email_logo_yahoo_active);
				break;
			case EMAIL_PROVIDER_INDEX_AOL:
				emailProviderView = getEmailProviderView(R.drawable.select_email_logo_aol_active);
				break;
			case EMAIL_PROVIDER_INDEX_OTHER_IMAP:
				emailProviderView = getCustomEmailProviderView();
				break;

			}

			return emailProviderView;

		}

		/**
		 * Splits the list height evenly. Example: height 1000, padding 20 top and 20 bottom,
		 * divider 2 gives listHeight = 1000 + 2 - 40 = 962. Then 962 / 5 = 192 by integer
		 * division, minus 2, so each row is 190. Five rows plus four dividers take 958 of the 960
		 * usable pixels. The height is read when the row is built.
		 */
		private View getEmailProviderView(int id) {
			RelativeLayout relativeLayout = new RelativeLayout(SplashActivity.this);
			int divider_height = getResources().getDimensionPixelSize(
					R.dimen.divider_height);
			int heightOfparent = listView.getHeight();
			int listHeight = heightOfparent + divider_height
					- listView.getPaddingTop() - listView.getPaddingBottom();
			int heightOfRelativeLayout = listHeight / getCount()
					- divider_height;

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, heightOfRelativeLayout);
			relativeLayout.setLayoutParams(params);

			ImageView imageView = new ImageView(SplashActivity.this);
			imageView.setImageResource(id);
			RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			imageViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			imageView.setLayoutParams(imageViewLayoutParams);
			relativeLayout.addView(imageView);

			return relativeLayout;
		}

		/**
		 * Uses the same height arithmetic as getEmailProviderView, with a 21 dip Roboto Light
		 * label instead of a logo.
		 */
		private View getCustomEmailProviderView() {

			RelativeLayout relativeLayout = new RelativeLayout(SplashActivity.this);
			int divider_height = getResources().getDimensionPixelSize(
					R.dimen.divider_height);
			int heightOfparent = listView.getHeight();
			int listHeight = heightOfparent + divider_height
					- listView.getPaddingTop() - listView.getPaddingBottom();
			int heightOfRelativeLayout = listHeight / getCount()
					- divider_height;

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, heightOfRelativeLayout);
			relativeLayout.setLayoutParams(params);

			TextView textView = new TextView(SplashActivity.this);
			textView.setText(R.string.other_mail_in_select_provider);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
			textView.setTextColor(getResources().getColor(R.color.other_mail));
			TextUtil.setRobotoLight(textView);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			textView.setLayoutParams(layoutParams);
			relativeLayout.addView(textView);

			return relativeLayout;
		}

		/**
		 * For a new user, funnel step 3 is logged for every row before the provider-specific
		 * handling.
		 */
		public void onItemClick(int position) {
			if(isNewUser) {
				GATrackerManager.sendSignUpFunnel(SplashActivity.this, "3_mail_provider_selected");
			}
			switch (position) {
			case EMAIL_PROVIDER_INDEX_GMAIL:
				GATrackerManager.sendButtonClickEvent(SplashActivity.this,
						SCREEN_NAME, BUTTON_GMAIL);
				// Looks up the Google account list from the POS_SELECT_GMAIL page through the
				// pager, so that page's view must be attached. With zero accounts left, Gmail
				// login starts directly; otherwise the account page is shown.
				ListView list = (ListView) mViewPager
						.findViewById(R.id.account_list);
				if (list.getCount() == 0) {
					if (isNewUser) {
						GATrackerManager.sendSignUpFunnel(SplashActivity.this, "4_gmail_account_selected");
					}
					gotoLogin(0, null);
				} else {
					mCurrentPosition = POS_SELECT_GMAIL;
					mViewPager.setCurrentItem(POS_SELECT_GMAIL);
				}

				break;
			case EMAIL_PROVIDER_INDEX_OUTLOOK:
				GATrackerManager.sendButtonClickEvent(SplashActivity.this,
						SCREEN_NAME, BUTTON_OUTLOOK);
				// Provider codes differ from row indices: Outlook is 2 and Yahoo is 1 here, while
				// their rows are 1 and 2.
				gotoLogin(2, null);
				break;
			case EMAIL_PROVIDER_INDEX_YAHOO:
				GATrackerManager.sendButtonClickEvent(SplashActivity.this,
						SCREEN_NAME, BUTTON_YAHOO);
				gotoLogin(1, null);
				break;
			case EMAIL_PROVIDER_INDEX_AOL:
				GATrackerManager.sendButtonClickEvent(SplashActivity.this,
						SCREEN_NAME, BUTTON_AOL);
				gotoLogin(3, null);
				break;
			case EMAIL_PROVIDER_INDEX_OTHER_IMAP:
				// The other-IMAP row sends no button-click event and uses code 5.
				gotoLogin(5, null);
				break;

			}
		}
	}

	private void loadGoogleAccounts(View selectNativeAccountView) {

		ListView listView = (ListView) selectNativeAccountView
				.findViewById(R.id.account_list);
		// Kept final so a click position indexes the same list the adapter shows.
		final ArrayList<Account> accounts = new ArrayList<Account>();
		if (getGoogleAccounts() != null) {
			accounts.addAll(Arrays.asList(getGoogleAccounts()));
			// Removes accounts that are already logged in, so only new ones are offered. Each
			// getGoogleAccounts call fetches the accounts again.
			AccountHelper.removeLoggedInAccounts(accounts, this);
		}

		listView.setAdapter(new AccountAdapter(this, accounts));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Leaves fullscreen before the login screen opens.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				Account account = accounts.get(position);
				String email = account.name;
				// The chosen account's name is passed as the email to the Gmail login (code 0).
				gotoLogin(0, email);
				if (isNewUser) {
					GATrackerManager.sendSignUpFunnel(SplashActivity.this, "4_gmail_account_selected");
				}

			}

		});

	}

	@Override
	protected void onError(String errorMessage) {

		final String errorMessageFinal = errorMessage;
		// Posting to the UI thread lets onError be called from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(SplashActivity.this, errorMessageFinal,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shows each account name in a select_account_list_row. A recycled row is reused, and a new
	 * one is inflated only when none is given.
	 */
	private class AccountAdapter extends
			ArrayAdapter<Account> {

		public AccountAdapter(Context c,
				ArrayList<Account> accounts) {
			super(c, R.layout.select_account_list_row, accounts);
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {

			Account account = getItem(position);
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				row = inflater.inflate(R.layout.select_account_list_row, null);
			}
			TextView email = (TextView) row.findViewById(R.id.email);
			email.setText(account.name);
			TextUtil.setRobotoRegular(email);
			return row;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any request code is handled the same way. On RESULT_OK the email from the result extra
		// is announced. The initial flow resets the rating prompt time and flag and opens the
		// tutorial; otherwise it opens the unified inbox when there is more than one account, else
		// the single inbox. On failure the activity stays on its current page.
		if (resultCode == RESULT_OK) {
			final String email = data
					.getStringExtra("com.wemail.extra.string.EMAIL");
			SolnerioApplication.getInstance().sendAccountAddedIntent(email);
			isInitialAccount = getIntent().getBooleanExtra(
					EXTRA_BOOLEAN_INITIAL_ACCOUNT, true);
			if (isInitialAccount) {
				AppConfigHelper.setInitiaRateTime(this,
						System.currentTimeMillis());
				AppConfigHelper.setRateWeMailPrompted(
						getApplicationContext(), false);
				goToTutorial(false);
			} else {
				if (AccountHelper.getAccountCount(this) > 1) {
					goToUnifiedInbox(true);
				} else {
					goToInbox(true);
				}
			}

			finish();
			DebugLogger.d("authenticate successfull");
		} else {
			DebugLogger.e("authenticate unsucessfull");
		}
	}

	private Account[] getGoogleAccounts() {
		mAccountManager = AccountManager.get(this);
		// Returns only accounts of the Google type; the AccountManager is stored in a field on
		// each call.
		return mAccountManager.getAccountsByType("com.google");
	}

	
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(final int position) {

		// Selecting the splash, for example after back from the introduction, schedules a move to
		// the introduction after the splash delay. Reaching the introduction logs funnel step 1
		// for a new user.
		switch (position) {
		case POS_SPLASH:
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {

					if (position == POS_SPLASH) {
						mCurrentPosition = POS_INTRODUCTION;
						mViewPager.setCurrentItem(POS_INTRODUCTION);

					}

				}
			}, SPLASH_DISPLAY_LENGTH);
			break;
		case POS_INTRODUCTION:
			if (isNewUser) {
				GATrackerManager.sendSignUpFunnel(SplashActivity.this, "1_splash");
			}
			break;
		default:
			break;
		}

	}

}

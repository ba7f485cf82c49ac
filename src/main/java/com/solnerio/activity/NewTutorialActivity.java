/*
 * Runs a three-page guided tutorial whose pages change from code after scripted taps and timed
 * animations, while a countdown fills a progress bar and then reveals a button that leads to the
 * inbox. onCreate measures the screen to choose a tall or normal layout, and initLayout wires the
 * pager, footer and ready button. The pager adapter inflates each page and stores its views in
 * fields that the page animation chains read later. onPageSelected starts each page's staged
 * sequence of handler-delayed steps, and each tap target clears its own listener so its step runs
 * once. Pending posts, the countdown and the pulse animators all live in mHandler, loadMailTimer
 * and mPulseAnimators so onDestroy can stop them together.
 */
package com.solnerio.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnerio.CrashReport;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.widget.FixedSpeedScroller;
import com.solnerio.widget.UnswipeableViewPager;
import com.wemail.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import com.solnerio.constant.AppConst;

/**
 * Page changes drive the animation sequences through onPageSelected; the activity-level onClick
 * does nothing, and every real tap is handled by an anonymous listener set on a specific view.
 */
public class NewTutorialActivity extends BaseActivity implements OnPageChangeListener,
		OnClickListener {
	private UnswipeableViewPager mViewPager;
	private View mFooter;
	private Button mReadyButton;
	private RelativeLayout mProgressBarWrapper;
	private TextView mFooterHeader;
	private ProgressBar mProgressbar;
	private PagerAdapter mAdapter;
	/**
	 * Bound to the main looper; every delayed step goes through it so that
	 * removeCallbacksAndMessages in onDestroy drops them all at once.
	 */
	private Handler mHandler;

	/**
	 * Set when page 0 is inflated; startAnimationGoToPage1 fades this view out before moving to
	 * page 1.
	 */
	private View mStartView;

	/**
	 * Hotspots 1 and 2 sit on page 1 and hotspot 3 on page 2; each is shown and pulsed by
	 * startAnimation at a fixed point in its page's sequence.
	 */
	private ImageView mHotSpot1;

	private ImageView mHotSpot2;

	private ImageView mHotSpot3;

	/**
	 * When true, the tutorial is opened in help mode: back works, the progress views are hidden
	 * and the ready button shows at once.
	 */
	public static final String EXTRA_BOOL_IS_FROM_HELP = "com.solnerio.extra.bool.isFromHelp";

	/**
	 * Must match the cases in instantiateItem, which builds views only for positions 0, 1 and 2.
	 */
	private static final int PAGE_COUNT = 3;

	private ImageView mBubble1;
	private ImageView mBubble2;
	private ImageView mBubble3;

	private ImageView mCell1;

	private ImageView mCell2;

	private ImageView mCell3;

	/**
	 * After the card expands, a tap here moves the pager to the last page.
	 */
	private View mHotZone;

	private View mHotZoneToExpand;

	private ImageView mExpandCard;

	private ImageView mConversationBackground;

	private ImageView mMediaBackground;

	private ImageView mPhoto1;

	private ImageView mPhoto2;

	private ImageView mPhoto3;

	private ImageView mPhoto4;

	private ImageView mPhoto5;

	private ImageView mPhoto6;

	/**
	 * On the last page, a tap here swaps the message bubbles for the attachment photos.
	 */
	private View mHotZoneToAttachment;

	/**
	 * The first pair of texts is hidden and the second pair faded in when the attachment hot zone
	 * is tapped.
	 */
	private TextView tv1Last;

	private TextView tv2Last;

	private TextView tv3Last;

	private TextView tv4Last;

	private ImageView mTapTopTips;

	/**
	 * True only when the real and usable display heights match and the usable height is over 800
	 * px; it picks the large variants of the activity layout and of the last page.
	 */
	private boolean isLongScreen;

	/**
	 * Copied from EXTRA_BOOL_IS_FROM_HELP; it gates back navigation and the timer's button reveal.
	 */
	private boolean mCancelable;

	/**
	 * Read after the layout is built, but the click listeners only read it when tapped, so it is
	 * already set by then.
	 */
	private boolean isNewUser = false;
	private boolean isAnimating = false;
	/**
	 * Holds every infinite pulse animator so onDestroy can cancel them; without this they would
	 * keep running and updating detached views.
	 */
	private final List<ValueAnimator> mPulseAnimators = new ArrayList<ValueAnimator>();
    /**
     * Ticks once per second across TUTORIAL_LOAD_MAIL_TIME_LIMIT and is started by the start
     * button on page 0.
     */
    CountDownTimer loadMailTimer = new CountDownTimer(AppConst.TUTORIAL_LOAD_MAIL_TIME_LIMIT, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			// Converts elapsed time into a percentage; the float cast avoids integer division that
			// would give 0. With a 10000 ms limit and 4000 ms left: (10000 - 4000) / 10000 * 100 =
			// 60.
			updateProgress((int) ((AppConst.TUTORIAL_LOAD_MAIL_TIME_LIMIT - millisUntilFinished) / (float) AppConst.TUTORIAL_LOAD_MAIL_TIME_LIMIT * 100));
		}

		@Override
		public void onFinish() {
			// In help mode the ready button is already visible, so the reveal is skipped.
			if (!mCancelable) {
				showGoToInboxButton();
			}
		}
	};

	/**
	 * Replaces the progress header, bar and wrapper with the ready button, fading the button in.
	 */
	private Runnable RunnableStep3 = new Runnable() {

		@Override
		public void run() {
			Animation animAlphaIn = AnimationUtils.loadAnimation(
					NewTutorialActivity.this, R.anim.alpha_in_tutorial);

			findViewById(R.id.tutorial_progress_header).setVisibility(
					View.GONE);
			findViewById(R.id.tutorial_progress_bar_wrapper).setVisibility(
					View.GONE);
			findViewById(R.id.tutorial_progress_bar).setVisibility(View.GONE);
			findViewById(R.id.button_inbox_ready).startAnimation(animAlphaIn);
			findViewById(R.id.button_inbox_ready)
					.setVisibility(View.VISIBLE);
		}
	};

	private void showGoToInboxButton() {
		// Cancelling first means that a call made before the countdown ends stops any further
		// ticks from moving the bar.
		loadMailTimer.cancel();
		// The 1.5 s delay lets the last one-second progress animation reach full before the
		// progress views are hidden. The handler is bound to the main looper.
		mHandler.postDelayed(RunnableStep3, 1500);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		// Usable display size, which leaves out space taken by system decorations; older APIs fall
		// back to the deprecated getWidth/getHeight.
		Point p = new Point();
        WindowManager winManager = getWindowManager();
        int actualY = 0;
        int widthPixels = 0;
		// Collect accurate resolution information
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        	winManager.getDefaultDisplay().getSize(p);
        	widthPixels = p.x;
        	actualY = p.y;
        } else {
        	Display display = winManager.getDefaultDisplay();
        	widthPixels = display.getWidth();
        	actualY = display.getHeight();
        }
        
        // decide which layout we will use
        int realHeight = getRealHeight();
        // A positive offset means system decorations take part of the physical height, and the
        // normal layout is used. Example: real 1920, usable 1776 gives 144 and a normal layout;
        // real 1280, usable 1280 gives 0 and a long screen.
        int offSetHeight = realHeight - actualY;
        if (offSetHeight > 0) {
			isLongScreen = false;
		} else {
			isLongScreen = true;
		}
        // Short displays always get the normal layout, whatever the offset.
        if (actualY <= 800) {
        	isLongScreen = false;
		}
        
        if(isLongScreen){
        	setContentView(R.layout.tutorial_activity_large);
        }else{
        	setContentView(R.layout.tutorial_activity);
        }
		// Must be read before initLayout, which chooses the footer state from it.
		mCancelable = getIntent().getBooleanExtra(EXTRA_BOOL_IS_FROM_HELP, false);
		// Created before any page or timer callback can post to it.
		mHandler = new Handler(getMainLooper());
		initLayout();

		isNewUser = AppConfigHelper.firstTimeSplash(this);
		if (isNewUser) {
			GATrackerManager.sendSignUpFunnel(this, "5_enter_tutorial");
		}
	}

	/**
	 * Returns the full physical height including system decorations where the API level exposes
	 * it. Below ICE_CREAM_SANDWICH, or if reflection fails, it returns the usable height, so the
	 * offset in onCreate comes out as 0.
	 */
	@SuppressLint("NewApi")
	private int getRealHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = 0;
        int height = 0;
        // getRealMetrics exists from JELLY_BEAN_MR1; the version check is why the NewApi lint
        // warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                width = (Integer) mGetRawW.invoke(display);
                height = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
            	CrashReport.logHandledException(e);
            	width = display.getWidth();
                height = display.getHeight();
            }
        } else {
        	width = display.getWidth();
        	height = display.getHeight();
        }
        DebugLogger.d("Real height = " + height);
        return height;
    }
	private void initLayout() {
		mViewPager = (UnswipeableViewPager) findViewById(R.id.view_pager);
		mAdapter = new TutorialPagerAdapter();
		mViewPager.setAdapter(mAdapter);
		
		mViewPager.setOnPageChangeListener(this);
		// Replaces ViewPager's private mScroller with a FixedSpeedScroller so that setCurrentItem
		// transitions use its timing. If reflection fails, the error is logged and the default
		// scroller stays.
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
		mFooter = findViewById(R.id.inbox_progress_bar);
		mFooterHeader = (TextView) findViewById(R.id.tutorial_progress_header);
		mProgressBarWrapper = (RelativeLayout) findViewById(R.id.tutorial_progress_bar_wrapper);
        mProgressbar = (ProgressBar) findViewById(R.id.tutorial_progress_bar);
        // The max is 10000 rather than 100 so the animated bar moves smoothly; updateProgress
        // scales a percentage by 100 to match.
        mProgressbar.setMax(10000);
        mReadyButton = (Button) findViewById(R.id.button_inbox_ready);
        mReadyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Only a first-time user sends the funnel event and clears the first-time splash
				// flag.
				if (isNewUser) {
					GATrackerManager.sendSignUpFunnel(NewTutorialActivity.this, "7_go_to_inbox_pressed");
					AppConfigHelper.setFirstTimeSplash(getApplicationContext(), false);
				}
				goToInbox();
				finish();
			}
		});
    	// In both modes the footer starts INVISIBLE; in normal mode it appears only when the start
    	// button triggers startAnimationFadeInFooter.
    	if (mCancelable) {
			mFooterHeader.setVisibility(View.GONE);
			mProgressBarWrapper.setVisibility(View.GONE);
	    	mProgressbar.setVisibility(View.GONE);
	    	mReadyButton.setVisibility(View.VISIBLE);
	    	mFooter.setVisibility(View.INVISIBLE);
		} else {
			mFooterHeader.setVisibility(View.VISIBLE);
	    	mProgressBarWrapper.setVisibility(View.VISIBLE);
	    	mProgressbar.setVisibility(View.VISIBLE);
	    	mReadyButton.setVisibility(View.GONE);
	    	mFooter.setVisibility(View.INVISIBLE);
		}
		TextUtil.setRobotoLight((Button) findViewById(R.id.button_inbox_ready_help));
		TextUtil.setRobotoLight((Button)findViewById(R.id.button_inbox_ready));
		TextUtil.setRobotoLight((TextView)findViewById(R.id.tutorial_progress_header));
	}
	
	/**
	 * Pulses a hotspot by shrinking it from full size to nothing every 800 ms, forever. It runs
	 * until it is cancelled when the activity is destroyed.
	 */
	private void startAnimation(final View view){
		ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f).setDuration(800);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		    @Override
		    public void onAnimationUpdate(ValueAnimator animation) {
		        float value = ((Float) (animation.getAnimatedValue())).floatValue();
		        view.setScaleX(value);
		        view.setScaleY(value);
		    }
		});
		// Each call adds a new animator, so a hotspot shown twice would be tracked twice; all of
		// them are cancelled in onDestroy.
		mPulseAnimators.add(animator);
		animator.start();
	}

	/**
	 * Builds page 0. Its start button launches the whole normal-mode flow: footer fade-in, move to
	 * page 1 and the countdown.
	 */
	private View getStartView(ViewGroup parent) {
		View view = getLayoutInflater().inflate(R.layout.tutorial_page_one, parent, false);
		mStartView = view;
		final Button btStart = (Button) view.findViewById(R.id.button_get_started_help);
		btStart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isNewUser) {
					GATrackerManager.sendSignUpFunnel(NewTutorialActivity.this, "6_tutorial_start_pressed");
				}
				startAnimationFadeInFooter();
				startAnimationGoToPage1();
				loadMailTimer.start();
				// Clearing the listener stops repeat taps from restarting the countdown and the
				// page-1 sequence.
				btStart.setOnClickListener(null);
			}
		});
		TextView tv1 = (TextView)view.findViewById(R.id.tutorial_header_step0);
		TextView tv2 = (TextView)view.findViewById(R.id.tutorial_text_step0);
		TextUtil.setRobotoLight(tv1);
		TextUtil.setRobotoLight(tv2);
		TextUtil.setRobotoLight(btStart);
		return view;

	}

	/**
	 * Builds page 1 and stores the cells, the expandable card, the hotspots and the hot zones that
	 * startAnimationForPage1FadeIn and expand use later.
	 */
	private View getCardListView(ViewGroup parent) {
		View view = getLayoutInflater().inflate(R.layout.tutorial_page_two, parent, false);
		mTapTopTips = (ImageView)view.findViewById(R.id.tutorial_help_tap_top);
		mCell1 = (ImageView) view.findViewById(R.id.image_tutorial_phone_step1);
		mCell2 = (ImageView) view.findViewById(R.id.image_tutorial_phone_step1_card1);
		mCell3 = (ImageView) view.findViewById(R.id.image_tutorial_phone_step1_card2);
		mExpandCard = (ImageView) view.findViewById(R.id.tutorial_single_card1_expanded);
		mHotSpot1 = (ImageView) view.findViewById(R.id.hotspot_1);
		mHotSpot2 = (ImageView) view.findViewById(R.id.hotspot_2);
		mHotZone = view.findViewById(R.id.hotzone);
		mHotZoneToExpand = view.findViewById(R.id.hotzone_expand_card);
		TextView tv1 = (TextView) view.findViewById(R.id.tutorial_header);
		TextView tv2 = (TextView) view.findViewById(R.id.tutorial_text);
		TextUtil.setRobotoLight(tv1);
		TextUtil.setRobotoLight(tv2);
		return view;
	}

	/**
	 * Builds page 2 and stores the bubbles, backgrounds, photos, texts and hot zone used by
	 * startAnimationForPage2SlideIn.
	 */
	private View getBubbleList(ViewGroup parent) {
		boolean hasMenuKey = ViewConfiguration.get(this)
				.hasPermanentMenuKey();
		boolean hasBackKey = KeyCharacterMap
				.deviceHasKey(KeyEvent.KEYCODE_BACK);
		View view = null;
		// Uses the same long-screen decision as onCreate, so this page matches the activity layout
		// variant.
		if (isLongScreen) {
			view = getLayoutInflater().inflate(R.layout.tutorial_page_three_large, parent, false);
		} else {
			view = getLayoutInflater().inflate(R.layout.tutorial_page_three, parent, false);
		}
		mBubble1 = (ImageView) view.findViewById(R.id.tutorial_msg_bubble1);
		mBubble2 = (ImageView) view.findViewById(R.id.tutorial_msg_bubble2);
		mBubble3 = (ImageView) view.findViewById(R.id.tutorial_msg_bubble3);
		mConversationBackground = (ImageView) view
				.findViewById(R.id.tutorial_phone);
		mMediaBackground = (ImageView) view
				.findViewById(R.id.tutorial_phone_media);
		mPhoto1 = (ImageView) view.findViewById(R.id.tutorial_attachment_1);
		mPhoto2 = (ImageView) view.findViewById(R.id.tutorial_attachment_2);
		mPhoto3 = (ImageView) view.findViewById(R.id.tutorial_attachment_3);
		mPhoto4 = (ImageView) view.findViewById(R.id.tutorial_attachment_4);
		mPhoto5 = (ImageView) view.findViewById(R.id.tutorial_attachment_5);
		mPhoto6 = (ImageView) view.findViewById(R.id.tutorial_attachment_6);
		mHotSpot3 = (ImageView) view.findViewById(R.id.hotspot_3);
		mHotZoneToAttachment = view
				.findViewById(R.id.hotzone_go_to_attachment);

		tv1Last = (TextView) view.findViewById(R.id.tutorial_header3);
		tv2Last = (TextView) view.findViewById(R.id.tutorial_text3);
		tv3Last = (TextView) view.findViewById(R.id.tutorial_header4);
		tv4Last = (TextView) view.findViewById(R.id.tutorial_text4);
		TextUtil.setRobotoLight(tv1Last);
		TextUtil.setRobotoLight(tv2Last);
		TextUtil.setRobotoLight(tv3Last);
		TextUtil.setRobotoLight(tv4Last);
		
		return view;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Each page object is the inflated view itself, which is why isViewFromObject compares by
	 * identity.
	 */
	class TutorialPagerAdapter extends PagerAdapter {

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View view = null;
			// The pager asks only for positions 0 to getCount() - 1, so with PAGE_COUNT of 3 the
			// default branch is not reached.
			switch (position) {
				case 0:
					view = getStartView(container);
					break;
				case 1:
					view = getCardListView(container);
					break;
				case 2:
					view = getBubbleList(container);
					break;
				default:
					break;
			}
			container.addView(view);
			return view;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

	}

	/**
	 * Animates the bar linearly from its current value to the target over 1000 ms, the same as the
	 * tick interval, so the bar moves without pauses. Example: 60 percent becomes 6000 of 10000.
	 */
	private void updateProgress(int progress) {
		ObjectAnimator progressAnimator = ObjectAnimator.ofInt((ProgressBar) findViewById(R.id.tutorial_progress_bar), "progress", progress * 100);
		progressAnimator.setDuration(1000);
		progressAnimator.setInterpolator(new LinearInterpolator());
		progressAnimator.start();
	}

	@Override
	public void onPageScrollStateChanged(int indexStatus) {
	}

	@Override
	public void onPageScrolled(int id, float arg1, int arg2) {
	}

	/**
	 * Page 0 has no entry here; its exit is started by the start button. Page 1 is reached through
	 * startAnimationGoToPage1 and page 2 through the hot zone tap.
	 */
	@Override
	public void onPageSelected(int id) {
		switch (id) {
		case 1:
			startAnimationForPage1FadeIn();
			break;
		case 2:
			startAnimationForPage2SlideIn();
			break;
		default:
			break;
		}
	}

	/**
	 * fillAfter keeps the footer at the end alpha after the animation, since its visibility stays
	 * INVISIBLE.
	 */
	private void startAnimationFadeInFooter() {
		Animation animAlphaIn = AnimationUtils.loadAnimation(this,
				R.anim.alpha_in_tutorial);
		animAlphaIn.setFillAfter(true);
		mFooter.startAnimation(animAlphaIn);
	}
	
	/**
	 * The duration is set to 1000 ms in place of the resource's own value.
	 */
	private void startAnimationGoToPage1(){
		Animation animOut = AnimationUtils.loadAnimation(this,
				R.anim.alpha_out_tutorial);
		animOut.setDuration(1000);
		animOut.setFillAfter(true);
		animOut.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Switching pages here calls onPageSelected(1), which starts page 1's sequence.
				mViewPager.setCurrentItem(1);
			}
		});
		mStartView.startAnimation(animOut);
	}

	/**
	 * Timeline after page 1 is selected: cells 1, 2 and 3 slide in at 1000, 1500 and 2000 ms. When
	 * cell 3's slide ends, cells 1 and 3 fade out 2000 ms later, hotspot 1 starts pulsing 1000 ms
	 * after that fade begins, and the expand hot zone becomes tappable when the fade ends.
	 */
	private void startAnimationForPage1FadeIn() {
		final Animation animeSlideInFromBottom = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_tutorial_from_bottom);
		final Animation animAlphaOut = AnimationUtils.loadAnimation(this,
				R.anim.alpha_out_tutorial);
		final Animation animAlphaIn = AnimationUtils.loadAnimation(this,
				R.anim.alpha_in_tutorial);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mCell1.startAnimation(animeSlideInFromBottom);
				mCell1.setVisibility(View.VISIBLE);
			}
		}, 1000);
		
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mCell2.startAnimation(animeSlideInFromBottom);
				mCell2.setVisibility(View.VISIBLE);
			}
		}, 1500);

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The listener is attached only in this step, just before the last start, so the
				// earlier starts for cells 1 and 2 do not trigger the chain.
				animeSlideInFromBottom
						.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								animAlphaOut.setFillAfter(true);
								animAlphaIn.setFillAfter(true);
								animAlphaOut
										.setAnimationListener(new AnimationListener() {

											@Override
											public void onAnimationStart(
													Animation animation) {
											}

											@Override
											public void onAnimationRepeat(
													Animation animation) {
											}

											@Override
											public void onAnimationEnd(
													Animation animation) {
												// The expand target is armed only after the cells
												// have faded, so a tap cannot expand the card over
												// them.
												mHotZoneToExpand
														.setOnClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View v) {
																// Cleared on the first tap so the expansion runs
																// once.
																mHotZoneToExpand.setOnClickListener(null);
																mHotSpot1
																		.setVisibility(View.INVISIBLE);

																startAnimationForPage1Expand();
															}
														});

											}
										});

								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										mCell1.startAnimation(animAlphaOut);
										mCell3.startAnimation(animAlphaOut);

										// This delay is counted from the start of the fade-out,
										// not from its end.
										mHandler.postDelayed(new Runnable() {

											@Override
											public void run() {
												mHotSpot1
														.setVisibility(View.VISIBLE);
												startAnimation(mHotSpot1);
											}
										}, 1000);

									}
								}, 2000);
							}

						});

				mCell3.startAnimation(animeSlideInFromBottom);
				mCell3.setVisibility(View.VISIBLE);
			}
		}, 2000);
	}

	/**
	 * Starts the card expansion; the tap handler has already hidden hotspot 1.
	 */
	private void startAnimationForPage1Expand() {
		final Animation animAlphaOut2 = AnimationUtils.loadAnimation(this,
				R.anim.alpha_out_tutorial);
		final Animation animAlphaIn2 = AnimationUtils.loadAnimation(this,
				R.anim.alpha_in_tutorial);

		expand();
	}

	/**
	 * Measuring with UNSPECIFIED specs gives the card's natural height, which becomes the
	 * animation target.
	 */
	private void expand() {
		mExpandCard.setVisibility(View.VISIBLE);
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		mExpandCard.measure(widthSpec, heightSpec);

		// The first update sets the height to the start value 0, so the card grows from nothing to
		// its full height over 500 ms.
		slideAnimator(0, mExpandCard.getMeasuredHeight()).start();
	}

	/**
	 * Each frame writes the animated value into the card's layout height; calling setLayoutParams
	 * again triggers a relayout.
	 */
	private ValueAnimator slideAnimator(int start, int end) {

		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		animator.setDuration(500);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int value = (Integer) valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = mExpandCard
						.getLayoutParams();
				layoutParams.height = value;
				mExpandCard.setLayoutParams(layoutParams);
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// One second after the expansion ends, hotspot 2 pulses and the hot zone is armed
				// to move to the last page.
				mHotSpot1.setVisibility(View.INVISIBLE);
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mHotSpot1.setVisibility(View.INVISIBLE);
						mHotSpot2.setVisibility(View.VISIBLE);
						startAnimation(mHotSpot2);
						mHotZone.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								mViewPager.setCurrentItem(2);
								mExpandCard.setOnClickListener(null);
								mHotZone.setOnClickListener(null);
							}
						});
						// Moves the hot zone to the top of its parent's draw and touch order so it
						// gets taps over the expanded card.
						mHotZone.bringToFront();
					}
				}, 1000);
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		return animator;
	}

	/**
	 * Grows a view from mCell2's measured height to the view's own measured height over 500 ms,
	 * then ends with the same hotspot 2 step as slideAnimator.
	 */
	public void expand(final View view) {
		view.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		view.getLayoutParams().height = mCell2.getMeasuredHeight();

		final int baseHeight = mCell2.getMeasuredHeight();
		// Example: base 200 and measured 500 give a growth of 300, so at interpolatedTime 0.5 the
		// height is 200 + 150 = 350.
		final int targtetHeight = view.getMeasuredHeight() - baseHeight;
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation transformation) {
				// On the last frame the height switches to WRAP_CONTENT so the view keeps sizing
				// to its content afterwards.
				view.getLayoutParams().height = (interpolatedTime == 1) ? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (baseHeight + targtetHeight * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return false;
			}
		};
		animation.setDuration(500);
		animation.setFillAfter(true);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mHotSpot1.setVisibility(View.INVISIBLE);
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mHotSpot1.setVisibility(View.INVISIBLE);
						mHotSpot2.setVisibility(View.VISIBLE);
						startAnimation(mHotSpot2);
						mHotZone.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								mViewPager.setCurrentItem(2);
								mExpandCard.setOnClickListener(null);
								mHotZone.setOnClickListener(null);
							}
						});

						mHotZone.bringToFront();
					}
				}, 1000);
			}

		});
		view.startAnimation(animation);
	}

	/**
	 * Timeline after the last page is selected: bubbles slide in at 500, 1000 and 1500 ms and the
	 * conversation background fades in at 2800 ms. When that fade ends, the attachment hot zone is
	 * armed and hotspot 3 pulses 1500 ms later.
	 */
	private void startAnimationForPage2SlideIn() {
		final Animation animeSlideInFromLeft = AnimationUtils.loadAnimation(
				this, R.anim.slide_in_tutorial_from_left);
		final Animation animeSlideInFromRight = AnimationUtils.loadAnimation(
				this, R.anim.slide_in_tutorial_from_right);

		final Animation animAlphaIn1 = AnimationUtils.loadAnimation(this,
				R.anim.alpha_in_tutorial);
		final Animation animAlphaOut2 = AnimationUtils.loadAnimation(this,
				R.anim.alpha_in_tutorial);
		final Animation animAlphaIn2 = AnimationUtils.loadAnimation(this,
				R.anim.alpha_in_tutorial);

		// Bubbles 1 and 3 share the slide-from-left animation instance, and bubble 2 uses the
		// slide-from-right one.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mBubble1.startAnimation(animeSlideInFromLeft);
				mBubble1.setVisibility(View.VISIBLE);
			}
		}, 500);

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mBubble2.startAnimation(animeSlideInFromRight);
				mBubble2.setVisibility(View.VISIBLE);
			}
		}, 1000);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mBubble3.startAnimation(animeSlideInFromLeft);
				mBubble3.setVisibility(View.VISIBLE);
			}
		}, 1500);
		// fillAfter keeps the background at full alpha; the end listener below starts the
		// attachment step.
		animAlphaIn1.setFillAfter(true);
		animAlphaIn1.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Armed only after the background has faded in, so the tap cannot come before the
				// bubbles are shown.
				mHotZoneToAttachment
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Cleared on the first tap so the photo sequence runs once.
								mHotZoneToAttachment.setOnClickListener(null);
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										startAnimationForPhotosFadeIn();
									}
								}, 1000);

								// Bubbles and the first texts go at once; one second later the
								// photos and the second texts fade in together.
								startAnimationForBubblesFadeOut();
								tv1Last.setVisibility(View.INVISIBLE);
								tv2Last.setVisibility(View.INVISIBLE);
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										tv3Last.startAnimation(animAlphaIn2);
										tv4Last.startAnimation(animAlphaIn2);
										tv3Last.setVisibility(View.VISIBLE);
										tv4Last.setVisibility(View.VISIBLE);
									}
								}, 1000);

							}
						});

				// The pulse starts 1500 ms after the hot zone is armed, so for that time the zone
				// can be tapped before its marker shows.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mHotSpot3.setVisibility(View.VISIBLE);
						startAnimation(mHotSpot3);
					}
				}, 1500);
			}
		});
		// This 2800 ms delay leaves time for the last bubble's slide, which starts at 1500 ms.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mConversationBackground.startAnimation(animAlphaIn1);
				mConversationBackground.setVisibility(View.VISIBLE);
			}
		}, 2800);
	}

	/**
	 * Fades in the media background at once, then the six photos 200 ms apart, from 200 to 1200
	 * ms.
	 */
	private void startAnimationForPhotosFadeIn() {
		Animation animAlphaIn = AnimationUtils.loadAnimation(this,
				R.anim.alpha_in_tutorial);
		animAlphaIn.setFillAfter(true);
		mMediaBackground.startAnimation(animAlphaIn);
		animaFadeInWithDelay(mPhoto1, 200);
		animaFadeInWithDelay(mPhoto2, 400);
		animaFadeInWithDelay(mPhoto3, 600);
		animaFadeInWithDelay(mPhoto4, 800);
		animaFadeInWithDelay(mPhoto5, 1000);
		animaFadeInWithDelay(mPhoto6, 1200);
	}

	/**
	 * The bubbles and hotspot 3 are removed instantly; only the conversation background fades, and
	 * fillAfter keeps it transparent.
	 */
	private void startAnimationForBubblesFadeOut() {
		Animation animAlphaOut = AnimationUtils.loadAnimation(this,
				R.anim.alpha_out_tutorial);
		animAlphaOut.setFillAfter(true);
		mBubble1.setVisibility(View.GONE);
		mBubble2.setVisibility(View.GONE);
		mBubble3.setVisibility(View.GONE);
		mHotSpot3.setVisibility(View.GONE);
		mConversationBackground.startAnimation(animAlphaOut);
	}

	/**
	 * Each call loads its own Animation so staggered views do not share one timing. The view is
	 * made visible just before its fade starts.
	 */
	private void animaFadeInWithDelay(final View v, int delay) {
		final Animation animAlphaIn = AnimationUtils.loadAnimation(this,
				R.anim.alpha_in_tutorial);
		animAlphaIn.setFillAfter(true);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				v.setVisibility(View.VISIBLE);
				v.startAnimation(animAlphaIn);
			}
		}, delay);

	}

	/**
	 * Consuming MENU stops any options menu from opening during the tutorial.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Outside help mode back is ignored, so the user leaves only through the ready button.
	 */
	@Override
	public void onBackPressed() {
		if (mCancelable) {
			super.onBackPressed();
		}
	}

	/**
	 * Stops everything that could still touch the views: the countdown, every pending post and all
	 * pulse animators.
	 */
	@Override
	protected void onDestroy() {
		loadMailTimer.cancel();
		// A null token removes every callback and message on this handler, including the staged
		// animation steps.
		mHandler.removeCallbacksAndMessages(null);
		for (ValueAnimator animator : mPulseAnimators) {
			animator.cancel();
		}
		mPulseAnimators.clear();
		super.onDestroy();
	}

}

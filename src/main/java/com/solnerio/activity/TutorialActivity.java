/*
 * Runs a full-screen, swipeable tutorial that ends with a button into the inbox. bindViews fills
 * the pager with five items and one indicator dot each, and onPageSelected moves the selected dot.
 * When opened from help, back works and the button shows at once. Otherwise back is ignored and
 * the button stays hidden until the last page is reached or loadMailTimer runs out, whichever
 * comes first, and then it fades in. New users get funnel events on entry and on pressing the
 * button, which also clears their first-time flag.
 */
package com.solnerio.activity;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solnerio.adapter.TutorialAdapter;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.TutorialItem;
import com.solnerio.tutorial.TutorialItemFactory;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.util.ArrayList;
import java.util.List;
import com.solnerio.constant.AppConst;

public class TutorialActivity extends BaseActivity implements ViewPager.OnPageChangeListener{
    public static final String EXTRA_BOOL_IS_FROM_HELP = "com.solnerio.extra.bool.isFromHelp";

    private ViewPager mViewPager;
    private TutorialAdapter mAdapter;
    private List<TutorialItem> mItems;

    private LinearLayout indicatorContainer;
    private Button goToInboxButton;

    private boolean mCancelable;

    private boolean isNewUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flags are set before any content view is added, which
        // requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipeable_tutorial_activity);
        mCancelable = getIntent().getBooleanExtra(EXTRA_BOOL_IS_FROM_HELP, false);
        // Read once here, so clearing the first-time flag later does not change it for this
        // screen.
        isNewUser = AppConfigHelper.firstTimeSplash(this);
        if (isNewUser) {
            GATrackerManager.sendSignUpFunnel(this, "5_enter_tutorial");
        }

        bindViews();
    }

    private void bindViews(){
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mItems = new ArrayList<TutorialItem>();
        mItems.add(TutorialItemFactory.create(TutorialItemFactory.TutorialType.UNIFIED_INBOX));
        mItems.add(TutorialItemFactory.create(TutorialItemFactory.TutorialType.THREAD_GROUPING));
        mItems.add(TutorialItemFactory.create(TutorialItemFactory.TutorialType.MESSENGER_LIKE));
        mItems.add(TutorialItemFactory.create(TutorialItemFactory.TutorialType.VOICE_MAIL));
        mItems.add(TutorialItemFactory.create(TutorialItemFactory.TutorialType.ATTACHMENT_MANAGEMENT));

        mAdapter = new TutorialAdapter(this, mItems);

        mViewPager.setOnPageChangeListener(this);
        mViewPager.setAdapter(mAdapter);

        indicatorContainer = (LinearLayout)findViewById(R.id.view_pager_indicator_container);
        addViewPagerIndicators();

        goToInboxButton = (Button)findViewById(R.id.button_inbox_ready);
        TextUtil.setRobotoRegular(goToInboxButton);

        goToInboxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNewUser) {
                    GATrackerManager.sendSignUpFunnel(TutorialActivity.this, "7_go_to_inbox_pressed");
                    AppConfigHelper.setFirstTimeSplash(getApplicationContext(), false);
                }
                goToInbox();
                finish();
            }
        });

        // Invisible rather than gone, so the layout keeps the button's space before it fades in.
        goToInboxButton.setVisibility(mCancelable ? View.VISIBLE : View.INVISIBLE);
        // Only the non-help path starts the timer, and its onFinish checks mCancelable again.
        if (!mCancelable) loadMailTimer.start();
    }

    private void addViewPagerIndicators(){
        if (mItems == null){
            return;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margins = (int)this.getResources().getDimension(R.dimen.tutorial_pager_indicator_dot_margin);
        params.setMargins(margins, margins, margins, margins);

        for (int i = 0; i < mItems.size(); i++){
            ImageView dot = new ImageView(this);
            dot.setLayoutParams(params);
            // The first dot starts selected to match the pager's initial page 0.
            dot.setImageResource(i == 0 ?
                    R.drawable.tutorial_pager_indicator_selected_bg : R.drawable.tutorial_pager_indicator_bg);

            indicatorContainer.addView(dot);
        }
    }

    private void onPagerItemSelected(int position){
        for (int i = 0; i < indicatorContainer.getChildCount(); i++){
            ImageView indicator = (ImageView)indicatorContainer.getChildAt(i);
            indicator.setImageResource(i == position ?
                    R.drawable.tutorial_pager_indicator_selected_bg : R.drawable.tutorial_pager_indicator_bg);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        onPagerItemSelected(position);
        // Reaching the last index, 4 with five items, reveals the button early and stops the
        // timer.
        if (mItems.size() - 1 == position) {
            showGoToInboxButton();
        }
    }

    /**
     * Created with the activity; only onFinish matters, and the one-second ticks do nothing.
     */
    CountDownTimer loadMailTimer = new CountDownTimer(AppConst.TUTORIAL_LOAD_MAIL_TIME_LIMIT, 1000) {

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            if (!mCancelable) showGoToInboxButton();
        }
    };

    private void showGoToInboxButton() {
        // The visibility check makes this run only once: the timer finish and the last page can
        // both call it, and the second call finds the button already visible.
        if (goToInboxButton.getVisibility() != View.VISIBLE) {
            loadMailTimer.cancel();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Alpha is set to 0 before the button becomes visible, so it does not flash at
                    // full opacity before the fade.
                    goToInboxButton.setAlpha(0f);
                    goToInboxButton.setVisibility(View.VISIBLE);
                    fadeInButton();
                }
            }, 0);
        }
    }

    private void fadeInButton() {
        // Drives alpha from 0 to 1 over 500 ms, one update per animation frame.
        final ValueAnimator animation = ValueAnimator.ofFloat(0, 1);
        animation.setDuration(500);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                goToInboxButton.setAlpha(value);
            }
        });
        animation.start();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed, so no options menu opens during the tutorial.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back works only when opened from help; first-run users must leave through the button.
        if (mCancelable)
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops onFinish from touching the button after the activity is gone.
        loadMailTimer.cancel();
        super.onDestroy();
    }
}

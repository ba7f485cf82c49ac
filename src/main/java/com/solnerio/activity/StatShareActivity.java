/*
 * Shows the user's saved-effort stats and turns them into a store rating, a feedback email or a
 * share message. onCreate binds the views, sets fonts, then calculate loads the stats into three
 * fields and starts count-up animations that run on timers and post to the UI thread. The share
 * extra picks one of two modes: share buttons with the stat panel, or a rating bar alone. Share
 * buttons call shareStats, which builds text and a link from the three stat fields. The rating bar
 * sends five stars to the store page and any lower rating to a feedback email, then finishes the
 * activity.
 */
package com.solnerio.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solnerio.SolnerioApplication;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.mailapi.HttpRequest;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.TextUtil;
import com.solnerio.widget.HoloCircularProgressBar;
import com.wemail.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StatShareActivity extends BaseActivity {

    private static final String SCREEN_NAME = "StatShare";
    private static final String SHARE_FACEBOOK = "share_facebook";
    private static final String SHARE_TWITTER = "share_twitter";
    private static final String SHARE_GPLUS = "share_gplus";
    private static final String SHARE_EMAIL = "share_email";

    public static final String EXTRA_BOOL_SHOW_FINISH_TOAST = "com.solnerio.extra.string.show_finish_toast";

    private HoloCircularProgressBar mProgressBar;
    private TextView mTvProgress;
    private TextView mTvMinutes;
    private TextView mTvScrolls;
    private TextView mTvStatEveryWeek;
    private TextView mTvActionDesc;
    private LinearLayout mLayoutStatResults;
    private LinearLayout mLayoutShareBar;
    private RatingBar mRatingBar;
    private ImageButton mBtnFacebook;
    private ImageButton mBtnTwitter;
    private ImageButton mBtnGPlus;
    private ImageButton mBtnEmail;

    public static final String EXTRA_BOOL_FULL_MARK = "com.solnerio.extra.boolean.fullMark";
    /**
     * Read in initLayout: true shows the stat panel and share bar, while false or absent shows
     * only the rating bar.
     */
    public static final String EXTRA_BOOL_SHARE = "com.solnerio.extra.boolean.share";
    public static final String EXTRA_BOOL_FROM_SETTING = "com.solnerio.extra.boolean.isFromSetting";

    /**
     * Set by calculate and read by every share text and link builder; they stay 0 until calculate
     * runs.
     */
    private int percentSmaller, scrollsSaved, minutesSaved;

    private final String WEMAIL_STATS_URL = "http://share.statsapp.example/socialshare/shareme.php";
    /**
     * Package-name prefixes that shareStats matches against installed send handlers to pin the
     * intent to that app.
     */
    private final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";
    private final String TWITTER_APP_PACKAGE = "com.twitter.android";
    private final String GPLUS_APP_PACKAGE = "com.google.android.apps.plus";
    private final String FACEBOOK_SHARE_URL = "https://www.facebook.com/sharer/sharer.php";
    private final String TWITTER_SHARE_URL = "https://twitter.com/intent/tweet";
    private final String GPLUS_SHARE_URL = "https://plus.google.com/share";

    /**
     * Target codes that the four share buttons pass to shareStats; any other value falls to its
     * default case.
     */
    private final int APP_EMAIL = 0;
    private final int APP_FACEBOOK = 1;
    private final int APP_TWITTER = 2;
    private final int APP_GPLUS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_share);
        // initLayout must run first, because calculate writes into the views it binds.
        initLayout();
        setFonts();
        calculate();
    }

    private void initLayout() {
        mProgressBar = (HoloCircularProgressBar) findViewById(R.id.progress_bar);
        mTvProgress = (TextView) findViewById(R.id.stat_result_number);
        mTvMinutes = (TextView) findViewById(R.id.stat_minute_saved);
        mTvScrolls = (TextView) findViewById(R.id.stat_scrolls_saved);
        mTvStatEveryWeek = (TextView) findViewById(R.id.stat_every_week);
        mTvActionDesc = (TextView) findViewById(R.id.stat_share_action_desc);
        mProgressBar.setProgress(0);

        mLayoutStatResults = (LinearLayout) findViewById(R.id.stat_results);
        mLayoutShareBar = (LinearLayout) findViewById(R.id.share_bar);

        TextUtil.setRobotoLight(mTvProgress);
        TextUtil.setRobotoLight(mTvMinutes);
        TextUtil.setRobotoLight(mTvScrolls);

        mRatingBar = (RatingBar) findViewById(R.id.ratingbar);
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // The rating is cast to long for analytics, so 4.5 stars is reported as 4.
                GATrackerManager.sendStats(StatShareActivity.this, "rating", "rating", (long) v);
                Intent intent = new Intent();
                // Only a full five stars leads to the store page; any lower rating opens the
                // feedback email instead.
                if (v >= 5.0) {
                    intent.putExtra(EXTRA_BOOL_FULL_MARK, true);
                    // The activation time is written only when no share prompt is recorded and the
                    // stored time still reads -1, so an existing time is never overwritten.
                    if (!AppConfigHelper.getShareStatPrompted(getApplicationContext()) && AppConfigHelper.getInitialAccountActivatedTime(getApplicationContext()) == -1) {
                        AppConfigHelper.setInitialAccountActivatedTime(getApplicationContext(), System.currentTimeMillis());
                    }
                    rateWeMail();
                    setResult(RESULT_CANCELED);
                } else {
                    intent.putExtra(EXTRA_BOOL_FULL_MARK, false);
                    sendFeedback(true);
                    setResult(RESULT_CANCELED);
                }
                // Both branches close the screen right after the handoff, so one launch takes at
                // most one rating.
                StatShareActivity.this.finish();
            }
        });
        mBtnFacebook = (ImageButton) findViewById(R.id.btn_stat_share_to_facebook);
        mBtnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareStats(APP_FACEBOOK);
                GATrackerManager.sendButtonClickEvent(getApplicationContext(), SCREEN_NAME, SHARE_FACEBOOK);
            }
        });
        mBtnTwitter = (ImageButton) findViewById(R.id.btn_stat_share_to_twitter);
        mBtnTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareStats(APP_TWITTER);
                GATrackerManager.sendButtonClickEvent(getApplicationContext(), SCREEN_NAME, SHARE_TWITTER);
            }
        });
        mBtnGPlus = (ImageButton) findViewById(R.id.btn_stat_share_to_gplus);
        mBtnGPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareStats(APP_GPLUS);
                GATrackerManager.sendButtonClickEvent(getApplicationContext(), SCREEN_NAME, SHARE_GPLUS);
            }
        });
        mBtnEmail = (ImageButton) findViewById(R.id.btn_stat_share_to_email);
        mBtnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareStats(APP_EMAIL);
                GATrackerManager.sendButtonClickEvent(getApplicationContext(), SCREEN_NAME, SHARE_EMAIL);
            }
        });
        setVisibility(getIntent().getBooleanExtra(EXTRA_BOOL_SHARE, false));
    }

    /**
     * Switches between two exclusive layouts: share mode shows the weekly note, stat panel and
     * share bar and hides the rating bar, rating mode does the reverse, and each mode sets its own
     * prompt text.
     */
    private void setVisibility(boolean isShare) {
        if (isShare) {
            mTvStatEveryWeek.setVisibility(View.VISIBLE);
            mLayoutStatResults.setVisibility(View.VISIBLE);
            mRatingBar.setVisibility(View.GONE);
            mTvActionDesc.setText(R.string.share_stats);
            mLayoutShareBar.setVisibility(View.VISIBLE);
        }
        else {
            mTvStatEveryWeek.setVisibility(View.GONE);
            mLayoutStatResults.setVisibility(View.GONE);
            mRatingBar.setVisibility(View.VISIBLE);
            mTvActionDesc.setText(R.string.rate_wemail_stat);
            mLayoutShareBar.setVisibility(View.GONE);
        }
    }

    private Uri getShareStatsUri(){
        // For example, 37 percent, 12 minutes and 40 scrolls give
        // percentage_save=37&minutes_save=12&scroll_save=40, and this whole string is encoded into
        // the single id query parameter.
        String params = "percentage_save=" + percentSmaller + "&minutes_save=" + minutesSaved + "&scroll_save=" + scrollsSaved;
        Uri.Builder builder = Uri.parse(WEMAIL_STATS_URL).buildUpon();
        builder.appendQueryParameter("id", HttpRequest.ShareLinkEncoder.encode(params));
        return builder.build();
    }

    private String getShareStatsText(){
        return String.format(getString(R.string.share_text), percentSmaller);
    }

    private String getShareStatsSocialText(){
        return String.format(getString(R.string.share_social_text), percentSmaller);
    }

    private String getShareStatsSubject(){
        return getString(R.string.share_subject);
    }

    private String getShareHashTag(){
        return getString(R.string.share_hashtag);
    }

    private void downloadShareStatsImage(){
    }

    /**
     * Builds one send intent for the chosen target. The switch picks the app package, the message
     * text and a web share link, and the email case replaces the intent with an explicit one.
     * Action, plain-text type, subject and text are applied afterwards to whichever intent was
     * chosen.
     */
    private void shareStats(int app){
        Uri uri = getShareStatsUri();
        String text = null;
        String subject = getShareStatsSubject();;
        String tag = getShareHashTag();;
        Uri shareLinkUri;
        String appPackage = null;
        Intent shareIntent = new Intent();
        switch (app){
            case APP_FACEBOOK:
                appPackage = FACEBOOK_APP_PACKAGE;
                text = getShareStatsSocialText();
                shareLinkUri = Uri.parse(FACEBOOK_SHARE_URL)
                        .buildUpon()
                        .appendQueryParameter("u", uri.toString())
                        .build();
                break;
            case APP_TWITTER:
                appPackage = TWITTER_APP_PACKAGE;
                text = getShareStatsSocialText();
                shareLinkUri = Uri.parse(TWITTER_SHARE_URL)
                        .buildUpon()
                        .appendQueryParameter("url", uri.toString())
                        .appendQueryParameter("text", text)
                        .appendQueryParameter("hashtags", tag.substring(1))
                        .build();
                break;
            case APP_GPLUS:
                appPackage = GPLUS_APP_PACKAGE;
                text = getShareStatsText();
                shareLinkUri = Uri.parse(GPLUS_SHARE_URL)
                        .buildUpon()
                        .appendQueryParameter("url", uri.toString())
                        .build();
                break;
            case APP_EMAIL:
                text = getShareStatsText();
                tag = "";
                // Email stays inside the app: the intent targets DrawerFragmentActivity directly,
                // and CLEAR_TOP closes any activities above an existing instance of it.
                shareIntent = new Intent(this, DrawerFragmentActivity.class);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                shareLinkUri = null;
                break;
            default:
                text = getShareStatsText();
                shareLinkUri = null;
        }
        shareIntent.setType("text/plain");
        shareIntent.setAction(Intent.ACTION_SEND);
        // A social message becomes the text, a space, the stats link, a line break and the
        // hashtag; for email the tag is empty, so it ends with the link and a line break.
        text += " " + uri.toString() + "\n" + tag;
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        boolean appInstalled = false;
        // Email has no package, so it skips the lookup and keeps its explicit target.
        if (appPackage != null){
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(shareIntent, 0);
            for (ResolveInfo resolveInfo : list){
                // Handlers are matched by lowercased package-name prefix. The first match pins the
                // intent to that package; with no match the intent stays open to any app that
                // accepts plain-text sends.
                if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith(appPackage)){
                    shareIntent.setPackage(appPackage);
                    appInstalled = true;
                    break;
                }
            }
        }
        // The web share link fallback is switched off; the send intent is always started.
        if (!appInstalled && false){
            shareIntent = new Intent(Intent.ACTION_VIEW, shareLinkUri);
        }
        AppConfigHelper.setStatsShared(this, true);
        startActivity(shareIntent);
    }

    /**
     * Indexes 2, 3 and 4 of the stats array hold the percentage, scrolls and minutes. The
     * percentage is scaled to 0–1 for the ring, so 37 becomes 0.37.
     */
    private void calculate() {
        int [] result = new DataSource(this).getStats();
        percentSmaller = result[2];
        scrollsSaved = result[3];
        minutesSaved = result[4];
        DebugLogger.d("percent:" + percentSmaller + "|minutes:" + minutesSaved + "|scroll:" + scrollsSaved);

        setTextWithAnimation(mTvScrolls, scrollsSaved, getResources().getQuantityString(R.plurals.stat_scrolls, scrollsSaved));
        setTextWithAnimation(mTvMinutes, minutesSaved, getResources().getQuantityString(R.plurals.stat_minutes, minutesSaved));
        smoothIncrement(mProgressBar, mTvProgress, percentSmaller / 100f);

    }

    private void setFonts() {
        TextView mTvTitle = (TextView) findViewById(R.id.stat_title);
        TextUtil.setRobotoLight(mTvTitle);
        mTvTitle = (TextView) findViewById(R.id.stat_result_desc);
        TextUtil.setRobotoLight(mTvTitle);
        mTvTitle = (TextView) findViewById(R.id.stat_every_week);
        TextUtil.setRobotoLight(mTvTitle);
        mTvTitle = (TextView) findViewById(R.id.stat_share_action_desc);
        TextUtil.setRobotoLight(mTvTitle);
    }

    /**
     * Animates the ring and label from 0 to barPercentage on a Timer, starting after 500 ms and
     * ticking every 10 ms. Each tick adds 0.01 and posts the view update to the UI thread, because
     * Timer tasks run off it. For 0.37, the tick after progress reaches the target writes exactly
     * 0.37 and cancels the task, so the ring never overshoots. A target of 0 ends on the first
     * tick.
     */
    private void smoothIncrement(final HoloCircularProgressBar progressBar, final TextView textView, final float barPercentage) {
        new Timer().schedule(new TimerTask() {
            float progress = 0;
            @Override
            public void run() {
                progress += 0.01f;
                if (progress < barPercentage)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progress);
                            textView.setText((int) (progress * 100) + "%");
                        }

                    });
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(barPercentage);
                            textView.setText((int) (barPercentage * 100) + "%");
                        }

                    });
                    cancel();
                }
            }
        }, 500, 10);
    }

    /**
     * Counts a label up from 0 to the target in about 20 steps, starting after 500 ms and ticking
     * every 25 ms. For a target of 10 the step is 0.5, so display runs 0, 0.5 … 10. The next tick
     * finds display past the target, writes the exact value and cancels the timer. A negative
     * target also goes straight to the final branch.
     */
    private void setTextWithAnimation(final TextView textView, final int to, final String resource) {
        new Timer().schedule(new TimerTask() {
            float increment = to / 20.0f;
            float display = 0;

            @Override
            public void run() {
                // When to is 0 the increment is 0, so the final branch runs on the first tick.
                if (display <= to && increment > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Adding 0.5 before the int cast rounds to nearest, so 2.5 shows as 3.
                            textView.setText(Html.fromHtml("<b>" + (int) (display + 0.5f) + "</b> " + resource));
                        }
                    });
                    display += increment;
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(Html.fromHtml("<b>" + to + "</b> " + resource));
                        }
                    });
                    cancel();
                }
            }
        }, 500, 25);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getIntent() != null){
        }
    }

    /**
     * Opens this package's store listing through the market scheme. If no installed app handles
     * that scheme, startActivity throws ActivityNotFoundException and the same listing opens as a
     * web page instead.
     */
    public void rateWeMail() {
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        DebugLogger.e("navigating to " + uri.toString());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
        }
    }

    /**
     * Hands a prefilled feedback email to DrawerFragmentActivity as an explicit send intent with
     * message/rfc822 type, the feedback address as recipient and CLEAR_TOP set. The rating-bar
     * path gets the suggestion subject, and other callers get the feedback subject formatted with
     * the app name and version name.
     */
    public void sendFeedback(boolean isComingFromRatingBar) {
        Intent email = new Intent(this, DrawerFragmentActivity.class);
        email.setAction(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        email.putExtra(Intent.EXTRA_EMAIL  , new String[]{getString(R.string.feedback_email)});
        if (isComingFromRatingBar) {
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.suggest_sth));
        } else {
            email.putExtra(Intent.EXTRA_SUBJECT,
                    String.format(getString(R.string.feedback_subject), getString(R.string.app_name) + " " + SolnerioApplication.getInstance().getPackageVersionName()));
        }
        StatShareActivity.this.startActivity(email);
    }
}

/*
 * Reports app usage to Google Analytics as screen views, click and preference events, timing hits,
 * generic stat events and sign-up funnel steps. Each public method returns at once when
 * SolnerioApplication.DEVELOPER_MODE is set, so development builds send nothing. Otherwise it
 * fetches the APP_TRACKER tracker from the application object, builds one hit with HitBuilders and
 * sends it. The class keeps no mutable state; its only fields are string constants used as event
 * categories and funnel actions.
 */
package com.solnerio.analytics;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnerio.SolnerioApplication;
import com.solnerio.util.DebugLogger;

public class GATrackerManager {

    /**
     * Key passed to the application's getTracker; every method here asks for the same single
     * value.
     */
    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Fixed event categories: preference changes and button clicks are grouped under these two
     * names.
     */
    private static final String ACTION_PREFERENCE = "PreferenceChange";
    private static final String ACTION_CLICK = "Click";

    /**
     * The screen name is set on the shared tracker before the AppView hit is built, so the hit
     * carries it; the name also stays set on that tracker for later hits.
     */
    public static void sendScreen(String screenName) {
        if (SolnerioApplication.DEVELOPER_MODE)
            return;
        DebugLogger.d("GAScreen " + screenName);

        // Get tracker.
        Tracker tracker = SolnerioApplication.getInstance().getTracker(
                TrackerName.APP_TRACKER);
        // Set screen name.
        tracker.setScreenName(screenName);
        // Send a screen view.
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * The screen name goes into the event action and the label into the event label, with a value
     * of 1 per click so that event totals count clicks.
     */
    public static void sendButtonClickEvent(Context context, String name, String label) {
        if (SolnerioApplication.DEVELOPER_MODE)
            return;
        DebugLogger.d("GAButtonClick category:" + ACTION_CLICK + "|screen:" + name
                + "|label:" + label);
        // Get tracker.
        Tracker tracker = SolnerioApplication.getInstance().getTracker(
                TrackerName.APP_TRACKER);

        // event tracking.
        tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory(ACTION_CLICK)  // Event category (required)
                        .setAction(name)  // Event action (required)
                        .setLabel(label)   // Event label
                        .setValue(1L)  // Event value
                        .build());
    }

    /**
     * The preference key becomes the action and the screen becomes the label; the int value is
     * widened to long for setValue.
     */
    public static void sendPrefChangeEvent(Context context, String key, String screen, int value) {
        if (SolnerioApplication.DEVELOPER_MODE)
            return;
        DebugLogger.d("GAPreferenceChange:" + "|pref:" + key + "|label:" + screen
                + "|value:" + value);

        // Get tracker.
        Tracker tracker = SolnerioApplication.getInstance().getTracker(
                TrackerName.APP_TRACKER);

        tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory(ACTION_PREFERENCE)  // Event category (required)
                        .setAction(key)  // Event action (required)
                        .setLabel(screen)   // Event label
                        .setValue(value)  // Event value
                        .build());
    }

    public static void sendTiming(String category, Integer interval, String name, String label) {
        if (SolnerioApplication.DEVELOPER_MODE)
            return;
        // Returning here is required because a null Integer would throw NullPointerException when
        // unboxed for setValue.
        if (interval == null) {
            return;
        }
        DebugLogger.d("GATimeEvent category:" + category + "|interval:" + interval + "|name:" + name
                + "|label:" + label);
        // Get tracker.
        Tracker tracker = SolnerioApplication.getInstance().getTracker(
                TrackerName.APP_TRACKER);
        // Timing hits use setVariable for the name, so the name shows as the timing variable
        // rather than as an action.
        tracker.send(
                new HitBuilders.TimingBuilder()
                        .setCategory(category)  // Timing category (required)
                        .setValue(interval)  // Timing interval (required)
                        .setVariable(name)  // Timing name
                        .setLabel(label)  // Timing label
                        .build());
    }

    /**
     * The value is a boxed Long. Callers pass a number or leave it null, which is sent as 0; this
     * overload sends no label.
     */
    public static void sendStats(Context context, String category, String action, Long value) {
        if (SolnerioApplication.DEVELOPER_MODE)
            return;
        DebugLogger.d("GAT static : category=" + category + " action=" + action + " value="
                + value);

        // Get tracker.
        Tracker tracker = SolnerioApplication.getInstance().getTracker(
                TrackerName.APP_TRACKER);

        tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory(category)  // Event category (required)
                        .setAction(action)  // Event action (required)
                        .setValue(value != null ? value : 0)  // Event value
                        .build());
    }

    /**
     * Same event as the four-argument overload plus a label, but it writes no debug log line.
     */
    public static void sendStats(Context context, String category, String action, String label, Long value) {
        if (SolnerioApplication.DEVELOPER_MODE)
            return;

        // Get tracker.
        Tracker tracker = SolnerioApplication.getInstance().getTracker(
                TrackerName.APP_TRACKER);

        tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory(category)  // Event category (required)
                        .setAction(action)  // Event action (required)
                        .setLabel(label)   // Event label
                        .setValue(value != null ? value : 0)  // Event value
                        .build());
    }

    /**
     * Used for measuring sign up funnel.
     */
    public static void sendSignUpFunnel(Context context, String step) {
        if (SolnerioApplication.DEVELOPER_MODE) {
            return;
        }

        // Get tracker.
        Tracker tracker = SolnerioApplication.getInstance().getTracker(
                TrackerName.APP_TRACKER);

        // Funnel events use the fixed category SIGN_UP_FUNNEL with the step as action and send no
        // label or value.
        tracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory("SIGN_UP_FUNNEL")  // Event category (required)
                        .setAction(step)  // Event action (required)
                        .build());
    }

    /**
     * Funnel step actions for sendSignUpFunnel; the number prefix on each value gives its position
     * in the sign-up sequence.
     */
    public static final String SIGN_UP_STEP_SPLASH = "1_splash";
    public static final String SIGN_UP_STEP_ADD_ACCOUNT_PRESSED = "2_add_account_pressed";
    public static final String SIGN_UP_STEP_MAIL_PROVIDER_SELECTED = "3_mail_provider_selected";
    public static final String SIGN_UP_STEP_GOOGLE_ACCOUNT_SELECTED = "4_gmail_account_selected";
    public static final String SIGN_UP_STEP_ENTER_TUTORIAL = "5_enter_tutorial";
    public static final String SIGN_UP_TUTORIAL_START_PRESSED = "6_tutorial_start_pressed";
    public static final String SIGN_UP_TUTORIAL_GO_TO_INBOX_PRESSED = "7_go_to_inbox_pressed";


}

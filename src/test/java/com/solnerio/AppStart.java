package com.solnerio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnerio.service.MailService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric as Android would: SolnerioApplication first, then the manifest's launcher
 * activity, following each screen it opens, and tells what the screen shows; runs the MailService starts it asks for.
 */
public class AppStart {

    private static ServiceController<MailService> service;
    private static int startId;

    /**
     * Runs the intents the app started MailService with, as Android does (one service per application, created at
     * its first start, each intent a start command with a rising start id; other services' intents are dropped), and
     * the main looper, 100 ms a round, until the condition holds; fails after 60 s.
     */
    public static void runServicesUntil(Callable<Boolean> condition) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (MailService.class.getName().equals(intent.getComponent().getClassName())) {
                    if (service == null || service.get().getApplication() != app) {
                        service = Robolectric.buildService(MailService.class, intent).create();
                    }
                    service.withIntent(intent).startCommand(0, ++startId);
                }
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    /** Destroys the app's MailService, if it runs, as Android does at the end of the process. */
    public static void stopServices() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** Launches the launcher activity and follows the activities it starts; returns the one left on screen. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return follow(intent);
    }

    /** Starts the activity the intent names and follows the ones it opens in turn (at most a few hops). */
    public static Activity follow(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        Activity current = null;
        for (int hop = 0; intent != null && hop < 5; hop++) {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            intent = shadowOf(app).getNextStartedActivity();
        }
        return current;
    }

    /** The visible texts of the activity's window, one per line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}

package com.solnerio;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells listeners when the app comes to the foreground (the first activity starts) and goes to
 * the background (no activity is started any more). The background call waits a moment, so an
 * activity switch or a rotation, which stops one activity and starts another, changes nothing.
 */
public class SolnerioActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    private static final long BACKGROUND_DELAY = 500;

    public interface Listener {
        void onForeground();

        void onBackground();
    }

    private static SolnerioActivityLifecycleCallback instance;
    private static Application registeredApplication;

    private final List<Listener> listeners = new ArrayList<Listener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int startedCount = 0;
    private boolean foreground = false;

    private final Runnable backgroundCheck = new Runnable() {
        @Override
        public void run() {
            if (foreground && startedCount == 0) {
                foreground = false;
                for (Listener listener : new ArrayList<Listener>(listeners)) {
                    listener.onBackground();
                }
            }
        }
    };

    /**
     * The single instance of the application; the first call registers it with the application.
     */
    public static SolnerioActivityLifecycleCallback get(Application application) {
        if (instance == null || registeredApplication != application) {
            instance = new SolnerioActivityLifecycleCallback();
            registeredApplication = application;
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        handler.removeCallbacks(backgroundCheck);
        if (!foreground) {
            foreground = true;
            for (Listener listener : new ArrayList<Listener>(listeners)) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount == 0) {
            handler.postDelayed(backgroundCheck, BACKGROUND_DELAY);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

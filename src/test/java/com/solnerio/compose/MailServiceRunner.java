package com.solnerio.compose;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.solnerio.database.DatabaseHelper;
import com.solnerio.service.MailService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs the MailService starts the app asks for, as Android would, until a condition holds (at most 60 s). */
class MailServiceRunner {

    private ServiceController<MailService> service;

    /**
     * The app keeps its database helper in a static field; each test starts from an empty database,
     * and with its own AsyncTask thread, so that a task left over from an earlier test holds up none.
     */
    static void freshDatabase() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    void runUntil(BooleanSupplier done) {
        Application app = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline && !done.getAsBoolean()) {
            // The main clock moves on with the wall clock, so delayed posts run as they would.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && intent.getComponent().getClassName().equals(MailService.class.getName())) {
                if (service == null) {
                    service = Robolectric.buildService(MailService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, 1);
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}

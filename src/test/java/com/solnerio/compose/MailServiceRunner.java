package com.solnerio.compose;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.solnerio.service.MailService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Runs the MailService starts the app asks for, as Android would, until a condition holds (at most 20 s). */
class MailServiceRunner {

    private ServiceController<MailService> service;

    void runUntil(BooleanSupplier done) {
        Application app = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline && !done.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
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

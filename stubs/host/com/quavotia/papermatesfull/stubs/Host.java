/*
 * Stand-in for the parts of the Android system that Robolectric leaves to its host: it runs the
 * services that the app started, and lets the main looper run until what is awaited happens.
 */
package com.quavotia.papermatesfull.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class Host {
    private static final long TIMEOUT_MS = 20000;

    /**
     * Runs each service of the app's that was started, until it stops itself
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            final ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
            controller.startCommand(0, 1);
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shadowOf(controller.get()).isStoppedBySelf();
                }
            });
            controller.destroy();
        }
    }

    /**
     * Lets the main looper run until the condition holds
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + TIMEOUT_MS * 1000000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(10);
        }
    }
}

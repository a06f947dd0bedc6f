/*
 * Stand-in for the parts of the Android system that Robolectric leaves to its host: it binds the
 * billing store, runs the activities and services that the app started, and lets the main looper
 * run until what is awaited happens.
 */
package com.quavotia.papermatesfull.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class Host {
    private static final long TIMEOUT_MS = 20000;

    /**
     * The store is what the app gets when it binds Google Play's billing service
     */
    public static void bindStore(BillingStore store) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", BillingStore.class.getName()), store);
    }

    /**
     * Runs the activity that the game started for a purchase, and the store's buy flow in it
     *
     * @return the purchase activity, finished
     */
    @SuppressWarnings("unchecked")
    public static Activity runBuyFlow(Activity game, BillingStore store) throws Exception {
        Intent intent = shadowOf(game).getNextStartedActivity();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> flow = Robolectric.buildActivity(cls, intent).setup();
        int requestCode = shadowOf(flow.get()).getLastIntentSenderRequest().requestCode;
        Instrumentation.ActivityResult result = store.finishBuyFlow();
        shadowOf(flow.get()).callOnActivityResult(requestCode, result.getResultCode(), result.getResultData());
        return flow.destroy().get();
    }

    /**
     * Delivers the broadcasts sent, then runs each service of the app's that was started, until it
     * stops itself
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                continue; // another app's service
            }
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

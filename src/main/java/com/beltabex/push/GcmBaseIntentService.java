/*
 * Base IntentService for Google's push intents. runIntentInService takes a shared partial wake
 * lock and starts the named subclass with the intent. onHandleIntent then dispatches registration
 * answers or messages and releases the lock in a finally block. Registration answers update the
 * stored ID through GcmRegistrar and notify GcmRegistrar's listener and the subclass hooks.
 */
package com.beltabex.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.beltabex.common.Log;

/**
 * Handles the intents of Google's push service: registration answers and messages
 */
public abstract class GcmBaseIntentService extends IntentService {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String EXTRA_ERROR = "error";

    private static final Object LOCK = new Object();
    /**
     * One lock shared by all intents, created lazily under LOCK. Each acquire in
     * runIntentInService is matched by one release in onHandleIntent.
     */
    private static PowerManager.WakeLock mWakeLock;

    protected GcmBaseIntentService() {
        super("GcmIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /**
     * Holds a wake lock and starts the service with the intent; the lock is released when the
     * intent is handled
     */
    public static void runIntentInService(Context context, Intent intent, String className) {
        synchronized (LOCK) {
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "beltabex:gcm");
            }
        }
        // LOCK only guards creation of the lock; acquiring happens outside it.
        mWakeLock.acquire();
        // Makes the intent explicit for the subclass named by className.
        intent.setClassName(context, className);
        context.startService(intent);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            Context context = getApplicationContext();
            String action = intent.getAction();
            // Intents with other actions are ignored, but the finally block still releases the
            // lock.
            if (ACTION_REGISTRATION.equals(action)) {
                handleRegistration(context, intent);
            } else if (ACTION_RECEIVE.equals(action)) {
                onMessage(context, intent);
            }
        } finally {
            synchronized (LOCK) {
                // Releasing a wake lock that is not held throws, hence the isHeld check.
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
        RegistrationListener listener = GcmRegistrar.getRegistrationListener();

        // Checked in order error, unregistered, then ID. An intent carrying both error and
        // registration_id is treated as an error.
        if (error != null) {
            Log.e("Registration error: " + error);
            if (listener != null) {
                listener.onRegistrationFailed(error);
            }
            onError(context, error);
        } else if (unregistered != null) {
            // Unregistering stores an empty string as the ID.
            GcmRegistrar.setRegistrationId(context, "");
            onUnregistered(context, unregistered);
        } else if (regId != null) {
            // The old ID is read before it is overwritten, so the listener sees both.
            String oldRegId = GcmRegistrar.getRegistrationId(context);
            if (listener != null) {
                // If the listener throws, the failure is reported and the new ID is neither stored
                // nor passed to onRegistered.
                try {
                    listener.onRegistrationSucceeded(regId, oldRegId);
                } catch (Exception e) {
                    Log.e("Registration was not taken", e);
                    listener.onRegistrationFailed(e.getMessage());
                    return;
                }
            }
            GcmRegistrar.setRegistrationId(context, regId);
            onRegistered(context, regId);
        }
    }
}

/*
 * Checks that Google's push service package is installed, asks it for a token by starting it with
 * a REGISTER intent, and keeps the token and a listener for the rest of the package to use. The
 * token is stored in private SharedPreferences under one key, so it survives restarts. The
 * listener and the PendingIntent sent with each request are static. onDestroy cancels that
 * PendingIntent and drops the listener, so the next register builds a new one.
 */
package com.beltabex.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.beltabex.common.Log;

/**
 * Registers the app with Google's push service and keeps the token that it gives
 */
public class GcmRegistrar {
    static final String GSF_PACKAGE = "com.google.android.gsf";
    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";

    private static final String PrefsName = "com.beltabex.push.gcm";
    private static final String KeyRegId = "regId";

    private static RegistrationListener mListener;
    private static PendingIntent mAppPendingIntent;

    /**
     * @throws UnsupportedOperationException
     *             if the device lacks Google's push service
     */
    public static void checkDevice(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; the result
            // itself is not needed.
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /**
     * @return the stored token, "" when there is none
     */
    public static String getRegistrationId(Context context) {
        return getPrefs(context).getString(KeyRegId, "");
    }

    static void setRegistrationId(Context context, String regId) {
        // commit writes synchronously, so a getRegistrationId right after returns the new token.
        getPrefs(context).edit().putString(KeyRegId, regId).commit();
    }

    public static void setRegistrationListener(RegistrationListener listener) {
        mListener = listener;
    }

    static RegistrationListener getRegistrationListener() {
        return mListener;
    }

    /**
     * Asks the push service for a token; the answer comes to GcmIntentService
     */
    public static void register(Context context, String senderId) {
        Log.d("Registering app with sender " + senderId);
        // One PendingIntent is made and reused across calls until onDestroy cancels it.
        if (mAppPendingIntent == null) {
            mAppPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
        }
        Intent intent = new Intent(ACTION_REGISTER);
        intent.setPackage(GSF_PACKAGE);
        // The PendingIntent's creator package is how the push service learns which app is
        // registering.
        intent.putExtra("app", mAppPendingIntent);
        intent.putExtra("sender", senderId);
        context.startService(intent);
    }

    public static void onDestroy(Context context) {
        if (mAppPendingIntent != null) {
            mAppPendingIntent.cancel();
            mAppPendingIntent = null;
        }
        // After this, results arriving through getRegistrationListener find null until a new
        // listener is set.
        mListener = null;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
    }
}

/*
 * Static holder for the activity given to SdkMain.init and its application context. Both are null
 * until setActivity runs, and each call replaces both.
 */
package com.beltabex.common;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps the game's current activity and the application context
 */
public class CurrentContextStorage {
    private static Activity mActivity;
    private static Context mAppContext;

    public static void setActivity(Activity activity) {
        mActivity = activity;
        // The application context is kept apart from the activity. InAppBillingHelper binds the
        // billing service on it.
        mAppContext = activity.getApplicationContext();
    }

    public static Activity getActivity() {
        return mActivity;
    }

    public static Context getAppContext() {
        return mAppContext;
    }
}

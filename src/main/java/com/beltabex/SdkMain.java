/*
 * Static entry point that holds the three SDK managers. init stores the activity and backend URL
 * in CurrentContextStorage and ClientConfig, then builds the in-app, content and push managers.
 * The getters return null until init has run, and dispose requires a prior init since it calls
 * each manager directly.
 */
package com.beltabex;

import android.app.Activity;

import com.beltabex.common.ClientConfig;
import com.beltabex.common.CurrentContextStorage;
import com.beltabex.common.Log;
import com.beltabex.inapp.InAppManager;
import com.beltabex.inapp.InAppManagerImpl;
import com.beltabex.push.PushAgent;
import com.beltabex.push.PushAgentImpl;
import com.beltabex.rcontent.ContentManager;
import com.beltabex.rcontent.ContentManagerImpl;

/**
 * Entry point of the SDK: the game calls init from its activity, then reaches the managers here
 */
public class SdkMain {
    private static InAppManagerImpl mInAppManager;
    private static ContentManagerImpl mContentManager;
    private static PushAgentImpl mPushAgent;

    /**
     * @param activity
     *            the game's activity
     * @param mainUrl
     *            URL of the game's backend
     */
    public static void init(Activity activity, String mainUrl) {
        Log.d("SDK init with backend " + mainUrl);
        // Context and URL are stored first so they are already in place once the managers exist.
        CurrentContextStorage.setActivity(activity);
        ClientConfig.setMainUrl(mainUrl);

        mInAppManager = new InAppManagerImpl();
        mContentManager = new ContentManagerImpl();
        mPushAgent = new PushAgentImpl();
    }

    public static InAppManager getInAppManager() {
        return mInAppManager;
    }

    public static ContentManager getContentManager() {
        return mContentManager;
    }

    public static PushAgent getPushAgent() {
        return mPushAgent;
    }

    /**
     * Disposes in the same order the managers were built.
     */
    public static void dispose() {
        mInAppManager.dispose();
        mContentManager.dispose();
        mPushAgent.dispose();
    }
}

/*
 * Implements the push API on top of RegistrationManager, TokenSender and shared preferences. init
 * captures the payload that GcmIntentService put on the launch intent, checks the device via
 * GcmRegistrar and creates the registration manager once; dispose clears both so init can run
 * again. subscribe and unsubscribe need a non-empty token, post the channel to the backend
 * asynchronously and update the locally saved channel set right away, without waiting for the
 * reply. RegistrationManager reads that saved set when the token changes.
 */
package com.beltabex.push;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.beltabex.common.AsyncTaskListener;
import com.beltabex.common.ClientConfig;
import com.beltabex.common.CurrentContextStorage;
import com.beltabex.common.Log;

import java.util.HashSet;
import java.util.Set;

public class PushAgentImpl implements PushAgent {
    @Override
    public void init(String senderId, AsyncTaskListener listener) {
        Log.fd("init(%s, %s) called", senderId, listener != null ? listener.toString() : "null");

        // The extras come from the current activity's intent; the payload is captured only when
        // the key is present, so a normal launch leaves mPushMessage as it was.
        Bundle data = CurrentContextStorage.getActivity().getIntent().getExtras();
        if (data != null && ! data.isEmpty() &&
                data.containsKey(PushAgentImpl.PUSH_NOTIFICATION_KEY)) {
            mPushMessage = data.getString(PushAgentImpl.PUSH_NOTIFICATION_KEY);
            Log.d("Push notification message found: " + mPushMessage);
        }

        // On an unsupported device the listener gets the failure and registration is skipped, but
        // any payload captured above stays.
        try {
            GcmRegistrar.checkDevice(CurrentContextStorage.getAppContext());
        }
        catch (UnsupportedOperationException ex) {
            if (listener != null) {
                listener.onTaskFailed(ex.getMessage());
            }
            return;
        }

        // Registration starts once per instance until dispose; a later init call does not notify
        // its listener.
        if (mRegManager == null) {
            mRegManager = new RegistrationManager();
            mRegManager.init(senderId, listener);
        }
    }

    @Override
    public void init(String senderId) {
        init(senderId, null);
    }

    public void dispose() {
        if (mRegManager != null) {
            mRegManager.dispose();
            mRegManager = null;
        }
        mPushMessage = null;
    }


    /**
     * Returns true if SDK were started by Push message.
     */
    @Override
    public boolean wasStartedByPush() {
        return mPushMessage != null;
    }

    @Override
    public String getPushNotificationMessage() {
        return mPushMessage;
    }

    @Override
    public String getPushToken() {
        return mRegManager != null ? mRegManager.getToken() : null;
    }

    @Override
    public void subscribe(final String channel, SubscribeUnsubscribeListener listener) {
        String token = getPushToken();
        // A null or empty token, for example while registration is still pending, fails at once
        // with "Token not found" and sends nothing.
        if (token != null && ! token.equals("")) {
            TokenSender.sendJsonToBackendAsync(ClientConfig.getChannelSubscribeUrl(), token, channel, listener);
            // The channel is saved before the async request finishes and stays saved even if the
            // request fails.
            addChannel(channel);
        }
        else if (listener != null) {
            listener.onOperationFailed(channel, "Token not found");
        }
    }

    @Override
    public void subscribe(final String channel) {
        subscribe(channel, null);
    }

    @Override
    public void unsubscribe(final String channel, SubscribeUnsubscribeListener listener) {
        String token = getPushToken();
        if (token != null && ! token.equals("")) {
            TokenSender.sendJsonToBackendAsync(ClientConfig.getChannelUnsubscribeUrl(), token, channel, listener);
            removeChannel(channel);
        }
        else if (listener != null) {
            listener.onOperationFailed(channel, "Token not found");
        }
    }

    @Override
    public void unsubscribe(final String channel) {
        unsubscribe(channel, null);
    }


    /**
     * Returns the saved channel set, or null if no set was ever written.
     */
    public Set<String> getChannels() {
        SharedPreferences settings = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        return settings.getStringSet(KeyName, null);
    }

    /**
     * Copies the stored set before editing because the instance returned by getStringSet must not
     * be modified; commit writes the new set synchronously.
     */
    private void addChannel(String channel) {
        SharedPreferences settings = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        Set<String> channels = settings.getStringSet(KeyName, null);
        HashSet<String> newChannels;
        if (channels!=null) {
            newChannels = new HashSet<String>(channels);
        }
        else {
            newChannels = new HashSet<String>();
        }
        newChannels.add(channel);

        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(KeyName, newChannels);
        editor.commit();
    }

    /**
     * Removing a channel that is absent still writes the set, creating an empty one if none
     * existed, so getChannels then returns an empty set rather than null.
     */
    private void removeChannel(String channel) {
        SharedPreferences settings = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        Set<String> channels = settings.getStringSet(KeyName, null);
        HashSet<String> newChannels;
        if (channels!=null) {
            newChannels = new HashSet<String>(channels);
        }
        else {
            newChannels = new HashSet<String>();
        }
        newChannels.remove(channel);
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(KeyName, newChannels);
        editor.commit();
    }


    /**
     * Intent extra key that carries the JSON payload from a notification tap to init.
     */
    public static final String PUSH_NOTIFICATION_KEY = "push-notification";

    /**
     * Shared-preferences key under which the subscribed channel set is stored.
     */
    private static final String KeyName = "4e7a9476-948c-440f-bc41-7b646138a931";

    /**
     * Set in init from the launch intent and cleared by dispose; wasStartedByPush tests it for
     * null.
     */
    private String mPushMessage;
    private RegistrationManager mRegManager;
}

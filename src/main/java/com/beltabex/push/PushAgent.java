/*
 * Push API for apps: start registration with a sender id, read the payload and token, and
 * subscribe or unsubscribe named channels, with overloads that omit the listener.
 */
package com.beltabex.push;

import com.beltabex.common.AsyncTaskListener;

public interface PushAgent {
    void init(String senderId, AsyncTaskListener listener);
    void init(String senderId);

    /**
     * Returns true if SDK were started by Push message.
     */
    boolean wasStartedByPush();
    String getPushNotificationMessage();
    String getPushToken();
    void subscribe(String channel, SubscribeUnsubscribeListener listener);
    void subscribe(String channel);
    void unsubscribe(String channel, SubscribeUnsubscribeListener listener);
    void unsubscribe(String channel);
}

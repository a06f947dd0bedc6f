/*
 * Callbacks for subscribe and unsubscribe results, each naming the channel; a failure also carries
 * a message.
 */
package com.beltabex.push;

/**
 * Operations subscribe, unsubscribe listener;
 **/
public interface SubscribeUnsubscribeListener {

    void onOperationSucceeded(String channel);

    void onOperationFailed(String channel, String errorMessage);

}

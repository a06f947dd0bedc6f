package com.beltabex.common;

/**
 * Listener to notify about the result of an asynchronous operation
 */
public interface AsyncTaskListener {
    void onTaskSucceeded();
    void onTaskFailed(String message);
}

/*
 * Receives the refreshed item list, or an error message when listing fails.
 */
package com.beltabex.rcontent;

public interface ListDownloadFinishedListener {
    void onDownloadSucceeded(Content[] resourceList);
    void onDownloadFailed(String errorMessage);
}

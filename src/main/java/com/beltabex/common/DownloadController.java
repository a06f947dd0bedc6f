package com.beltabex.common;

/**
 * Follows a download and can interrupt it
 */
public interface DownloadController {
    void onBytesDownloaded(long downloadedBytesCount);
    boolean isInterrupted();
}

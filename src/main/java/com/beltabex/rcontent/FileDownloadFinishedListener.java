/*
 * Receives progress percentages, the downloaded file on success, or an error message, each tagged
 * with the item title.
 */
package com.beltabex.rcontent;

import java.io.File;

public interface FileDownloadFinishedListener {
    void onDownloadProgress(String title, float percent);
    void onDownloadSucceeded(String title, File file);
    void onDownloadFailed(String title, String errorMessage);
}

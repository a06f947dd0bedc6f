/*
 * Describes one downloadable remote item: its metadata, cache state, download call and local file
 * path.
 */
package com.beltabex.rcontent;

import java.util.Date;

public interface Content {
    String getTitle();
    ContentType getType();
    long getSize();
    boolean latestInCache();
    Date getUpdated();
    void download(FileDownloadFinishedListener listener);
    String getCachedFilePath();
}

/*
 * Public entry point to refresh the remote item list, read it, download files by title and clear
 * the local cache.
 */
package com.beltabex.rcontent;

public interface ContentManager {

    void refreshContentList();
    void refreshContentList(ListDownloadFinishedListener listener);

    Content[] getContentList();

    void downloadFileByTitle(String title);
    void downloadFileByTitle(String title, FileDownloadFinishedListener listener);

    void clearCache();

}

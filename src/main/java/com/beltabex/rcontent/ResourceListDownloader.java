/*
 * Fetches the content list, or one content entry by title, over HTTP on a new background thread
 * for each call and parses the JSON into ContentImpl objects. The outcome is posted through a
 * Handler back to the calling thread, and the listener runs there. Only the list query is limited
 * to one at a time, and the last good list is kept for getContentList. dispose() only stops
 * listeners being called for results that arrive later. Threads already running still finish.
 */
package com.beltabex.rcontent;

import android.os.Handler;

import com.beltabex.common.ClientConfig;
import com.beltabex.common.HttpHelper;
import com.beltabex.common.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Asks the backend for the list of content and for single content infos. Results are reported
 * on the thread that asked.
 */
public class ResourceListDownloader {
    /**
     * Replaced only by a successful list query, so a failed query leaves the previous list in
     * place.
     */
    private List<ContentImpl> mContentList = new ArrayList<ContentImpl>();
    private boolean mQueryInProgress = false;
    private boolean mDisposed = false;

    public void dispose() {
        mDisposed = true;
    }

    public List<ContentImpl> getContentList() {
        return mContentList;
    }

    public void queryContentList(final ListDownloadFinishedListener listener) {
        // A second list query while one is pending fails at once, calling the listener
        // synchronously before any thread starts.
        if (mQueryInProgress) {
            DownloadingAlreadyStarted e = new DownloadingAlreadyStarted("Content list downloading already started");
            Log.w(e.getMessage());
            listener.onDownloadFailed(e.getMessage());
            return;
        }
        mQueryInProgress = true;

        // The Handler binds to the calling thread's Looper, so callers must be on a thread that
        // has one, such as the main thread. Otherwise the constructor throws.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                List<ContentImpl> contentList = null;
                try {
                    // Network and parse failures both land in the catch below, so the listener
                    // sees a single failure path.
                    contentList = ContentImpl.parseContentInfoList(HttpHelper.getEntity(ClientConfig.getContentListUrl()));
                } catch (Exception e) {
                    Log.e("Can't download content list", e);
                    // Some exceptions have a null message; toString falls back to the class name,
                    // so onDownloadFailed never gets null from here.
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }

                final List<ContentImpl> result = contentList;
                final String errorMessage = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the disposed check, so the flag is reset even when the
                        // result is dropped.
                        mQueryInProgress = false;
                        if (mDisposed) {
                            return;
                        }
                        if (result == null) {
                            listener.onDownloadFailed(errorMessage);
                        } else {
                            // The listener receives an array copy, while getContentList returns
                            // this same list object.
                            mContentList = result;
                            listener.onDownloadSucceeded(result.toArray(new Content[0]));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * This query has no in-progress guard, so several may run at once and finish in any order.
     */
    public void queryContentInfo(final String title, final ContentInfoQueryListener listener) {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentImpl info = null;
                String error = null;
                try {
                    // The title is URL-encoded as UTF-8, so "a b&c" is sent as "?title=a+b%26c".
                    String url = ClientConfig.getContentInfoUrl() + "?title=" + URLEncoder.encode(title, "UTF-8");
                    info = ContentImpl.fromJson(new JSONObject(HttpHelper.getEntity(url)));
                } catch (Exception e) {
                    Log.e("Can't get content info for " + title, e);
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }

                final ContentImpl result = info;
                final String errorMessage = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // There is no in-progress flag to reset here, so a disposed downloader
                        // just drops the result.
                        if (mDisposed) {
                            return;
                        }
                        if (result == null) {
                            listener.queryFailed(errorMessage);
                        } else {
                            listener.querySucceeded(result);
                        }
                    }
                });
            }
        }).start();
    }
}

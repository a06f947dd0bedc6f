/*
 * package com.beltabex.rcontent; ContentManagerImpl keeps the known items in a map from title to
 * ContentImpl and saves that map as a JSON array in shared preferences. The saved list is loaded
 * at construction, but only when external storage is mounted. A refresh replaces the map with the
 * server's list, carrying over each old item's server time stamp so already downloaded files stay
 * current. It then deletes cache files whose names are no longer titles and saves the list again.
 * A download by title uses the map entry, or first asks the server for that one item and adds it.
 */
package com.beltabex.rcontent;

import android.content.SharedPreferences;
import android.os.Environment;

import com.beltabex.common.ClientConfig;
import com.beltabex.common.CurrentContextStorage;
import com.beltabex.common.Log;
import com.beltabex.common.SdkUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ContentManagerImpl implements ContentManager {
    private final ResourceListDownloader mListDownloader = new ResourceListDownloader();
    /**
     * Keyed by title, which is also the cache file name; removeOldFilesFromCache relies on that
     * match.
     */
    private final HashMap<String, ContentImpl> mContentMap = new HashMap<String, ContentImpl>();

    private final static String KeyName = "e2afeb4b-7808-4e30-ab04-2f6f73f54cd0";

    public ContentManagerImpl() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.i("External storage state: " + Environment.getExternalStorageState() + ". Can't store remote content here");
        } else {
            loadContentList();
        }
    }

    public void dispose() {
        // Saved before the items are disposed, so time stamps recorded so far persist.
        saveContentList();
        mListDownloader.dispose();
        for (ContentImpl content : mContentMap.values()) {
            content.dispose();
        }
    }

    public void clearCache() {
        // Disposing first stops running downloads and suppresses their callbacks before their
        // entries disappear.
        for (ContentImpl content : mContentMap.values()) {
            content.dispose();
        }
        mContentMap.clear();
        // With the map already empty, no file name matches a title, so every file in the cache
        // directory is deleted.
        removeOldFilesFromCache(mContentMap.values());
        deleteContentList();
        //noinspection ResultOfMethodCallIgnored
        ContentImpl.getCacheDir().delete();
    }

    public void refreshContentList() {
        refreshContentList(null);
    }

    public void refreshContentList(final ListDownloadFinishedListener listener) {
        // Without a network the listener gets a synchronous failure and the current map stays
        // unchanged.
        if (!SdkUtils.isNetworkAvailable(CurrentContextStorage.getAppContext())) {
            Log.i("Network is not available. Can't download list of resources");
            if (listener != null) {
                listener.onDownloadFailed("Network is not available");
            }
        } else {
            mListDownloader.queryContentList(new ListDownloadFinishedListener() {
                @Override
                public void onDownloadSucceeded(Content[] contentInfoList) {
                    // The map is rebuilt from the downloader's own parsed list rather than from
                    // the callback array. Cleanup and saving then run against that new map.
                    setContentList(mListDownloader.getContentList());
                    removeOldFilesFromCache(mContentMap.values());
                    saveContentList();
                    if (listener != null) {
                        listener.onDownloadSucceeded(contentInfoList);
                    }
                }

                @Override
                public void onDownloadFailed(String errorMessage) {
                    if (listener != null) {
                        listener.onDownloadFailed(errorMessage);
                    }
                }
            });
        }
    }

    @Override
    public Content[] getContentList() {
        // Order follows the HashMap and is not stable across refreshes.
        return mContentMap.values().toArray(new Content[0]);
    }


    public void downloadFileByTitle(String title) {
        downloadFileByTitle(title, null);
    }

    public void downloadFileByTitle(final String title, final FileDownloadFinishedListener listener) {
        ContentImpl content = findContentByTitle(title);
        if (content != null) {
            content.download(listener);
        } else {
            Log.w("Content info for file " + title + " not found. Trying to request it from server");
            mListDownloader.queryContentInfo(title, new ContentInfoQueryListener() {
                @Override
                public void querySucceeded(ContentImpl contentInfo) {
                    Log.d("Got content info for file " + title);
                    // The fetched item joins the map, so later calls and saves include it.
                    mContentMap.put(contentInfo.getTitle(), contentInfo);
                    contentInfo.download(listener);
                }

                @Override
                public void queryFailed(String message) {
                    Log.d("Can't get content info for " + title + ". Got message: " + message);
                    if (listener != null) {
                        listener.onDownloadFailed(title, "Can't get file info from server");
                    }
                }
            });
        }
    }

    private ContentImpl findContentByTitle(String title) {
        return mContentMap.get(title);
    }

    private void setContentList(List<ContentImpl> contentList) {
        for (ContentImpl content : contentList) {
            ContentImpl old = mContentMap.get(content.getTitle());
            // For example, if an old "a.png" had a stamp of 10:00 and the new entry is updated at
            // 11:00, the copy keeps 10:00 and latestInCache reports it as out of date.
            if (old != null && old.getServerTimeStamp() != null) {
                content.setServerTimeStamp(old.getServerTimeStamp());
            }
        }
        // Cleared only after the stamps are copied, because the loop above reads the old entries.
        mContentMap.clear();
        for (ContentImpl content : contentList) {
            mContentMap.put(content.getTitle(), content);
        }
    }

    public void removeOldFilesFromCache(Collection<ContentImpl> except) {
        File dir = ContentImpl.getCacheDir();
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                // A file is kept only if its name is a title in the current map.
                if (findContentByTitle(file.getName()) == null) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
    }

    public void saveContentList() {
        SharedPreferences settings = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KeyName, serializeContentList());
        // commit writes synchronously.
        editor.commit();
    }

    private String serializeContentList() {
        JSONArray arr = new JSONArray();
        for (ContentImpl content : mContentMap.values()) {
            try {
                arr.put(content.toJson());
            } catch (JSONException e) {
                Log.e("Can't convert object " + content.getTitle() + " to json");
            }
        }
        return arr.toString();
    }

    private void loadContentList() {
        SharedPreferences settings = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        // Defaults to an empty array, so a first run parses to an empty list.
        String json = settings.getString(KeyName, "[]");
        List<ContentImpl> contentList;
        try {
            contentList = ContentImpl.parseContentInfoList(json);
            setContentList(contentList);
        } catch (Exception e) {
            Log.e("Can't deserialize content list", e);
            // Any parse failure leaves the manager with no items instead of a partial list.
            mContentMap.clear();
        }
    }

    private void deleteContentList() {
        SharedPreferences settings = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(KeyName);
        editor.commit();
    }
}

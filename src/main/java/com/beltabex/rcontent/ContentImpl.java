/*
 * package com.beltabex.rcontent; ContentImpl holds one remote item's metadata and its cache file,
 * which sits in the cache directory and is named by the title. It turns to and from the JSON form
 * used both by the server list and by the saved list. download first checks that the file path
 * stays inside the cache directory. If the cached copy is current, it reports success at once.
 * Otherwise it fetches the file on a new thread and posts progress and the result back to the
 * caller's thread. After a successful download, the server time stamp is set to the updated date
 * and the manager's list is saved, so the file counts as current from then on.
 */
package com.beltabex.rcontent;

import android.os.Handler;

import com.beltabex.SdkMain;
import com.beltabex.common.ClientConfig;
import com.beltabex.common.CurrentContextStorage;
import com.beltabex.common.DownloadController;
import com.beltabex.common.HttpHelper;
import com.beltabex.common.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentImpl implements Content {
    private String mTitle;
    private ContentType mType;
    private String mUrl;
    private Date mUpdated;
    private long mSize;
    private File mFile;
    /**
     * Updated date of the copy now in the cache, or null if none is known to be stored;
     * latestInCache compares it against mUpdated.
     */
    private Date mServerTimeStamp;
    /**
     * Set by dispose; stops a running download through isInterrupted and suppresses every posted
     * callback after that point.
     */
    private boolean mDisposed = false;

    /**
     * Minimum percent step between progress callbacks.
     */
    private static final float PercentThreshold = 10.0f;
    /**
     * Shared lazily created formatter used by toJson and fromJson; null until
     * ensureDateFormatCreated runs.
     */
    private static DateFormat mDateFormat;

    public void dispose() {
        mDisposed = true;
    }

    private ContentImpl(String title, ContentType type, String url, Date updated, long size, Date serverTimeStamp) {
        mTitle = title;
        mType = type;
        mUrl = url;
        mUpdated = updated;
        mSize = size;
        mServerTimeStamp = serverTimeStamp;
        // The title is used directly as the file name, so isFileInsideCacheDir must vet it before
        // any download.
        mFile = new File(getCacheDir(), getTitle());
    }

    public String getTitle() {
        return mTitle;
    }

    public ContentType getType() {
        return mType;
    }

    public String getUrl() {
        // Constructing a URL only succeeds for absolute URLs with a known protocol; a relative
        // path such as "/files/a.png" throws and gets the main server URL prepended.
        try {
            new URL(mUrl);
        } catch (MalformedURLException e) {
            Log.e("Malformed url exception: " + e.getLocalizedMessage());
            // relative url: prepend the main server url
            return ClientConfig.getMainUrl() + mUrl;
        }
        return mUrl;
    }

    public Date getUpdated() {
        return mUpdated;
    }


    public long getSize() {
        return mSize;
    }

    public boolean latestInCache() {
        // Both dates have milliseconds stripped on parse, so the comparison is at whole-second
        // resolution; equal times count as up to date.
        return getFile().exists() && mServerTimeStamp != null && mServerTimeStamp.getTime() >= mUpdated.getTime();
    }

    @Override
    public String getCachedFilePath() {
        return mFile.getAbsolutePath();
    }


    public File getFile() {
        return mFile;
    }

    public Date getServerTimeStamp() {
        return mServerTimeStamp;
    }

    public void setServerTimeStamp(Date timeStamp) {
        mServerTimeStamp = timeStamp;
    }

    public void download(final FileDownloadFinishedListener listener) {
        // Canonical-path check, so a title such as "../x" that escapes the cache directory is
        // rejected before anything is written.
        if (!isFileInsideCacheDir()) {
            Log.e("File " + getTitle() + " does not resolve to a location inside the cache directory");
            if (listener != null) {
                listener.onDownloadFailed(getTitle(), "Invalid file title");
            }
            return;
        }
        // The up-to-date case calls the listener synchronously on the calling thread, whereas the
        // download path delivers results later through a Handler.
        if (latestInCache()) {
            Log.d("File " + getTitle() + " already in cache and up to date");
            if (listener != null) {
                listener.onDownloadSucceeded(getTitle(), getFile());
            }
        } else {

            File dir = getCacheDir();
            if (!dir.exists()) {
                // mkdir creates only the last level, so this relies on the external files
                // directory already existing.
                dir.mkdir();
            }
            performDownload(listener);
        }
    }

    private boolean isFileInsideCacheDir() {
        try {
            String basePath = getCacheDir().getCanonicalPath();
            String filePath = mFile.getCanonicalPath();
            // Requiring the trailing separator rejects a sibling such as "cache2" that only shares
            // the prefix, and also rejects the directory itself.
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            Log.e("Can't resolve path of file " + getTitle(), e);
            return false;
        }
    }

    private void performDownload(final FileDownloadFinishedListener listener) {
        // A Handler created here is bound to the calling thread's Looper, so every listener
        // callback runs on the thread that called download; that thread must have a Looper.
        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {

                Log.d("Downloading file " + getTitle() + " from " + getUrl() + " started");

                try {
                    downloadFileContent(listener, handler);

                } catch (final IOException e) {
                    Log.e("Downloading file " + getTitle() + " from " + getUrl() + " failed", e);
                    if (!mDisposed && listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadFailed(getTitle(), e.getMessage());
                            }
                        });
                    }
                    return;
                } catch (final Exception e) {
                    Log.e("Unexpected exception when downloading file " + getTitle() + " from " + getUrl(), e);
                    if (!mDisposed && listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadFailed(getTitle(), e.getMessage());
                            }
                        });
                    }
                    return;
                }

                // Marks the cached file as matching this updated date, then saves the whole list
                // so the mark survives a restart.
                mServerTimeStamp = getUpdated();
                ((ContentManagerImpl) SdkMain.getContentManager()).saveContentList();
                Log.d("Downloading file " + getTitle() + " from " + getUrl() + " succeeded");
                if (!mDisposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadSucceeded(getTitle(), getFile());
                        }
                    });
                }
            }
        })).start();
    }

    private void downloadFileContent(final FileDownloadFinishedListener listener, final Handler handler) throws IOException {
        HttpHelper.downloadContentToFile(getUrl(), getFile(), new DownloadController() {
            private float mPercent = 0.0f;

            @Override
            public void onBytesDownloaded(long downloadedBytesCount) {
                if (listener != null) {
                    // For example, with size 1000, the byte counts 50, 150, 250 and 260 give 5,
                    // 15, 25 and 26 percent. Only 15 and 26 are reported, because each must exceed
                    // the last reported value plus 10.
                    final float newPercent = downloadedBytesCount * 100.0f / getSize();
                    if (newPercent > mPercent + PercentThreshold) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadProgress(getTitle(), newPercent);
                            }
                        });
                        // Updated only when a callback is posted, so the threshold is measured
                        // from the last reported value rather than the last computed one.
                        mPercent = newPercent;
                    }
                }
            }

            @Override
            public boolean isInterrupted() {
                // Disposing the content makes the transfer see itself as interrupted.
                return mDisposed;
            }
        });
    }

    public static File getCacheDir() {
        File extDir = CurrentContextStorage.getAppContext().getExternalFilesDir(null);
        // Resolved on every call from the app context's external files directory plus the
        // configured subdirectory.
        return new File(extDir.getAbsolutePath() + "/" + ClientConfig.getResourcesCacheSubdir());
    }

    @Override
    public int hashCode() {
        // Uses only the title, matching equals, so map and set lookups treat items with the same
        // title as one item.
        return 31 + (mTitle == null ? 0 : mTitle.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContentImpl other = (ContentImpl) obj;
        if (mTitle == null) {
            if (other.mTitle != null)
                return false;
        } else if (!mTitle.equals(other.mTitle))
            return false;
        return true;
    }

    /**
     * A non-object array entry is logged and skipped, but an object whose fields fail to parse
     * aborts the whole list by rethrowing.
     */
    public static List<ContentImpl> parseContentInfoList(String jsonStr) throws JSONException, ParseException {
        JSONArray arr;
        try {
            arr = new JSONArray(jsonStr);
        } catch (JSONException e) {
            Log.e("Failed to parse json: " + jsonStr, e);
            throw e;
        }

        ArrayList<ContentImpl> contentInfoList = new ArrayList<ContentImpl>();
        for (int i = 0; i < arr.length(); ++i) {
            JSONObject obj;
            try {
                obj = arr.getJSONObject(i);
            } catch (JSONException e) {
                Log.e("Failed to get json object #" + i, e);
                continue;
            }

            ContentImpl contentInfo;
            try {
                contentInfo = fromJson(obj);
            } catch (JSONException e) {
                Log.e("Can't parse content info from " + obj.toString(), e);
                throw e;
            } catch (ParseException e) {
                Log.e("Can't parse content info from " + obj.toString(), e);
                throw e;
            }
            contentInfoList.add(contentInfo);
        }

        Log.d("Content list successfully parsed. Got " + contentInfoList.size() + " entities");
        return contentInfoList;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", getTitle());
        // Inverse of parseContentType, so a saved entry reads back with the same type.
        switch (getType()) {
            case TEXT:
                json.put("type", "JSON");
                break;
            case IMAGE:
                json.put("type", "Image");
                break;
            case BINARY:
                json.put("type", "File");
                break;
        }
        ensureDateFormatCreated();
        // The pattern has a literal 'Z' and the zone is set to UTC, so output is always UTC with
        // milliseconds.
        json.put("updated_at", mDateFormat.format(getUpdated()));
        if (mServerTimeStamp != null)
            json.put("server_time_stamp", mDateFormat.format(mServerTimeStamp));
        JSONObject attachment = new JSONObject();
        attachment.put("url", mUrl);
        json.put("attachment", attachment);
        // Written as a string; fromJson reads it back with getLong, which org.json also accepts
        // from a numeric string.
        json.put("size", Long.toString(getSize()));
        return json;
    }

    public static ContentImpl fromJson(JSONObject obj) throws JSONException, ParseException {
        String title;
        try {
            title = obj.getString("title");
        } catch (JSONException e) {
            Log.e("Can't get title from " + obj.toString());
            throw e;
        }

        ContentType type;
        try {
            type = parseContentType(obj.getString("type"));
        } catch (JSONException e) {
            Log.e("Can't get type from " + obj.toString());
            throw e;
        } catch (ParseException e) {
            Log.e("Can't parse content type from " + obj.toString());
            throw e;
        }

        String url;
        try {
            url = obj.getJSONObject("attachment").getString("url");
        } catch (JSONException e) {
            Log.e("Can't get url from " + obj.toString());
            throw e;
        }

        String updatedAt;
        try {
            updatedAt = obj.getString("updated_at");
        } catch (JSONException e) {
            Log.e("Can't get updatedAt from " + obj.toString());
            throw e;
        }
        ensureDateFormatCreated();
        Date date;
        Date updated;
        try {
            date = mDateFormat.parse(updatedAt);
            // remove milliseconds
            updated = new Date(date.getTime() - (date.getTime() % 1000));
        } catch (ParseException e) {
            Log.e("Can't parse date from " + updatedAt);
            throw e;
        }
        // optString returns an empty string when the key is absent, which leaves serverTimeStamp
        // null and marks the file as not cached.
        String stringTimeStamp = obj.optString("server_time_stamp");
        Date serverTimeStamp = null;
        if (!stringTimeStamp.equals("")) {
            try {
                date = mDateFormat.parse(stringTimeStamp);
                // remove milliseconds
                serverTimeStamp = new Date(date.getTime() - (date.getTime() % 1000));
            } catch (ParseException e) {
                // An unreadable time stamp is only logged, so the item stays valid but is
                // downloaded again.
                Log.e("Can't parse date from " + stringTimeStamp);
            }
        }
        // Unlike the other fields, a missing or non-numeric size throws without a log line.
        long size = obj.getLong("size");

        return new ContentImpl(title, type, url, updated, size, serverTimeStamp);
    }

    private static void ensureDateFormatCreated() {
        if (mDateFormat == null) {
            // Created once and reused.
            mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    private static ContentType parseContentType(String type) throws ParseException {
        ContentType t;
        if (type.equals("Image")) {
            t = ContentType.IMAGE;
        } else if (type.equals("File")) {
            t = ContentType.BINARY;
        } else if (type.equals("JSON")) {
            t = ContentType.TEXT;
        } else {
            // Any name other than the three known ones makes the whole item unparseable.
            throw new ParseException("Can't parse content type from " + type, 0);
        }
        return t;
    }

}

package com.beltabex.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the SDK. The main URL points at the game's backend and is given at start, the
 * other backend URLs are built on it.
 */
public class ClientConfig {
    private static final String PrefsName = "com.beltabex.sdk";

    private static String mMainUrl;

    public static void setMainUrl(String url) {
        mMainUrl = url;
    }

    /**
     * @return URL of the backend, with no trailing '/'
     */
    public static String getMainUrl() {
        return mMainUrl;
    }

    public static String getProductsUrl() {
        return HttpHelper.combineUrl(getMainUrl(), "api/products");
    }

    public static String getPurchaseValidationUrl() {
        return HttpHelper.combineUrl(getMainUrl(), "api/purchases/validate");
    }

    public static String getContentListUrl() {
        return HttpHelper.combineUrl(getMainUrl(), "api/content");
    }

    public static String getContentInfoUrl() {
        return HttpHelper.combineUrl(getMainUrl(), "api/content/info");
    }

    public static String getChannelSubscribeUrl() {
        return HttpHelper.combineUrl(getMainUrl(), "api/push/subscribe");
    }

    public static String getChannelUnsubscribeUrl() {
        return HttpHelper.combineUrl(getMainUrl(), "api/push/unsubscribe");
    }

    /**
     * @return folder for downloaded content, inside the app's external files folder
     */
    public static String getResourcesCacheSubdir() {
        return "rcontent";
    }

    public static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
    }

    public static int getConnectionTimeout() {
        return 15000;
    }

    public static int getSocketTimeout() {
        return 30000;
    }

    public static int getDownloadBufferSize() {
        return 8192;
    }
}

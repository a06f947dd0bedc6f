/*
 * Posts a device's push token and channels to a backend URL as JSON. sendJsonToBackend runs on the
 * calling thread and throws on failure; sendJsonToBackendAsync wraps it for a single channel in an
 * AsyncTask and reports the outcome to an optional listener.
 */
package com.beltabex.push;

import android.os.AsyncTask;

import com.beltabex.common.CurrentContextStorage;
import com.beltabex.common.HttpHelper;
import com.beltabex.common.Log;
import com.beltabex.common.SdkUtils;
import com.beltabex.common.exceptions.ServerSideException;

import java.io.IOException;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenSender {

    public static void sendJsonToBackendAsync(String url, final String token, final String channel,
                                              final SubscribeUnsubscribeListener listener)
    {
        // The URL is passed as the task's parameter; an exception is returned from doInBackground
        // instead of thrown, so onPostExecute, which runs on the UI thread, can hand its message
        // to the listener.
        new AsyncTask<String, Void, Exception>() {
            @Override
            protected Exception doInBackground(String... urls) {
                Exception ex = null;
                try {
                    TokenSender.sendJsonToBackend(urls[0], token, new String[] {channel});
                }
                catch (Exception e) {
                    ex = e;
                }

                return ex;
            }
            @Override
            protected void onPostExecute(Exception ex) {
                if (ex != null) {
                    Log.e("Send json failed", ex);
                    if (listener != null) {
                        listener.onOperationFailed(channel, ex.getMessage());
                    }
                }
                else {
                    if (listener != null) {
                        listener.onOperationSucceeded(channel);
                    }
                }
            }
        }.execute(url);
    }


    public static void sendJsonToBackend(String url, String token, String[] channels) throws JSONException, IOException, ServerSideException {
        Log.d("Sending token to " + url);
        JSONObject json = createJson(token, channels);
        StringEntity entity = new StringEntity(json.toString());
        HttpHelper.postEntity(url, entity);
    }
    
    /**
     * The body has device_id, token and platform "android"; channels is added only for a non-empty
     * array, so one channel "news" gives a channels field of ["news"], while null or an empty
     * array leaves the field out.
     */
    private static JSONObject createJson(String token, String[] channels) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("device_id", SdkUtils.getDeviceId(CurrentContextStorage.getAppContext()));
        json.put("token", token);
        json.put("platform", "android");
        if (channels != null && channels.length > 0) {
            JSONArray arr = new JSONArray();
            for (String channel : channels) {
                arr.put(channel);
            }
            json.put("channels", arr);
        }

        Log.d("JSON:" + json.toString());
        return json;
    }
}

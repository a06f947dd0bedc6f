/*
 * Broadcast receiver for a scheduled local notification. It reads the notification JSON from the
 * extra keyed by the package name plus ".ScheduledNotifications" and hands it to
 * LocalNotificationService.notification. A malformed JSON string is only printed.
 */
package com.beltabex.localnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("LocalNotifications", "Scheduled notification fired");

        String notification = intent.getStringExtra(context.getPackageName() + ".ScheduledNotifications");
        try {
            LocalNotificationService.notification(context, new JSONObject(notification));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

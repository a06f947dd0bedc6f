/*
 * Re-registers an alarm for every notification stored under ScheduleNotifications when it receives
 * a broadcast, since AlarmManager alarms are dropped on reboot.
 */
package com.beltabex.localnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class BootReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("LocalNotifications","Boot Complete");

        SharedPreferences prefs = context.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
        JSONArray notificationWaiting = LocalNotificationService.getNotifications(prefs);

        // An entry that fails to parse is logged and skipped, and the loop continues with the
        // next; an empty or unreadable store gives no iterations.
        for(int i = 0; i < notificationWaiting.length(); i++)
            try {
                LocalNotificationService.scheduledNotification(context, notificationWaiting.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }
}

/*
 * Builds a local notification from setter-filled fields, then shows it at once or schedules it
 * with AlarmManager. create packs the fields into JSON. A non-zero time makes it store the object
 * in a JSON array under ScheduleNotifications in the LocalNotifications preferences and set an
 * alarm whose intent carries that JSON; otherwise notification displays it directly. The static
 * methods read ids, text, icons and sound back out of such objects. Displaying and cancelling both
 * prune the stored array by id, and BootReceiver replays what remains through
 * scheduledNotification.
 */
package com.beltabex.localnotifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationService {

    private Context mContext;

    private String mTitle;
    private String mMessage;
    /**
     * mSoundId and the icon ids hold resource ids from getIdentifier; 0 means unset or not found,
     * so createJson leaves that key out.
     */
    private int mSoundId;
    private long mTimestamp;
    private int mIconSmallId;
    private int mIconLargeId;

    private SharedPreferences prefs;

    public LocalNotificationService(Context context) {
        mContext = context;
        prefs = mContext.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
    }

    /***
     * Setter
     *---------------------------------------------------------------------------------------------
     */

    /**
     * Set the notification title
     *
     * @param title Title of the notification
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Set the notification information string
     *
     * @param message Information string
     */
    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * Set the notification sound ID
     *
     * @param sound Sound resource file name
     */
    public void setSound(String sound) {
        // getIdentifier returns 0 when no raw resource has that name, which leaves the default
        // notification sound in effect.
        mSoundId = mContext.getResources().getIdentifier(sound, "raw", mContext.getPackageName());
    }

    /**
     * Set the notification icon ID
     *
     * @param iconSmall Small icon resource file name
     */
    public void setIconSmall(String iconSmall) {
        mIconSmallId = mContext.getResources().getIdentifier(iconSmall, "drawable", mContext.getPackageName());
    }

    /**
     * Set the notification icon ID
     *
     * @param iconLarge Large icon resource file name
     */
    public void setIconLarge(String iconLarge) {
        mIconLargeId = mContext.getResources().getIdentifier(iconLarge, "drawable", mContext.getPackageName());
    }

    /**
     * Set the notification date
     *
     * @param timestamp Unix timestamp in ms
     */
    public void setTime(long timestamp) {
        // The value is passed unchanged to AlarmManager as an RTC time, so it is wall-clock time;
        // a past value makes the alarm fire at once.
        mTimestamp = timestamp;
    }

    /***
     * Main method
     *---------------------------------------------------------------------------------------------
     */

    /**
     * Creates the notification
     */
    public int create() {

        // The low 32 bits of the current time serve as the id, which may be negative; it doubles
        // as the NotificationManager id and the PendingIntent request code.
        int notificationId = (int) System.currentTimeMillis();

        JSONObject notification = createJson(notificationId);

        if (notification != null) {

            // Only a non-zero time produces this key, so its presence selects scheduling over
            // immediate display.
            if (notification.has("timestamp")) {

                // Saving before scheduling puts the entry on disk, so BootReceiver can restore it
                // if the device restarts before the alarm fires.
                saveNotification(notification);

                scheduledNotification(mContext, notification);
            } else {
                notification(mContext, notification);
            }
        }else{

            notificationId = -1;
        }

        // This runs on both paths, so the next create starts from empty fields.
        reset();

        return notificationId;
    }

    /**
     * Resets the service
     */
    private void reset() {
        mTitle = null;
        mMessage = null;
        mSoundId = 0;
        mTimestamp = 0;
        mIconSmallId = 0;
        mIconLargeId = 0;
    }

    /**
     * Encodes the notification as a JSON object
     *
     * @return JSON representation of the notification
     */
    private JSONObject createJson(int notifID) {

        JSONObject notif;

        try {

            notif = new JSONObject();
            notif.put("id", notifID);
            notif.put("title", mTitle);
            notif.put("message", mMessage);
            // JSONObject.put with null removes the key, so unset values are absent rather than 0.
            // For example, mTimestamp 0 leaves no timestamp key and create shows the notification
            // immediately, while readers fall back through optInt defaults.
            notif.put("sound", mSoundId != 0 ? mSoundId : null);
            notif.put("timestamp", mTimestamp != 0 ? mTimestamp : null);
            notif.put("icon_small", mIconSmallId != 0 ? mIconSmallId : null);
            notif.put("icon_large", mIconLargeId != 0 ? mIconLargeId : null);

        } catch (JSONException e) {

            e.printStackTrace();
            // A null return makes create report -1 without saving or showing anything.
            notif = null;
        }

        return notif;
    }

    /**
     * Save notification into SharedPreferences
     * @param notification Notification
     */
    private void saveNotification(JSONObject notification) {

        // Reads, appends to and writes back the whole array; commit writes synchronously, so the
        // entry is on disk before the alarm is set.
        JSONArray notificationWaiting = getNotifications(prefs);
        notificationWaiting.put(notification);
        prefs.edit().putString("ScheduleNotifications", notificationWaiting.toString()).commit();
    }

    /***
     * Direct notification
     *---------------------------------------------------------------------------------------------
     */

    /**
     * Creates the notification
     */
    protected static void notification(Context context, JSONObject notification) {

        Log.i("LocalNotifications", "Notification");

        // Retrieve all resources
        Resources res = context.getResources();
        PackageManager pm = context.getPackageManager();

        // Missing keys take defaults: the title becomes the application label, the message an
        // empty string, and an id of 0 means fall back below.
        int notificationId = notification.optInt("id", 0);
        int iconLargeId = notification.optInt("icon_large", 0);
        int iconSmallId = notification.optInt("icon_small", 0);
        String title = notification.optString("title", context.getApplicationInfo().loadLabel(pm).toString());
        String message = notification.optString("message", "");
        int sound = notification.optInt("sound", 0);

        // A large icon of 0 becomes the application icon, and the small icon then follows it; only
        // when both are 0 does the bundled ic_android drawable apply.
        if (iconLargeId == 0){
            iconLargeId = context.getApplicationInfo().icon;
        }
        Bitmap iconLarge = BitmapFactory.decodeResource(res, iconLargeId);

        if (iconSmallId == 0){
            iconSmallId = iconLargeId != 0 ? iconLargeId: R.drawable.ic_android;
        }


        // Sound by default
        Uri soundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // If a specific sound is set we path it
        if (sound != 0) {

            soundURI = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound);
        }

        Intent notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // Clearing activities above an existing instance and reusing it when it is on top brings
        // the app forward instead of stacking a new launch activity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Using the notification id as the request code keeps one PendingIntent per notification;
        // FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel dismisses the notification on tap, BigTextStyle lets long messages expand
        // past the collapsed line, and the time stamp is hidden.
        Notification notif = new NotificationCompat.Builder(context)
                .setSmallIcon(iconSmallId)
                .setLargeIcon(iconLarge)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(soundURI)
                .setShowWhen(false)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notif);

        // Drops any stored entry with this id, so once shown it is no longer among the entries
        // BootReceiver reschedules; an immediate notification was never stored, so the array is
        // rewritten unchanged.
        removeNotification(context, notificationId);
    }

    /***
     * Scheduled notification
     *---------------------------------------------------------------------------------------------
     */

    /***
     * Creates the scheduled notification
     */
    protected static void scheduledNotification(Context context, JSONObject notification) {

        Log.i("LocalNotifications", "Create scheduled notification");

        // The id becomes the PendingIntent request code, which is how cancelScheduledNotification
        // later finds the same alarm.
        final int notificationId = notification.optInt("id", 0);
        final long timestamp = notification.optLong("timestamp", 0);

        // Create intent to launch alarm
        Intent intent = new Intent(context, ScheduledNotificationReceiver.class)
                .putExtra(context.getPackageName() + ".ScheduledNotifications", notification.toString());

        // Calls AlarmManager with the receivers pending intent.
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, set may defer alarms for batching, so setExact is used to keep the
        // requested time. RTC alarms do not wake a sleeping device and are delivered when it next
        // wakes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            alarmManager.setExact(AlarmManager.RTC, timestamp, PendingIntent.getBroadcast(
                    context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        } else {

            alarmManager.set(AlarmManager.RTC, timestamp, PendingIntent.getBroadcast(
                    context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Cancels all scheduled notifications
     *
     * @param context Calling context
     */
    public static void cancelAllScheduledNotifications(Context context) {

        Log.w("LocalNotifications", "Cancel all scheduled notifications");

        SharedPreferences prefs = context.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
        String notifications = prefs.getString("ScheduleNotifications", "");

        // An absent key reads as an empty string, so nothing is cancelled when no entries were
        // ever stored.
        if (!notifications.isEmpty()) {
            try {

                // This local copy is iterated while each cancel rewrites the stored array, so
                // removals do not disturb the loop; a JSON error ends the loop at that entry.
                JSONArray notificationsArray = new JSONArray(notifications);

                for (int i = 0; i < notificationsArray.length(); i++) {

                    final int id = notificationsArray.getJSONObject(i).getInt("id");
                    cancelScheduledNotification(context, id, notificationsArray.getJSONObject(i).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels a specified scheduled notification
     *
     * @param context     Calling context
     * @param id          Id of the notification
     * @param intentExtra Notification JSON, not used
     */
    public static void cancelScheduledNotification(Context context, int id, String intentExtra) {

        Log.w("LocalNotifications", "Cancel scheduled notification: " + id);

        Intent intent = new Intent(context, ScheduledNotificationReceiver.class);

        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras, so this bare intent with the same receiver and
        // request code finds the alarm that scheduledNotification set, and the JSON payload is not
        // needed.
        PendingIntent alarmSender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(alarmSender);

        // Removing the stored entry keeps BootReceiver from rescheduling the cancelled alarm.
        removeNotification(context, id);
    }

    /***
     * Utils
     *---------------------------------------------------------------------------------------------
     */

    /**
     * Delete a specific notification waiting
     * @param context Context
     * @param notificationId Notification id
     */
    private static void removeNotification(Context context, int notificationId) {

        SharedPreferences prefs = context.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
        List<JSONObject> newArray = new ArrayList<>();

        JSONArray notificationWaiting = getNotifications(prefs);

        try {
            for (int i = 0; i < notificationWaiting.length(); i++) {
                JSONObject notif = notificationWaiting.getJSONObject(i);

                if (notif.getInt("id") != notificationId) {
                    newArray.add(notif);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        prefs.edit().putString("ScheduleNotifications", new JSONArray(newArray).toString()).commit();
    }

    /**
     * Returns the notifications waiting
     * @param prefs SharedPreferences
     * @return JSONArray notifications waiting
     */
    protected static JSONArray getNotifications(SharedPreferences prefs) {

        String notificationWaiting = prefs.getString("ScheduleNotifications", "");
        // The array starts empty so callers always get one: a missing key, an empty string or
        // unparsable text all yield zero entries.
        JSONArray notificationWaitingArray = new JSONArray();

        if (notificationWaiting != null && !notificationWaiting.isEmpty()){

            try {
                notificationWaitingArray = new JSONArray(notificationWaiting);

            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

        return notificationWaitingArray;
    }
}

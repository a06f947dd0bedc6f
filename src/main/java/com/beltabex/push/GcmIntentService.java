/*
 * Turns an incoming push message's extras into a system notification. onMessage reads the title,
 * text, sound and icon from the extras, and createContentIntent packs every extra into a JSON
 * string on the app's launch intent under PushAgentImpl.PUSH_NOTIFICATION_KEY, which
 * PushAgentImpl.init reads back when the app opens. sendNotification builds the notification and
 * posts it under the fixed NOTIFICATION_ID, so a new push replaces any earlier one still shown.
 * The error and registration callbacks only log.
 */
package com.beltabex.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.beltabex.common.Log;
import com.beltabex.common.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends GcmBaseIntentService {
	public static final int NOTIFICATION_ID = 1;
    private static final String TITLE_KEY = "title";
    private static final String MESSAGE_KEY = "message";
    private static final String ALERT_KEY = "alert";
    private static final String BODY_KEY = "body";
    private static final String ICON_KEY = "icon";
    private static final String SOUND_KEY = "sound";

    @Override
	protected void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();

        // A missing key yields null; the text falls back from message to alert to body, and the
        // first non-null value wins.
        String title = extras.containsKey(TITLE_KEY) ? extras.getString(TITLE_KEY) : null;
        String msg = extras.containsKey(MESSAGE_KEY) ? extras.getString(MESSAGE_KEY) : null;

        if (msg == null) {
            msg = extras.containsKey(ALERT_KEY) ? extras.getString(ALERT_KEY) : null;
        }

        if (msg == null) {
            msg = extras.containsKey(BODY_KEY) ? extras.getString(BODY_KEY) : null;
        }

        String sound = extras.containsKey(SOUND_KEY) ? extras.getString(SOUND_KEY) : null;
        if (sound != null) {
            // The result of SdkUtils.removeExt is the name sendNotification later looks up as a
            // raw resource.
            sound = SdkUtils.removeExt(sound);
        }

        int iconId = getIconId(extras, context);
        PendingIntent contentIntent = createContentIntent(extras, context);

        sendNotification(title, msg, iconId, sound, contentIntent, context);
    }

	
	@Override
	protected void onError(Context context, String errorId) {
		Log.e("Error: " + errorId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d("OnRegistered: " + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d("OnUnregistered: " + registrationId);
	}

    /**
     * Resolves the small icon: with no icon extra it is the app icon; otherwise the value is tried
     * as a number, then as a drawable name, then the app icon again. For example "0X1F" lowercases
     * to "0x1f", loses its prefix and parses in base 16 to 31, while "42" parses as decimal 42.
     */
    private int getIconId(Bundle extras, Context context) {
	    if (!extras.containsKey(ICON_KEY)) {
	        return context.getApplicationInfo().icon;
	    }
	    
	    String icon = extras.getString(ICON_KEY);
	    
	    try {
	        // Because icon is reassigned here and below, a 0x-prefixed value that fails to parse
	        // reaches the drawable lookup lowercased and without its prefix.
	        icon = icon.toLowerCase();
	        if (icon.startsWith("0x")) {
	            icon = icon.substring(2);
	            return Integer.parseInt(icon, 16);
	            
	        } else {
	            return Integer.parseInt(icon);
	        }
	    } catch (NumberFormatException ex) {
	        // It is not a number -> ok
	        Log.w("Can't parse icon id from \"" + icon + "\"");
	    }

	    // may be the resource name?
	    int resId = context.getResources().getIdentifier(
	            icon, "drawable", context.getApplicationInfo().packageName);
	    // getIdentifier returns 0 when the app package has no drawable of that name.
	    if (resId != 0) {
	        return resId;
	    }
	    
	    Log.e("Icon " + icon + " not found!");
	    return context.getApplicationInfo().icon;
    }

    /**
     * Builds the tap action: the app's launch intent carrying all extras as one JSON string. The
     * request code is that string's hash, so payloads with different content get separate
     * PendingIntents, while identical payloads map to the same one.
     */
    private PendingIntent createContentIntent(Bundle extras, Context context) {
        Intent startAppIntent = context.getPackageManager().getLaunchIntentForPackage(
        		context.getApplicationInfo().packageName);

        // pass notification content as json
        JSONObject json = new JSONObject();
        try {
            for (String key : extras.keySet()) {
                json.put(key, extras.get(key));
            }
        } catch (JSONException ex) {
            // A failed put is only logged; keys added before it stay in the JSON that is sent.
            Log.e("Can't build json from bundle", ex);
        }

        String message = json.toString();
        startAppIntent.putExtra(PushAgentImpl.PUSH_NOTIFICATION_KEY, message);

        int requestCode = message.hashCode();
        return PendingIntent.getActivity(
                context, requestCode, startAppIntent, 0);
    }

	private void sendNotification(String title, String msg, int iconId, String sound, PendingIntent contentIntent, Context context) { 
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	    // getIconId can return a negative value when the extra holds a signed number; such ids
	    // leave the small icon unset.
	    if (iconId > -1) {
	    	builder.setSmallIcon(iconId);
	    }

	    if (title != null) {
	    	builder.setContentTitle(title);
	    }

	    if (msg != null) {
	    	builder
	            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
	            .setContentText(msg);
	    }

        builder.setContentIntent(contentIntent);
        // Auto-cancel dismisses the notification once the user taps it.
        builder.setAutoCancel(true);

        Uri alarmSound;
        // A named sound becomes an android.resource URI built from the package name and the raw
        // resource id; with no sound extra, the default notification sound is used.
        if (sound != null) {
            int soundId = context.getResources().getIdentifier(sound, "raw", context.getApplicationInfo().packageName);
            alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
        } else {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        Log.d("Alarm sound URI:" + alarmSound);
        builder.setSound(alarmSound);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.notify(NOTIFICATION_ID, builder.build());
	}
}

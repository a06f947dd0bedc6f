/*
 * Receives push broadcasts, logs the action, passes the intent to GcmIntentService by class name
 * for handling, then reports RESULT_OK with no data or extras back to the ordered broadcast.
 */
package com.beltabex.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltabex.common.Log;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	@Override
    public final void onReceive(Context context, Intent intent) {
		Log.v("onReceive: " + intent.getAction());
        // Hand the intent over to GcmIntentService.
        GcmIntentService.runIntentInService(context, intent, GcmIntentService.class.getName());
        setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
    }
}

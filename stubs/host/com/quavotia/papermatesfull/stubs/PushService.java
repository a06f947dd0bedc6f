/*
 * Stand-in for Google's push service (package com.google.android.gsf): it answers a REGISTER
 * intent with a registration broadcast carrying a new token, and delivers messages.
 */
package com.quavotia.papermatesfull.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.UUID;

public class PushService {
    private final Context mContext;
    private Intent mRegistration;

    /**
     * Puts the push service on the device
     */
    public PushService(Context context) {
        mContext = context;
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gsf";
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Answers the app's last REGISTER intent
     *
     * @return the new token
     */
    public String register() {
        for (Intent intent : shadowOf((Application) mContext.getApplicationContext()).getAllStartedServices()) {
            if ("com.google.android.c2dm.intent.REGISTER".equals(intent.getAction())) {
                mRegistration = intent;
            }
        }
        return refreshToken();
    }

    /**
     * Gives the app that registered last a new token
     *
     * @return the new token
     */
    public String refreshToken() {
        PendingIntent app = mRegistration.getParcelableExtra("app");
        String token = mRegistration.getStringExtra("sender") + ":" + UUID.randomUUID();
        Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", token);
        send(answer, app.getCreatorPackage());
        return token;
    }

    /**
     * Delivers a message with the given extras to the app
     */
    public void sendMessage(String packageName, Bundle extras) {
        send(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras), packageName);
    }

    private void send(Intent intent, String packageName) {
        intent.setPackage(packageName).addCategory(packageName);
        mContext.sendOrderedBroadcast(intent, null);
    }
}

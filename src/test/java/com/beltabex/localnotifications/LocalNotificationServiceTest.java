/*
 * Checks local notifications that are built through LocalNotificationService setters and then
 * shown or scheduled by create. With no time set, the notification is posted at once. With a
 * future time, an alarm is set and the notification is kept in the LocalNotifications shared
 * preferences until one of three things happens: its alarm fires, it is cancelled, or a boot
 * broadcast schedules it again. Assertions read the platform's notification, alarm and preference
 * state through Robolectric shadows.
 */
package com.beltabex.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * One service instance is reused within a test, so its setters build up the next notification.
     */
    private final LocalNotificationService mService = new LocalNotificationService(mApp);
    private final AlarmManager mAlarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);

    /**
     * Returns the notification posted under an id, or null when none was shown.
     */
    private Notification shown(int id) {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Counts the notifications kept in shared preferences, parsed by the service's own reader.
     */
    private int kept() {
        return LocalNotificationService.getNotifications(mApp.getSharedPreferences("LocalNotifications", 0)).length();
    }

    private int schedule(String title, long time) throws Exception {
        // Ids come from the clock, so the pause keeps two schedules made in a row from getting the
        // same id.
        Thread.sleep(5); // ids are taken from the clock
        mService.setTitle(title);
        mService.setMessage("Come back");
        mService.setTime(time);
        return mService.create();
    }

    @Test
    public void notificationWithoutTimeIsShownNowWithTheAppsIcon() {
        mService.setTitle("Paper Mates");
        mService.setMessage("Your paper is ready");

        int id = mService.create();

        Notification notification = shown(id);
        assertEquals("Paper Mates", shadowOf(notification).getContentTitle());
        assertEquals("Your paper is ready", shadowOf(notification).getContentText());
        assertEquals(R.drawable.app_icon, notification.icon);
        // A notification shown at once is not kept and sets no alarm.
        assertEquals(0, kept());
        assertEquals(0, shadowOf(mAlarms).getScheduledAlarms().size());
    }

    @Test
    public void scheduledNotificationsAreShownWhenTheirAlarmFires() throws Exception {
        long now = System.currentTimeMillis();
        // Scheduled one and two minutes ahead, so the first alarm is the earlier one.
        int first = schedule("First", now + 60000);
        int second = schedule("Second", now + 120000);
        assertNotEquals(first, second);

        List<ScheduledAlarm> alarms = shadowOf(mAlarms).getScheduledAlarms();
        assertEquals(2, alarms.size());
        assertEquals(2, kept());
        assertNull(shown(first));
        // The next scheduled alarm is the earliest, here the first one at now plus 60000 ms.
        ScheduledAlarm alarm = shadowOf(mAlarms).getNextScheduledAlarm();
        assertEquals(now + 60000, alarm.getTriggerAtMs());

        // Sending the alarm's PendingIntent delivers a broadcast, which runs only once the main
        // looper is idled.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("First", shadowOf(shown(first)).getContentTitle());
        assertNull(shown(second));
        // The fired notification is shown and dropped from the kept list, while the second stays
        // kept and unshown.
        assertEquals(1, kept());
    }

    @Test
    public void cancelledNotificationsLoseTheirAlarms() throws Exception {
        long now = System.currentTimeMillis();
        int first = schedule("First", now + 60000);
        schedule("Second", now + 120000);
        schedule("Third", now + 180000);

        // Cancelling one id removes both its alarm and its kept entry, which leaves two of three.
        // The third argument is null here.
        LocalNotificationService.cancelScheduledNotification(mApp, first, null);
        assertEquals(2, shadowOf(mAlarms).getScheduledAlarms().size());
        assertEquals(2, kept());

        // Cancelling all removes every alarm and empties the kept list.
        LocalNotificationService.cancelAllScheduledNotifications(mApp);
        assertEquals(0, shadowOf(mAlarms).getScheduledAlarms().size());
        assertEquals(0, kept());
    }

    @Test
    public void afterRebootKeptNotificationsAreScheduledAgain() throws Exception {
        long now = System.currentTimeMillis();
        schedule("First", now + 60000);
        schedule("Second", now + 120000);
        for (ScheduledAlarm alarm : shadowOf(mAlarms).getScheduledAlarms()) {
            // Removing only the alarms leaves both notifications kept, and the boot handling below
            // uses that list.
            mAlarms.cancel(alarm.operation); // the system forgets alarms at a reboot
        }
        assertEquals(0, shadowOf(mAlarms).getScheduledAlarms().size());

        // The broadcast is limited to this package so that only the app's own receiver gets it.
        // After the looper is idled, both kept notifications have alarms again.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(mApp.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, shadowOf(mAlarms).getScheduledAlarms().size());
    }

    @Test
    public void namesThatAreNotResourcesGiveTheDefaults() {
        mService.setTitle("Paper Mates");
        // Names that match no resource must fall back to the app icon and the default notification
        // sound instead of failing.
        mService.setSound("no_such_sound");
        mService.setIconSmall("no_such_icon");
        mService.setIconLarge("no_such_icon");

        Notification notification = shown(mService.create());

        assertEquals(R.drawable.app_icon, notification.icon);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
    }
}

/*
 * Exercises AlarmHelper and AlarmReceiver against Robolectric's alarm and notification managers.
 * Scheduling stores a PendingIntent for a broadcast to AlarmReceiver; since the shadow never fires
 * it, tests read the saved intent back and pass it to onReceive themselves. Cases cover trigger
 * time and repeat interval, the request code, the notification built from the broadcast,
 * cancelling single or stored ids, and broadcasts the receiver must not turn into a notification.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tortanix.html.AgreementActivity;
import com.zentertain.unity.tortanix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The class name given here does not exist, yet scheduled broadcasts are still expected to
     * target AlarmReceiver.
     */
    private final AlarmHelper helper = new AlarmHelper(context, "no.such.Class");
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /**
     * Schedules an alarm for now and returns its broadcast intent; peek leaves the alarm in the
     * shadow's list so later checks still see it.
     */
    private Intent schedule(int id, long repeat) {
        helper.scheduleNotification(id, "Title", "Ticker", Calendar.getInstance(), repeat);
        return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
    }

    @Test
    public void scheduledNotificationIsDelivered() {
        Calendar time = Calendar.getInstance();
        helper.scheduleNotification(5, "Title", "Ticker", time, 0);
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(time.getTimeInMillis(), alarm.getTriggerAtMs());
        assertTrue(alarm.isAllowWhileIdle());
        ShadowPendingIntent operation = shadowOf(alarm.operation);
        // A PendingIntent matches only with the same request code, so cancelling id 5 has to
        // reproduce 1005.
        assertEquals(1005, operation.getRequestCode());
        Intent broadcast = operation.getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals(AlarmReceiver.ALARM_ACTION, broadcast.getAction());

        // Delivering the saved broadcast by hand creates the notification channel, named from the
        // channel_name string, and posts notification 5.
        new AlarmReceiver().onReceive(context, broadcast);
        assertEquals(context.getString(R.string.channel_name),
                notifications.getNotificationChannel(AlarmReceiver.CHANNEL_ID).getName());
        Notification shown = shadowOf(notifications).getNotification(5);
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ticker", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AppConfig.notifyIconRes, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        // Tapping the notification opens AgreementActivity with the id and a launch flag as string
        // extras, so the app starts through its agreement screen.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(AgreementActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("5", tap.getStringExtra("extra_tid"));
        assertEquals("true", tap.getStringExtra("extra_isLaunchFromThis"));
    }

    @Test
    public void repeatingNotificationRepeatsAtItsInterval() {
        // A repeat of 60000 ms becomes the alarm's interval.
        schedule(6, 60000);
        assertEquals(60000, alarms.getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void cancelRemovesTheScheduledAlarms() {
        schedule(5, 0);
        schedule(6, 0);
        // An unknown id such as "x" returns false; cancelling "5" returns true and leaves only
        // alarm 6.
        assertFalse(helper.cancelAlarm("x"));
        assertTrue(helper.cancelAlarm("5"));
        assertEquals(1, alarms.getScheduledAlarms().size());

        schedule(5, 0);
        SharedPreferences ids = context.getSharedPreferences("ids", 0);
        // Only the keys name alarms here; cancelAll removes both 5, scheduled again above, and 6,
        // leaving no alarm.
        ids.edit().putString("5", "").putString("6", "").commit();
        assertTrue(helper.cancelAll(ids));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void unScheduleRemovesAlarmsAndShownNotifications() {
        // Notification 7 is posted by delivering its broadcast while 99 is only scheduled;
        // unScheduleNotification must clear pending alarms and posted notifications alike.
        new AlarmReceiver().onReceive(context, schedule(7, 0));
        schedule(99, 0);
        helper.unScheduleNotification();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void receiverPostsNothingForABadIdOrAnotherTime() {
        Intent broadcast = schedule(5, 0);
        Calendar now = Calendar.getInstance();
        // A non-numeric id posts nothing, and neither do hour and minute extras moved off the
        // current time, e.g. at 14:50 they become 2:20; both offsets are taken modulo so they
        // always differ from now.
        new AlarmReceiver().onReceive(context, new Intent(broadcast).putExtra(AlarmReceiver.NOTIFICATION_ID, "five"));
        new AlarmReceiver().onReceive(context, new Intent(broadcast)
                .putExtra(AlarmReceiver.HOUR_OF_DAY, (now.get(Calendar.HOUR_OF_DAY) + 12) % 24)
                .putExtra(AlarmReceiver.MINUTE, (now.get(Calendar.MINUTE) + 30) % 60));
        assertEquals(0, shadowOf(notifications).size());
    }
}

/*
 * Schedules and cancels broadcast alarms that AlarmReceiver, or a receiver class named at
 * construction, turns into notifications. scheduleNotification packs text, id, due hour and minute
 * and icon ids into an intent and registers it with AlarmManager under request code id +
 * REQUEST_CODE_BASE. cancelAlarm, cancelAll and unScheduleNotification rebuild an intent with the
 * same receiver, action and request code, so the system matches and removes that alarm.
 */
package com.tortanix.core;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Map;

public class AlarmHelper
{
    private static final String TAG = "AlarmHelper";

    /**
     * Added to each notification id to form the PendingIntent request code; for example, id 5 uses
     * 1005. Scheduling and cancelling must use the same offset, or cancels match nothing.
     */
    private final int REQUEST_CODE_BASE = 1000;
    private final int MAX_NOTIFICATION_NUMBER = 100;

    private Context ctx;
    private Class<?> receiver;

    public AlarmHelper(Context ctx, String className)
    {
        this.ctx = ctx;
        // Falls back to AlarmReceiver when the named class can't be resolved, so intents always
        // target some receiver.
        receiver = Utils.GetClass(className);
        if (receiver == null)
            receiver = AlarmReceiver.class;
    }

    public boolean cancelAlarm(String param)
    {
        Intent intent = new Intent(this.ctx, receiver);
        // A PendingIntent is matched by component, action and request code, so these are the ones
        // scheduleNotification used for this id: ALARM_ACTION and id + REQUEST_CODE_BASE. An id
        // that is no number returns false.
        intent.setAction(AlarmReceiver.ALARM_ACTION);

        AlarmManager alarmManager = getAlarmManager();

        try
        {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, Integer.parseInt(param) + REQUEST_CODE_BASE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Each key in the preferences is taken as a notification id and cancelled, and the values are
     * ignored. A key that is no number only logs a false result, and the method returns true
     * regardless.
     */
    public boolean cancelAll(SharedPreferences notificationIdPreference)
    {
        Map<String, ?> allAlarms = notificationIdPreference.getAll();

        for (String id : allAlarms.keySet())
        {
            boolean result = cancelAlarm(id);
            Log.d("alarmhelper", "Canceling notification with id: " + id + " result: " + result);
        }

        return true;
    }

    private AlarmManager getAlarmManager()
    {
        return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * A repeatTime of 0 sets a one-shot alarm, and any other value is the repeat interval in
     * milliseconds. Because the PendingIntent uses FLAG_UPDATE_CURRENT with request code
     * notificationID + 1000, scheduling the same id again replaces the extras and the earlier
     * alarm.
     */
    public void scheduleNotification(final int notificationID,
                                     final String text, final String ticker,
                                     final Calendar time,
                                     final long repeatTime)
    {
        if (ctx == null)
        {
            Log.i(TAG, "scheduleNotification end, context is null.");
            return;
        }
        long switchOnTime = time.getTimeInMillis();

        int iHour = time.get(Calendar.HOUR_OF_DAY);
        int iMinute = time.get(Calendar.MINUTE);

        Intent intent = new Intent(ctx, receiver);
        intent.setAction(AlarmReceiver.ALARM_ACTION);
        intent.putExtra(AlarmReceiver.TITLE, text);
        intent.putExtra(AlarmReceiver.TICKER_TEXT, ticker);
        // Sent as a string, which the receiver parses back, dropping the alarm if it is no
        // integer.
        intent.putExtra(AlarmReceiver.NOTIFICATION_ID, String.valueOf
                (notificationID));
        intent.putExtra(AlarmReceiver.HOUR_OF_DAY, iHour);
        intent.putExtra(AlarmReceiver.MINUTE, iMinute);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            intent.putExtra(AlarmReceiver.SMALL_ICON_ID, AppConfig.notifyIconRes);
        } else
        {
            intent.putExtra(AlarmReceiver.SMALL_ICON_ID, AppConfig.appIconRes);
        }
        intent.putExtra(AlarmReceiver.LARGE_ICON_ID, AppConfig.appIconRes);

        AlarmManager am = (AlarmManager) ctx.getSystemService
                (Context.ALARM_SERVICE);

        PendingIntent pIntent = PendingIntent.getBroadcast(ctx,
                notificationID + REQUEST_CODE_BASE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // setExactAndAllowWhileIdle lets the one-shot alarm fire during Doze, and setExact avoids
        // the batching that plain set gets from KitKat on.
        if (repeatTime == 0)
        {
            int currentAPIVersion = Build.VERSION.SDK_INT;
            if (currentAPIVersion >= Build.VERSION_CODES.M)
            {
                // exists Doze and App Standby for Power saving.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, switchOnTime, pIntent);
            } else if (currentAPIVersion >= Build.VERSION_CODES.KITKAT)
            {
                am.setExact(AlarmManager.RTC_WAKEUP, switchOnTime, pIntent);
            } else
            {
                am.set(AlarmManager.RTC_WAKEUP, switchOnTime, pIntent);
            }
        } else
        {
            // Repeating alarms are inexact, so the system may shift them to batch wakeups.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, switchOnTime,
                    repeatTime, pIntent);
        }

        Log.i(TAG, "scheduleNotification end. " + switchOnTime);
    }

    public void unScheduleNotification()
    {
        Log.i(TAG, "unScheduleNotification start");

        NotificationManager nMgr = (NotificationManager) this.ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();

        AlarmManager am = (AlarmManager) this.ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this.ctx, receiver);
        intent.setAction(AlarmReceiver.ALARM_ACTION);
        // Extras are not part of PendingIntent matching, so request codes 1000 to 1099 match
        // alarms scheduled for ids 0 to 99. Ids outside that range stay scheduled.
        for (int i = 0; i < MAX_NOTIFICATION_NUMBER; i++)
        {
            PendingIntent pIntent = PendingIntent.getBroadcast(this.ctx,
                    i + REQUEST_CODE_BASE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            if (pIntent != null)
            {
                am.cancel(pIntent);
            }
        }
        //取消以前未取消完的分批推送通知

        Log.i(TAG, "unScheduleNotification end.");
    }

}

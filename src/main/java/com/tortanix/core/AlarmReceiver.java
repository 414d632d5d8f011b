/*
 * Turns an alarm broadcast from AlarmHelper into a status-bar notification. onReceive reads title,
 * ticker, id, due hour and minute and icon ids from the extras, and drops the alarm when the id is
 * no integer or the time check fails. Otherwise it builds a launcher intent for the app's main
 * activity carrying the id and the current time. The notification goes to the CHANNEL_ID channel
 * and is posted under the parsed id, so a later alarm with the same id replaces it.
 */
package com.tortanix.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zentertain.unity.tortanix.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * These keys are shared with AlarmHelper, which writes the extras. Renaming one on either side
     * makes the receiver read defaults: null strings and 0 ints.
     */
    public static final String ALARM_ACTION = "AlarmAction";
    public static final String TITLE = "ALARM_TITLE";
    public static final String TICKER_TEXT = "ALARM_TICKER";
    public static final String SMALL_ICON_ID = "SMALL_ICON_ID";
    public static final String LARGE_ICON_ID = "LARGE_ICON_ID";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String HOUR_OF_DAY = "HOUR_OF_DAY";
    public static final String MINUTE = "MINUTES";
    public static final String CHANNEL_ID = "LocalNotification";

    private final String TAG = "AlarmReceiver";

    public AlarmReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "AlarmReceiver invoked!");

        String tid = "", localNTime = "";

        Bundle bundle = intent.getExtras();
        NotificationManager notificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        String strTitle = bundle.getString(TITLE);
        String strText = bundle.getString(TICKER_TEXT);
        String strTid = bundle.getString(NOTIFICATION_ID);

        int iTid = -1;
        // Integer.parseInt also throws NumberFormatException on null, so a missing id ends the
        // method here too.
        try
        {
            iTid = Integer.parseInt(strTid);
        } catch (NumberFormatException ex)
        {
            Log.d(TAG, "the notification id (\"" + (strTid == null ? "null" : strTid) + "\") is in wrong format.");
            return;
        }

        Calendar c = Calendar.getInstance();
        // getInt returns 0 for a missing key, so an intent without these extras looks planned for
        // 00:00.
        int intHour = bundle.getInt(HOUR_OF_DAY);
        int intMinute = bundle.getInt(MINUTE);

        int iCurrentHour = c.get(Calendar.HOUR_OF_DAY);//时

        int iCurrentMinute = c.get(Calendar.MINUTE);//分

        int smallIconId = bundle.getInt(SMALL_ICON_ID);
        int largeIconId = bundle.getInt(LARGE_ICON_ID);

        // A match of either the hour or the minute is enough. An alarm planned for 09:30 that
        // arrives at 09:45 is shown because the hours match, while one arriving at 10:15 is logged
        // and dropped.
        if ((iCurrentHour == intHour) || (iCurrentMinute == intMinute))
        {
            // The class name comes from this package's launch intent, so tapping opens whatever
            // activity the manifest marks as launcher.
            String className =
                    context.getPackageManager().
                            getLaunchIntentForPackage(context.getPackageName())
                            .getComponent().getClassName();

            if (className == null)
            {
                Log.e(TAG, "main activity class name is null.");
                return;
            }

            Class<?> activity = null;
            try
            {
                activity = Class.forName(className);
            } catch (Exception e)
            {
                Log.e(TAG, "can not find the main activity class.");
            }

            if (activity == null)
            {
                Log.e(TAG, "main activity class is null.");
                return;
            }

            Intent intentAct = new Intent(context, activity);
            intentAct.setAction(Intent.ACTION_MAIN);
            intentAct.addCategory(Intent.CATEGORY_LAUNCHER);
            // With SINGLE_TOP and CLEAR_TOP, a running main activity is brought to front and gets
            // the intent through onNewIntent rather than a new copy being stacked.
            intentAct.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            tid = (strTid == null) ? "" : strTid;

            // HH is the 24-hour clock. Notification and launch time get the same value.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            localNTime = simpleDateFormat.format(new Date());
            localNTime = (localNTime == null) ? "" : localNTime;

            intentAct.putExtra("extra_tid", tid);
            intentAct.putExtra("extra_notificationTime", localNTime);
            intentAct.putExtra("extra_launchTime", localNTime);

            // All these extras, including this flag, are strings and must be read back as strings.
            intentAct.putExtra("extra_isLaunchFromThis", "true");

            // The request code is the notification id, so each shown notification keeps its own
            // content PendingIntent and extras; a new one with the same id replaces them.
            PendingIntent pIntent = PendingIntent.getActivity(context, iTid,
                    intentAct, PendingIntent.FLAG_CANCEL_CURRENT);

            // Runs before the builder so the channel exists when the notification is posted on
            // Oreo and later.
            createNotificationChannel(context, intent);
            Resources appRes = context.getResources();
            Bitmap largeIcon = BitmapFactory.decodeResource(appRes, largeIconId);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setSmallIcon(smallIconId);
            // setAutoCancel removes the notification when tapped. DEFAULT_SOUND plays the default
            // sound only, without default vibration or lights.
            builder.setLargeIcon(largeIcon)
                    .setTicker(strText)
                    .setContentIntent(pIntent)
                    .setContentTitle(strTitle)
                    .setContentText(strText)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true);

            Notification notificationInternal = builder.getNotification();
            // Posting under iTid, the same number used as the content intent's request code,
            // replaces any notification still shown for that id.
            notificationManager.notify(iTid, notificationInternal);
        } else
        {
            Log.d(TAG, "ignoring alarm since it is due：" +
                    String.format(" %d  %d %d  %d",
                            iCurrentHour, intHour,
                            iCurrentMinute, intMinute));
        }
    }

    /**
     * Called for every shown alarm; registering an existing CHANNEL_ID again does not create a
     * second channel.
     */
    private void createNotificationChannel(Context context, Intent intent)
    {
        //for oreo Android O version and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}

/*
 * Drives the app under Robolectric, which only records started intents, so each screen is built by
 * hand from the intent its predecessor recorded. The chain runs launcher, HTML dialog, simulated
 * accept, then the Unity activity, and the later calls all share that game activity. Messages
 * ChannelManager sends to the game are read back from the log under the tag UnityPlayer, and each
 * step prints rather than asserts.
 */
package com.tortanix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.tortanix.channel.framework.ChannelManager;
import com.tortanix.core.AlarmHelper;
import com.tortanix.core.FloatingWindowManager;
import com.tortanix.core.NativeGallery;
import com.tortanix.core.UtilsListener;
import com.tortanix.html.AgreementActivity;
import com.tortanix.html.ZenHTMLActivity;
import com.zentertain.unity.tortanix.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android would, accepts the agreement page, and then calls each job once as
 * the Unity game's scripts would, printing what came back. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Runs the activity through create, start and resume with the recorded intent, so it behaves
     * as if Android had launched it; the class name is printed first.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        System.out.println("started " + intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Prints every game message logged since the last clear, then clears the log so the next group
     * of calls prints only its own messages.
     */
    private static void printGameMessages() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("game receives " + item.msg);
        }
        ShadowLog.clear();
    }

    @Test
    public void start() throws Exception {
        // Setting up the launcher records its first start, the HTML dialog, without running it.
        AgreementActivity launcher = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        ZenHTMLActivity dialog = start(ZenHTMLActivity.class, shadowOf(launcher).getNextStartedActivity());
        WebView page = dialog.findViewById(R.id.webview);
        System.out.println("page " + shadowOf(page).getLastLoadedUrl() + ": Accept");
        ((ZenHTMLActivity) shadowOf(page).getJavascriptInterface("app")).callAndroid("{\"key\":\"accept\",\"isRecordOnlyOnce\":true}");
        // The accept click made the launcher record a second start, the Unity activity; clearing
        // the log afterwards drops startup messages so only channel results print.
        Activity game = start(com.zentertain.unity.tortanix.UnityPlayerActivity.class, shadowOf(launcher).getNextStartedActivity());
        ShadowLog.clear();

        ChannelManager channel = ChannelManager.getInstance();
        // This is the same activity checkInit falls back on through Utils.getActivity, so init and
        // any later checkInit agree.
        channel.init(UnityPlayer.currentActivity);
        channel.login();
        // The amount is a whole number in a string; ChannelManagerTest expects a fractional amount
        // such as 6.5 to fail before the SDK is asked.
        channel.pay("{\"cpOrderId\":\"A1\",\"extInfo\":\"gems\",\"amount\":\"6\"}");
        printGameMessages();

        // Schedules notification id 5 for the current moment with a repeat interval of 0.
        new AlarmHelper(game, "com.tortanix.core.AlarmReceiver").scheduleNotification(5, "Daily reward", "Come back", Calendar.getInstance(), 0);
        // The shadow alarm manager never fires alarms itself, so the pending broadcast is sent by
        // hand and the main looper idled to deliver it before the notification is read back.
        shadowOf(game.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(game.getSystemService(NotificationManager.class)).getNotification(5);
        System.out.println("notification 5 shown: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT));

        // Granting the write permission first lets saveMedia copy straight away; without it,
        // NativeGalleryTest shows it requests the permission instead.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File shot = new File(game.getCacheDir(), "shot.png");
        Files.write(shot.toPath(), new byte[]{1, 2, 3});
        // The save answers through the listener rather than a return value, so the latch holds the
        // run until either callback counts it down.
        CountDownLatch saved = new CountDownLatch(1);
        NativeGallery.saveMedia("Tortanix", shot.getPath(), true, new UtilsListener() {
            public void onSucceedInSavingToGallery(boolean isImage) { System.out.println("gallery: saved " + shot.getName()); saved.countDown(); }
            public void onFailedToSaveToGallery(boolean isImage) { System.out.println("gallery: save failed"); saved.countDown(); }
            public void onSucceedInGrantingPermissionToGallery() { }
            public void onFailedToGrantPermissionToGallery() { }
        });
        // Gives up after five seconds without a callback and carries on either way.
        saved.await(5, TimeUnit.SECONDS);

        // The two prints should show true, then false once the window is removed.
        FloatingWindowManager.createSmallWindow(game, "Now", "Daily reward ready", "Later", "Open");
        System.out.println("floating window showing: " + FloatingWindowManager.isWindowShowing());
        FloatingWindowManager.removeSmallWindow(game);
        System.out.println("floating window showing: " + FloatingWindowManager.isWindowShowing());
    }
}

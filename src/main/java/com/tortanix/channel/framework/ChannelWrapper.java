package com.tortanix.channel.framework;

import android.app.Activity;
import android.os.Process;

public class ChannelWrapper {
    /**
     * Closes the game: finishes the activity and kills the app's process.
     */
    public static void exitGameProcess(Activity activity) {
        activity.finish();
        Process.killProcess(Process.myPid());
    }
}

package com.tortanix.core;

import com.zentertain.unity.tortanix.R;

/**
 * Icons used by local notifications.
 */
public class AppConfig
{
    public static int notifyIconRes = R.drawable.notify_icon;
    public static int appIconRes = R.drawable.app_icon;
}

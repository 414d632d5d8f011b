/*
 * Exposes tracking entry points for initialization, user ID, purchase, level and custom events,
 * but every method body is empty, so each call does nothing.
 */
package com.tortanix.tracking.bytedance;

import android.content.Context;

public class RangersAppLogTracking {
    /**
     * Nothing is kept here, so other calls do not depend on initialize running first.
     */
    public static void initialize(Context context, String appId, String channel, String appName, boolean debugEnabled) {}

    public static void setUserUniqueID(String key) {}

    public static void purchaseEventWithContentType(String contentType, String contentName, String diamond, int price, String diamond1, String currency, int price1, boolean success) {}

    public static void updateLevelEventWithLevel(int level) {}

    public static void customEvent(String evt_name, String param) {}
}

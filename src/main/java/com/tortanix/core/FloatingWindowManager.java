/*
 * Keeps at most one floating overlay window on screen, held in static fields that every caller
 * shares. createSmallWindow first removes any existing window, then builds a
 * FloatingWindowSmallView from the four strings and attaches it through a WindowManager fetched
 * once. removeSmallWindow detaches the view and clears the reference, and isWindowShowing and
 * updateTextView rely on that reference.
 */
package com.tortanix.core;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.zentertain.unity.tortanix.R;

public class FloatingWindowManager {

    /**
     * 小悬浮窗View的实例
     */
    private static FloatingWindowSmallView smallWindow;

    /**
     * 小悬浮窗View的参数
     */
    private static LayoutParams smallWindowParams;

    /**
     * 用于控制在屏幕上添加或移除悬浮窗
     */
    private static WindowManager mWindowManager;

    private static ActivityManager mActivityManager;

    private static AnimationDrawable anim;

    /**
     * 创建一个小悬浮窗。
     *
     * @param context
     *            必须为应用程序的Context.
     */
    public static void createSmallWindow(Context context, String start, String content, String left, String right) {
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();

        // Removal always leaves smallWindow null, so the check below passes and a fresh view
        // replaces the old one instead of a second overlay being stacked.
        removeSmallWindow(context);

        if (smallWindow == null) {
            smallWindow = new FloatingWindowSmallView(context, start, content, left, right);
            // The layout params are built once and reused, so later windows keep the width taken
            // from the first call's screen width.
            if (smallWindowParams == null) {
                smallWindowParams = new LayoutParams();
                // TYPE_PHONE draws above other apps. NOT_FOCUSABLE leaves key input to the window
                // behind, and NOT_TOUCH_MODAL lets touches outside the view reach it.
                smallWindowParams.type = LayoutParams.TYPE_PHONE;
                smallWindowParams.format = PixelFormat.RGBA_8888;
                smallWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_NOT_FOCUSABLE;
                smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                smallWindowParams.width = screenWidth;
                smallWindowParams.height = FloatingWindowSmallView.viewHeight;
                smallWindowParams.x = screenWidth;
                smallWindowParams.y = 0;
            }
            smallWindow.setParams(smallWindowParams);
            windowManager.addView(smallWindow, smallWindowParams);

        }
    }


    /**
     * 将小悬浮窗从屏幕上移除。
     *
     * @param context
     *            必须为应用程序的Context.
     */
    public static void removeSmallWindow(Context context) {
        // A failure from removeView, such as a view no longer attached, is swallowed. finally
        // clears the reference either way, so isWindowShowing reports false afterwards.
        try {
            if (smallWindow != null) {
                WindowManager windowManager = getWindowManager(context);
                windowManager.removeView(smallWindow);
                smallWindow = null;
            }
        }catch (Exception ex)
        {

        }
        finally {
            smallWindow = null;
        }
    }

    /**
     * 更新小悬浮窗的TextView上的文字。
     *
     * @param context
     *            可传入应用程序上下文。
     */
    public static void updateTextView(Context context) {
        if (smallWindow != null) {
            TextView contentText = smallWindow
                    .findViewById(R.id.content_text);
            // Sets fixed text, and does nothing when no window is shown.
            contentText.setText("This is a window");
        }
    }

    public static boolean isWindowShowing() {
        return smallWindow != null;
    }

    /**
     * 如果WindowManager还未创建，则创建一个新的WindowManager返回。否则返回当前已创建的WindowManager。
     *
     * @param context
     *            必须为应用程序的Context.
     * @return WindowManager的实例，用于控制在屏幕上添加或移除悬浮窗。
     */
    private static WindowManager getWindowManager(Context context) {
        // Cached statically: the first context's window manager serves all later calls, even those
        // given another context.
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    /**
     * 如果ActivityManager还未创建，则创建一个新的ActivityManager返回。否则返回当前已创建的ActivityManager。
     *
     * @param context
     *            可传入应用程序上下文。
     * @return ActivityManager的实例
     */
    private static ActivityManager getActivityManager(Context context) {
        // Cached the same way, so the first context passed decides which service instance is kept.
        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
        }
        return mActivityManager;
    }
}

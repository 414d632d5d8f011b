/*
 * Follows one floating window through FloatingWindowManager's static calls on the application
 * context, reading the added views and their layout params from Robolectric's window manager
 * shadow. Creating twice must replace rather than stack windows, updating must rewrite the content
 * text, and removing twice must leave no window and raise nothing.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zentertain.unity.tortanix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowManagerTest {
    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void windowIsCreatedReplacedUpdatedAndRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(windowManager);

        FloatingWindowManager.createSmallWindow(context, "Old", "Old", "Old", "Old");
        // The second create replaces the first, so one view is registered and it shows the new
        // texts.
        FloatingWindowManager.createSmallWindow(context, "Now", "Daily reward ready", "Later", "Open");
        assertEquals(1, shadow.getViews().size());
        View window = shadow.getViews().get(0);
        assertEquals("Now", text(window, R.id.start_text));
        assertEquals("Daily reward ready", text(window, R.id.content_text));
        assertEquals("Later", text(window, R.id.left_text));
        assertEquals("Open", text(window, R.id.right_text));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // The window is a TYPE_PHONE overlay as wide as the display, and its height is the static
        // viewHeight the small view read from its layout, which must be positive.
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params.type);
        assertEquals(windowManager.getDefaultDisplay().getWidth(), params.width);
        assertTrue(params.height > 0);
        assertEquals(FloatingWindowSmallView.viewHeight, params.height);
        assertTrue(FloatingWindowManager.isWindowShowing());

        // updateTextView takes no text, so the content line is expected to become the fixed text
        // it writes.
        FloatingWindowManager.updateTextView(context);
        assertEquals("This is a window", text(window, R.id.content_text));

        FloatingWindowManager.removeSmallWindow(context);
        // A second remove with no window showing must not throw.
        FloatingWindowManager.removeSmallWindow(context);
        assertTrue(shadow.getViews().isEmpty());
        assertFalse(FloatingWindowManager.isWindowShowing());
    }
}

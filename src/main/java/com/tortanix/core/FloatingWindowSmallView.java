/*
 * Inflates the small floating-window layout into this LinearLayout and fills its four text views
 * from the constructor arguments. The height declared in the layout is copied into a static field,
 * where the window's layout params can read it, and setParams keeps the params given for the
 * window.
 */
package com.tortanix.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentertain.unity.tortanix.R;

/**
 * The small floating window: one line with the start, content, left and right texts.
 */
public class FloatingWindowSmallView extends LinearLayout {

    /**
     * 小悬浮窗的高度，取自布局
     */
    public static int viewHeight;

    private WindowManager.LayoutParams mParams;

    public FloatingWindowSmallView(Context context, String start, String content, String left, String right) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.floating_window_small, this);
        View view = findViewById(R.id.small_window_layout);
        // Every construction overwrites this shared value, so it holds the height of whichever
        // view was built last.
        viewHeight = view.getLayoutParams().height;
        ((TextView) findViewById(R.id.start_text)).setText(start);
        ((TextView) findViewById(R.id.content_text)).setText(content);
        ((TextView) findViewById(R.id.left_text)).setText(left);
        ((TextView) findViewById(R.id.right_text)).setText(right);
    }

    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }
}

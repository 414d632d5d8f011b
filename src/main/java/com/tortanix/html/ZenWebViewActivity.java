/*
 * Opens a full-screen WebView activity on a given URL: showWebViewActivity puts the URL into an
 * intent extra, and onCreate makes a WebView the whole content and loads that extra.
 */
package com.tortanix.html;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a web page, such as a link followed in the HTML dialog.
 */
public class ZenWebViewActivity extends Activity {
    /**
     * The launcher and onCreate must use this same key, or onCreate would read null.
     */
    private static final String EXTRA_URL = "url";

    public static void showWebViewActivity(Activity activity, String url) {
        Intent intent = new Intent(activity, ZenWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webview = new WebView(this);
        setContentView(webview);
        webview.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}

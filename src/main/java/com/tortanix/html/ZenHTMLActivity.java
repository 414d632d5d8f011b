/*
 * Shows an HTML page in a WebView inside its own activity and reports the page's choice back to a
 * caller's listener. showHTMLDialog checks the path and a once-only record in SharedPreferences,
 * stores the listener in a static map under a fresh numeric key, and starts this activity with the
 * URL and key as extras. The activity loads the URL with JavaScript on and exposes itself to the
 * page as "app", so the page's callAndroid calls reach the listener and can record the URL as
 * shown. onDestroy drops the listener entry, and clearHTMLDialogStorage erases the shown record.
 */
package com.tortanix.html;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortanix.core.Utils;
import com.zentertain.unity.tortanix.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ZenHTMLActivity extends Activity {
    WebView webview;
    private static final String TAG = "ZenHTMLActivity";
    public static final String CORE_PREF = "zencore_pref";
    public static final String ZEN_CORE_HTML_SHOWN = "com.zen.core.html.shown";

    public static final String JS_PARAM_KEY = "key";
    public static final String JS_PARAM_RECORD_ONCE = "isRecordOnlyOnce";

    /**
     * Intents carry only the key string, so the listener object stays here until the page's
     * activity is destroyed.
     */
    private static Map<String, ZenHTMLListener> listenerMap = new HashMap<>();

    /**
     * Only ever incremented, so each showHTMLDialog call in a process gets a new key; it is not
     * persisted.
     */
    private static int listenerKey = 0;

    private String url;
    private String listener;
    private String htmlPath;

    public static boolean showHTMLDialog(Activity activity, boolean isAssets, String path, ZenHTMLListener listener) {
        String url;
        if (isAssets) {
            url = "file:///android_asset/" + path;
        } else {
            url = path;
        }

        if (url != null && !url.isEmpty()) {
            if (isAssets) {
                // ファイルの存在をチェック
                if (!Utils.isFileExist(path, activity.getResources())) {
                    Log.i(TAG, "HTMLDialog local html file not exists : " + url);
                    return false;
                }
            }

            // 一回のみの場合は表示済か確認
            if (isHTMLDialogShownInOnlyOnceMode(activity, url)) {
                Log.i(TAG, "HTMLDialog is already shown : " + url);
                return false;
            }

            // リスナーを保存
            final String listenerKeyStr = String.valueOf(++listenerKey);
            // With listenerKey at 0, the first call stores the listener under "1".
            listenerMap.put(listenerKeyStr, listener);

            // Dialog表示
            final String finalUrl = url;
            // Starting the activity on the UI thread lets callers run on any thread; true is
            // returned before the activity actually starts.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, ZenHTMLActivity.class);
                    intent.putExtra("url", finalUrl);
                    intent.putExtra("listener", listenerKeyStr);
                    activity.startActivity(intent);
                }
            });
            return true;
        } else {
            Log.i(TAG, "HTMLDialog fileName is empty.");
        }
        return false;
    }

    /**
     * Entries are whole URLs, so the same asset path always matches the same record; with no
     * stored set the answer is false.
     */
    public static boolean isHTMLDialogShownInOnlyOnceMode(Activity activity, String url) {
        SharedPreferences preferences = activity.getSharedPreferences(CORE_PREF, MODE_PRIVATE);
        Set<String> shownSet = preferences.getStringSet(ZEN_CORE_HTML_SHOWN, null);
        if (shownSet != null && shownSet.contains(url)) {
            return true;
        }
        return false;
    }

    public static void clearHTMLDialogStorage(Activity activity) {
        SharedPreferences shownInfoSharedPreferences = activity.getSharedPreferences(CORE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shownInfoSharedPreferences.edit();
        editor.remove(ZEN_CORE_HTML_SHOWN);
        // commit writes synchronously, unlike the apply used when recording a URL.
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zen_html);

        webview = findViewById(R.id.webview);

        this.webView();
    }

    private void webView() {
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        webview.setOverScrollMode(WebView.OVER_SCROLL_ALWAYS);


        webview.setWebViewClient(new MyWebViewClient());
        webview.setBackgroundColor(Color.TRANSPARENT);

        Bundle bundle = ZenHTMLActivity.this.getIntent().getExtras();
        // Started without extras or without a url, the activity closes at once because there is
        // nothing to load.
        if (bundle == null) {
            finish();
            return;
        }

        url = bundle.getString("url", null);
        if (url == null) {
            finish();
            return;
        }
        listener = bundle.getString("listener");
        htmlPath = getHtmlPath();
        // The page reaches annotated methods as window.app, for example app.callAndroid(json).
        webview.addJavascriptInterface(this, "app");
        webview.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back only steps through the WebView's history; with none left the press is ignored and
        // the activity stays open.
        if (webview.canGoBack()) {
            webview.goBack();
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void callAndroid(String json) {
        try {
            // Messages are dropped when the key is no longer registered, for example after
            // onDestroy or once the static map is emptied in a new process.
            if (!json.isEmpty() && listenerMap.containsKey(listener) && listenerMap.get(listener) != null) {
                Log.d(TAG, "callAndroid:" + json);
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has(JS_PARAM_KEY)) {
                    String key = jsonObject.getString(JS_PARAM_KEY);
                    // The listener runs on the WebView's JavaScript bridge thread, not the UI
                    // thread, and runs before the once-only flag is read.
                    listenerMap.get(listener).onHTMLResult(key, this);
                }
                if (jsonObject.has(JS_PARAM_RECORD_ONCE)) {
                    Object object = jsonObject.get(JS_PARAM_RECORD_ONCE);
                    // getBoolean accepts true, false or those words as strings; any other value
                    // throws a JSONException caught below, after the listener has already run. For
                    // {"key":"accept","isRecordOnlyOnce":true} the listener gets "accept" and the
                    // URL is recorded, so later showHTMLDialog calls for it return false.
                    if (object != null && !jsonObject.isNull(JS_PARAM_RECORD_ONCE)) {
                        if (jsonObject.getBoolean(JS_PARAM_RECORD_ONCE)) {
                            SharedPreferences shownInfoSharedPreferences = getSharedPreferences(CORE_PREF, MODE_PRIVATE);
                            // The set returned by getStringSet must not be modified, so a copy is
                            // changed and written back.
                            Set<String> shownSet = new HashSet<>(shownInfoSharedPreferences.getStringSet(ZEN_CORE_HTML_SHOWN, new HashSet<String>()));
                            shownSet.add(url);
                            SharedPreferences.Editor editor = shownInfoSharedPreferences.edit();
                            editor.putStringSet(ZEN_CORE_HTML_SHOWN, shownSet);
                            editor.apply();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // listener is null when the activity closed early for lack of extras.
        if (listener != null) {
            listenerMap.remove(listener);
        }
        super.onDestroy();
    }

    private String getHtmlPath() {
        try {
            if (url != null) {
                return Uri.parse(url).getLastPathSegment();
            }
        } catch (Exception e) {
            Log.e(TAG, "getHtmlPath failed : " + url);
        }
        return null;
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView loading the link itself, so every navigation the
            // page starts goes to ZenWebViewActivity instead.
            ZenWebViewActivity.showWebViewActivity(ZenHTMLActivity.this, url);
            return true;
        }
    }
}

/*
 * Decides at startup whether to show an HTML agreement page before handing off to the game's main
 * activity. It looks up a dialog class and a listener interface by name, using the first candidate
 * of each that loads. If both load, it calls the static showHTMLDialog reflectively with a dynamic
 * proxy as the listener. A missing class, a false result or any exception instead starts the
 * package's UnityPlayerActivity and finishes this activity.
 */
package com.tortanix.html;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AgreementActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] ZenHTMLActivityPathArray = new String[]{
                "com.zen.core.ui.ZenHTMLActivity",
                "com.tortanix.html.ZenHTMLActivity"
        };

        String[] ZenHTMLActivityListenerArray = new String[]{
                "com.zen.core.ZenHTMLListener",
                "com.tortanix.html.ZenHTMLListener"
        };

        Class zenHTMLActivityClass = null;
        Class zenHTMLActivityListenerClass = null;
        // A failed Class.forName leaves the variable null, so the loop tries the next name, and
        // the com.zen.core name wins when both exist.
        for (String ZenHTMLActivityPath : ZenHTMLActivityPathArray) {
            try {
                zenHTMLActivityClass = Class.forName(ZenHTMLActivityPath);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            if (zenHTMLActivityClass != null) {
                break;
            }
        }

        for (String ZenHTMLActivityListenerPath : ZenHTMLActivityListenerArray) {
            try {
                zenHTMLActivityListenerClass = Class.forName(ZenHTMLActivityListenerPath);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            if (zenHTMLActivityListenerClass != null) {
                break;
            }
        }

        // Without both classes the reflective call below cannot be built, so the game starts
        // directly.
        if (zenHTMLActivityClass == null || zenHTMLActivityListenerClass == null) {
            HandleActivity();
            return;
        }

        try {
            // getMethod needs these exact parameter types; a mismatch throws
            // NoSuchMethodException, which the catch below turns into the direct-start path.
            Method showHTMLDialog = zenHTMLActivityClass.getMethod("showHTMLDialog", Activity.class, boolean.class, String.class, zenHTMLActivityListenerClass);
            ZenHTMLListenerHandler zenHTMLListenerHandler = new ZenHTMLListenerHandler();
            Object listener = Proxy.newProxyInstance(zenHTMLActivityListenerClass.getClassLoader(), new Class[]{zenHTMLActivityListenerClass},
                    zenHTMLListenerHandler);

            // The receiver is null because the method is static; isAssets true makes the path
            // relative to the APK's assets.
            boolean result = (boolean) showHTMLDialog.invoke(null, this, true, "html/html_dialog_android.html", listener);
            if (!result) {
                HandleActivity();
            }
        } catch (Exception e) {
            e.printStackTrace();
            HandleActivity();
        }
    }

    private void HandleActivity() {
        startUnityActivity();
        finish();
    }

    public class ZenHTMLListenerHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            // The proxy sends every interface method call here, and a two-argument call is taken
            // as onHTMLResult(resultKey, activity). Only "accept" starts the game; any other
            // non-empty key, such as "decline", closes both activities without starting it, and an
            // empty key does nothing.
            if (args.length == 2) {
                String key = (String) args[0];
                Activity activity = (Activity) args[1];
                if (!TextUtils.isEmpty(key)) {
                    if ("accept".equals(key)) {
                        startUnityActivity();
                    }
                    activity.finish();
                    AgreementActivity.this.finish();
                }
            } else {
                HandleActivity();
            }
            return null;
        }
    }

    private void startUnityActivity() {
        // Reuses the launching intent, so its action and extras carry over and only the component
        // is replaced: package name P gives component P/P.UnityPlayerActivity.
        Intent intent = getIntent();
        String target = getApplicationContext().getPackageName();
        String mainClass = target + ".UnityPlayerActivity";
        Log.d("AgreementActivity", "mainClass:" + mainClass);
        ComponentName cn = new ComponentName(target, mainClass);
        intent.setComponent(cn);
        startActivity(intent);
    }
}

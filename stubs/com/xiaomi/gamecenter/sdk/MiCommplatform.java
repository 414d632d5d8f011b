// Stand-in for the Xiaomi game-center SDK (sign-in and billing are not had here). Each call is
// logged and answered at once: login signed in, payment unpaid, the exit dialog confirmed.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    private static final MiCommplatform INSTANCE = new MiCommplatform();

    /** The codes the next calls answer with: 0 signed in, -18003 payment failed, 10001 exit confirmed. */
    public static int loginCode = 0;
    public static int payCode = -18003;
    public static int exitCode = 10001;

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public void onUserAgreed(Activity activity) {
        Log.i(TAG, "onUserAgreed");
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        Log.i(TAG, "miLogin " + loginCode);
        listener.finishLoginProcess(loginCode, loginCode == 0 ? new MiAccountInfo() : null);
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        Log.i(TAG, "miUniPay " + payCode);
        listener.finishPayProcess(payCode);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        Log.i(TAG, "miAppExit " + exitCode);
        listener.onExit(exitCode);
    }
}

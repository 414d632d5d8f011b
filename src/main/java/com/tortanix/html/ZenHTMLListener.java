/*
 * Receives the page's result key together with the showing activity, which the receiver may
 * finish.
 */
package com.tortanix.html;

import android.app.Activity;

public interface ZenHTMLListener {
    void onHTMLResult(String resultKey, Activity activity);
}

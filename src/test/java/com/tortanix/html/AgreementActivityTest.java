/*
 * Tests the launch flow: AgreementActivity starts ZenHTMLActivity on the bundled agreement page,
 * and the page's answer, sent through its JavaScript interface named app, decides whether
 * UnityPlayerActivity starts. Accepting in only-once mode is stored, so later launches skip the
 * page until clearHTMLDialogStorage runs. Further cases check that empty or missing pages are
 * refused, that dialogs shown off the main thread keep separate listeners, and that links open
 * ZenWebViewActivity.
 */
package com.tortanix.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zentertain.unity.tortanix.R;
import com.zentertain.unity.tortanix.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {
    /**
     * The asset URL AgreementActivity is expected to open.
     */
    private static final String PAGE = "file:///android_asset/html/html_dialog_android.html";

    private AgreementActivity agreement;

    /** Launches the app as Android does; returns the agreement page's screen, or null. */
    private ZenHTMLActivity launch() {
        // Level 3 is passed in so the test can see it carried on to the Unity activity.
        agreement = Robolectric.buildActivity(AgreementActivity.class, new Intent().putExtra("level", 3)).setup().get();
        // Peeking leaves the start queued, so when the page is skipped null is returned and the
        // caller can still read that start.
        Intent next = shadowOf(agreement).peekNextStartedActivity();
        if (!ZenHTMLActivity.class.getName().equals(next.getComponent().getClassName())) {
            return null;
        }
        // Removes the dialog intent from the queue so the next getNextStartedActivity returns what
        // the dialog's answer starts.
        shadowOf(agreement).getNextStartedActivity();
        assertEquals(PAGE, next.getStringExtra("url"));
        return Robolectric.buildActivity(ZenHTMLActivity.class, next).setup().get();
    }

    private static ShadowWebView page(ZenHTMLActivity dialog) {
        return shadowOf((WebView) dialog.findViewById(R.id.webview));
    }

    /**
     * Calls the page's Java bridge directly with the JSON a button would send.
     */
    private static void click(ZenHTMLActivity dialog, String json) {
        ((ZenHTMLActivity) page(dialog).getJavascriptInterface("app")).callAndroid(json);
    }

    @Test
    public void acceptStartsUnityOnceAndIsRememberedUntilCleared() {
        ZenHTMLActivity dialog = launch();
        assertEquals(PAGE, page(dialog).getLastLoadedUrl());

        // With isRecordOnlyOnce true the acceptance is stored; the launcher starts Unity with
        // level 3, and both screens finish.
        click(dialog, "{\"key\":\"accept\",\"isRecordOnlyOnce\":true}");
        Intent unity = shadowOf(agreement).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), unity.getComponent().getClassName());
        assertEquals(3, unity.getIntExtra("level", 0));
        assertTrue(dialog.isFinishing() && agreement.isFinishing());

        // The next launch finds the stored acceptance, skips the page and starts Unity straight
        // away.
        assertNull(launch());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(agreement).getNextStartedActivity().getComponent().getClassName());
        assertTrue(agreement.isFinishing());

        // Clearing the stored answers makes the page show again on the next launch.
        ZenHTMLActivity.clearHTMLDialogStorage(agreement);
        assertFalse(ZenHTMLActivity.isHTMLDialogShownInOnlyOnceMode(agreement, PAGE));
        assertTrue(launch() != null);
    }

    @Test
    public void declineClosesBothScreensWithoutUnity() {
        ZenHTMLActivity dialog = launch();
        // Decline starts nothing, finishes both screens and stores no answer.
        click(dialog, "{\"key\":\"decline\"}");
        assertNull(shadowOf(agreement).getNextStartedActivity());
        assertTrue(dialog.isFinishing() && agreement.isFinishing());
        assertFalse(ZenHTMLActivity.isHTMLDialogShownInOnlyOnceMode(agreement, PAGE));
    }

    @Test
    public void showHTMLDialogRefusesAnEmptyOrMissingPage() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // An empty path and an asset that does not exist both return false and start nothing.
        assertFalse(ZenHTMLActivity.showHTMLDialog(activity, true, "", null));
        assertFalse(ZenHTMLActivity.showHTMLDialog(activity, true, "html/missing.html", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dialogsShownFromAnotherThreadKeepTheirOwnListeners() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Both dialogs are shown from a background thread; the looper is idled so work posted to
        // the main thread runs, and each intent must carry a different listener key so the second
        // call does not replace the first's listener.
        Thread game = new Thread(() -> {
            ZenHTMLActivity.showHTMLDialog(activity, false, "https://example.com/a", (key, a) -> {});
            ZenHTMLActivity.showHTMLDialog(activity, false, "https://example.com/b", (key, a) -> {});
        });
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(shadowOf(activity).getNextStartedActivity().getStringExtra("listener"),
                shadowOf(activity).getNextStartedActivity().getStringExtra("listener"));
    }

    @Test
    public void linkOpensWebViewScreen() {
        ZenHTMLActivity dialog = launch();
        String link = "https://example.com/terms";
        WebView web = dialog.findViewById(R.id.webview);
        // Returning true means the dialog handles the link itself, opening it in
        // ZenWebViewActivity rather than in the page.
        assertTrue(page(dialog).getWebViewClient().shouldOverrideUrlLoading(web, link));

        Intent intent = shadowOf(dialog).getNextStartedActivity();
        assertEquals(ZenWebViewActivity.class.getName(), intent.getComponent().getClassName());
        ZenWebViewActivity screen = Robolectric.buildActivity(ZenWebViewActivity.class, intent).setup().get();
        // ZenWebViewActivity sets a bare WebView as its content, so it is the content frame's
        // first child.
        ViewGroup content = screen.findViewById(android.R.id.content);
        assertEquals(link, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }
}

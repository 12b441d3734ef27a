/*
 * Builds MainActivity under Robolectric and checks what it sets up around its WebView. The tests
 * cover the registered bridges, the packaged start page and its callbacks, which URLs stay in the
 * WebView, the keyboard flag pushed to the page, and how back presses reach it. The static web
 * helper is also how the other test classes reach the WebView.
 */
package com.zenratra.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedCallback;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Start, staying on the app's pages, keyboard state and back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The six interface names the activity must register. The page must call each one by name
     * followed by a dot.
     */
    static final String[] BRIDGES = {
        "NativeStore", "NativeSave", "NativeBack", "NativeShare", "NativeBackup", "NativeLicense"
    };

    static WebView web(MainActivity activity) {
        // The content view is expected to be the WebView itself, so this cast fails if the layout
        // ever wraps it.
        return (WebView) shadowOf(activity).getContentView();
    }

    @Test
    public void startRegistersBridgesAndLoadsPackagedPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView shadow = shadowOf(web(activity));
        for (String name : BRIDGES) assertNotNull(name, shadow.getJavascriptInterface(name));
        assertEquals("file:///android_asset/index.html", shadow.getLastLoadedUrl());
        String page;
        try (InputStream in = activity.getAssets().open("index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Each bridge is checked from both sides: registered natively, and referenced in
        // index.html as Name followed by a dot.
        for (String name : BRIDGES) assertTrue(name, page.contains(name + "."));
        // The page must define each callback the native side invokes, written as an assignment to
        // window.
        for (String callback : new String[] {"__backupResult", "__handleBack", "__setImeVisible"})
            assertTrue(callback, page.contains("window." + callback + " = function"));
    }

    @Test
    public void recreatedActivityRestoresInsteadOfLoading() {
        Bundle saved = new Bundle();
        // The first activity's state is saved into the bundle, and the second activity is created
        // from that bundle.
        Robolectric.buildActivity(MainActivity.class).setup().saveInstanceState(saved);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        // A restored activity must not call loadUrl, so no URL is recorded.
        assertNull(shadowOf(web(again)).getLastLoadedUrl());
    }

    @Test
    public void onlyAssetPagesLoadAndWaMeLinksGoToTheSystem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false keeps asset pages in the WebView. true for https and other file paths blocks them,
        // and the null check after shows that nothing was launched for them.
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/index.html"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/"));
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///sdcard/x.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // wa.me links are matched regardless of case and handed to the system as ACTION_VIEW, with
        // the URL unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web, "HTTPS://WA.ME/966Ab"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("HTTPS://WA.ME/966Ab", view.getDataString());
    }

    @Test
    public void loadedPageGetsKeyboardStateAndItsFlips() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = web(activity);
        ShadowWebView shadow = shadowOf(web);
        // A page that finishes outside the assets gets no script.
        shadow.getWebViewClient().onPageFinished(web, "https://example.com/");
        assertNull(shadow.getLastEvaluatedJavascript());
        shadow.getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
        // The && guard skips the call if the page has not defined the callback.
        assertEquals("window.__setImeVisible && window.__setImeVisible(false)",
                shadow.getLastEvaluatedJavascript());
        // Dispatching insets with the IME visible makes the activity send true.
        web.dispatchApplyWindowInsets(
                new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true).build());
        assertEquals("window.__setImeVisible && window.__setImeVisible(true)",
                shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void backGoesToThePageAndExitAppFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView shadow = shadowOf(web(activity));
        // Back is handed to the page rather than finishing the activity.
        activity.onBackPressed();
        assertEquals("window.__handleBack && window.__handleBack()", shadow.getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
        ((MainActivity.Back) shadow.getJavascriptInterface("NativeBack")).exitApp();
        // The finish only shows after the main looper is idled, so exitApp posts it instead of
        // finishing inline.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backCallbackThatTheManifestEnablesReachesThePage() {
        // Turning on the manifest flag makes the framework dispatch back through
        // OnBackInvokedCallback instead of onBackPressed.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        OnBackInvokedCallback top = activity.getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher().getTopCallback();
        // The top callback must be a class nested in MainActivity, that is, one the activity
        // registered itself.
        assertEquals(MainActivity.class, top.getClass().getEnclosingClass());
        top.onBackInvoked();
        assertEquals("window.__handleBack && window.__handleBack()",
                shadowOf(web(activity)).getLastEvaluatedJavascript());
    }
}

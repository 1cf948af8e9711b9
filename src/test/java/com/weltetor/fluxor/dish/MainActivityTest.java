/*
 * Checks MainActivity under Robolectric, and each test gets a new activity built from the launcher
 * intent with only onCreate run. Page events are simulated by calling the WebView client's
 * callbacks directly, and errors by invoking the registered AndroidErrorBridge object through
 * reflection. Screen capture and recording are simulated by calling the platform's internal
 * observers through reflection and then draining the main looper. Tests that expect capture alerts
 * call controller.start() first, because the callbacks are checked to exist only between start and
 * stop.
 */
package com.weltetor.fluxor.dish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IScreenCaptureObserver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.window.IScreenRecordingCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * %s takes "screenshot" or "recording"; the exact string match also checks the guard that
     * skips the call when the page defines no handler.
     */
    private static final String ALERT = "window.onSecurityEventDetected && window.onSecurityEventDetected('android', '%s');";

    /**
     * These fields are reassigned by create() before each test, and buildModeComesFromConfig calls
     * create() again to point them at a second activity.
     */
    private Intent launch;
    private ActivityController<MainActivity> controller;
    private ViewGroup content;
    private WebView webView;
    private ShadowWebView web;

    @Before
    public void create() {
        Context app = RuntimeEnvironment.getApplication();
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Only create() runs here, so no start-time capture callbacks are registered yet.
        controller = Robolectric.buildActivity(MainActivity.class, launch).create();
        content = controller.get().findViewById(android.R.id.content);
        // When an error overlay is added, it becomes child 1, after this WebView.
        webView = (WebView) content.getChildAt(0);
        web = shadowOf(webView);
    }

    @Test
    public void launcherStartsSecureWebViewOnStartPage() throws Exception {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        int flags = controller.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/public/index.html", web.getLastLoadedUrl());
        // open() throws if the asset is missing, which fails the test when no start page is
        // packaged.
        controller.get().getAssets().open("public/index.html").close();
    }

    @Test
    public void buildModeComesFromConfig() throws Exception {
        // The first activity reads its mode from the real config, which this test expects to be a
        // non-prod build.
        reportError("boom");
        assertTrue(overlayText().startsWith("Native error overlay (non-prod build only)"));

        // This builds a fresh activity without an overlay, so overlayText reads the prod build's
        // overlay and not the old one.
        create();
        // The config asset can't be swapped under Robolectric, so a prod build is set directly.
        ReflectionHelpers.setField(controller.get(), "isProd", true);
        reportError("boom");
        assertEquals("Something went wrong.\nPlease contact the support team.", overlayText());
    }

    @Test
    public void errorCaptureScriptInjectedAtPageStart() {
        // Before the page starts, nothing has been evaluated.
        assertNull(web.getLastEvaluatedJavascript());
        web.getWebViewClient().onPageStarted(webView, web.getLastLoadedUrl(), null);
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script.contains("addEventListener('error'"));
        assertTrue(script.contains("addEventListener('unhandledrejection'"));
        assertTrue(script.contains("window.AndroidErrorBridge.reportError("));
    }

    @Test
    public void errorBeforeLoadCoversWindowOnce() throws Exception {
        reportError("boom");
        reportError("second");
        // Two errors before load still leave one overlay: the content holds the WebView plus a
        // single TextView.
        assertEquals(2, content.getChildCount());
        TextView overlay = (TextView) content.getChildAt(1);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
        assertEquals(Color.BLACK, ((ColorDrawable) overlay.getBackground()).getColor());
        // The tail is the message and then source:line:column, built from the arguments "app.js",
        // 3 and 7.
        assertTrue(overlayText().endsWith("\n\nboom\napp.js:3:7"));
    }

    @Test
    public void noOverlayAfterPageLoaded() throws Exception {
        // Once onPageFinished has run, a reported error adds no overlay, so the child count stays
        // 1.
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        reportError("boom");
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void screenshotNotifiesPage() throws Exception {
        // start() is where the capture callbacks are expected to be registered.
        controller.start();
        screenshot();
        assertEquals(String.format(ALERT, "screenshot"), web.getLastEvaluatedJavascript());
    }

    @Test
    public void recordingBecomingVisibleNotifiesPage() throws Exception {
        controller.start();
        recording(false);
        // A recording that is not visible produces no script.
        assertNull(web.getLastEvaluatedJavascript());
        recording(true);
        assertEquals(String.format(ALERT, "recording"), web.getLastEvaluatedJavascript());
    }

    @Test
    public void callbacksLiveFromStartToStop() throws Exception {
        // After stop, both events must reach nothing, so no script is evaluated.
        controller.start().stop();
        screenshot();
        recording(true);
        assertNull(web.getLastEvaluatedJavascript());

        // restart() runs onRestart and onStart again, which must register the callbacks anew.
        controller.restart();
        screenshot();
        assertEquals(String.format(ALERT, "screenshot"), web.getLastEvaluatedJavascript());
        recording(true);
        assertEquals(String.format(ALERT, "recording"), web.getLastEvaluatedJavascript());
    }

    /** Calls the page's error bridge as the page's script does. */
    private void reportError(String message) throws Exception {
        Object bridge = web.getJavascriptInterface("AndroidErrorBridge");
        // The arguments are message, file name, line and column, matching the app.js:3:7 tail
        // checked above.
        Method report = bridge.getClass().getMethod("reportError", String.class, String.class, int.class, int.class);
        // WebView exposes only methods annotated with @JavascriptInterface to page scripts, so
        // this checks the page could really call it.
        assertNotNull(report.getAnnotation(JavascriptInterface.class));
        // invoke still fails when the declaring class is not accessible, even for a public method
        // found by getMethod.
        report.setAccessible(true);
        report.invoke(bridge, message, "app.js", 3, 7);
    }

    private String overlayText() {
        return ((TextView) content.getChildAt(1)).getText().toString();
    }

    private void screenshot() throws Exception {
        // A null handler means no screen capture callback is registered, so nothing fires.
        Object handler = ReflectionHelpers.getField(controller.get(), "mScreenCaptureCallbackHandler");
        if (handler != null) ((IScreenCaptureObserver) ReflectionHelpers.getField(handler, "mObserver")).onScreenCaptured();
        // Idling runs whatever the observer posted to the main looper before the test checks the
        // script.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void recording(boolean visible) throws Exception {
        // The recording callbacks come from a platform-wide singleton, read here through
        // reflection.
        Object callbacks = ReflectionHelpers.callStaticMethod(Class.forName("android.view.ScreenRecordingCallbacks"), "getInstance");
        IScreenRecordingCallback notifier = ReflectionHelpers.getField(callbacks, "mCallbackNotifier");
        // A null notifier means no recording callback is registered, so nothing fires.
        if (notifier != null) notifier.onScreenRecordingStateChanged(visible);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Hosts the Capacitor web app in a secure window and adds two native safeguards. An error-capture
 * script forwards uncaught errors and unhandled promise rejections through the AndroidErrorBridge
 * interface. It is registered before page scripts run where supported, or injected as each page
 * starts otherwise. Each report hops to the UI thread and may cover the screen with a one-time
 * text overlay, but only until the page finishes loading. Between onStart and onStop, screenshots
 * and visible screen recording call window.onSecurityEventDetected in the page if it is defined.
 * The isProd flag, read in onCreate, turns off WebView debugging and hides error details.
 */
package com.weltetor.fluxor.dish;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

public class MainActivity extends BridgeActivity {

    /**
     * Kept so onStop can unregister the same instance; it stays null below API 34, where nothing
     * is registered.
     */
    private Activity.ScreenCaptureCallback screenCaptureCallback;
    private Consumer<Integer> screenRecordingCallback;
    private boolean isProd;
    /**
     * Set when the overlay is added and never cleared, so at most one overlay is added per
     * activity instance.
     */
    private boolean errorOverlayShown = false;
    /**
     * Written by the onPageLoaded listener and read in showErrorOverlay on the UI thread; volatile
     * keeps that read current whichever thread the listener runs on.
     */
    private volatile boolean pageLoadedSuccessfully = false;

    private static final String TAG = "NativeErrorOverlay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Excludes the window's content from screenshots and from non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Only the exact string "true" counts, and a missing key falls back to "false", so any
        // other value leaves debugging and detailed overlays on.
        isProd = "true".equals(bridge.getConfig().getString("isProd", "false"));
        Log.d(TAG, "isProd=" + isProd);

        WebView.setWebContentsDebuggingEnabled(!isProd);
        setupNativeErrorOverlay();
    }

    private void setupNativeErrorOverlay() {
        WebView webView = bridge.getWebView();

        // Lets the injected script report page errors back to the native side.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void reportError(String message, String filename, int lineno, int colno) {
                Log.d(TAG, "reportError called: " + message + " (" + filename + ":" + lineno + ":" + colno + ")");
                String details = message + "\n" + filename + ":" + lineno + ":" + colno;
                runOnUiThread(() -> showErrorOverlay(details));
            }
        }, "AndroidErrorBridge");

        // Registered at document start on every frame when supported; otherwise injected
        // from onPageStarted as a fallback.
        final String catchErrorScript =
            "(function() {" +
            "  window.__isNativeApp = true;" +
            "  window.addEventListener('error', function(e) {" +
            "    if (window.AndroidErrorBridge) {" +
            "      window.AndroidErrorBridge.reportError(e.message || 'Unknown error', e.filename || '', e.lineno || 0, e.colno || 0);" +
            "    }" +
            "  }, true);" +
            "  window.addEventListener('unhandledrejection', function(e) {" +
            "    if (window.AndroidErrorBridge) {" +
            "      var reason = (e.reason && e.reason.message) ? e.reason.message : String(e.reason);" +
            "      window.AndroidErrorBridge.reportError('Unhandled promise rejection: ' + reason, '', 0, 0);" +
            "    }" +
            "  });" +
            "})();";

        // When supported, the script runs in every frame before page scripts, so it also catches
        // errors thrown during early loading.
        boolean documentStartScriptSupported = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        Log.d(TAG, "DOCUMENT_START_SCRIPT supported=" + documentStartScriptSupported);
        if (documentStartScriptSupported) {
            Set<String> allowedOrigins = Collections.singleton("*");
            WebViewCompat.addDocumentStartJavaScript(webView, catchErrorScript, allowedOrigins);
        }

        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                // Injected only in the fallback case, so the script is never installed twice on
                // the same page.
                if (!documentStartScriptSupported) {
                    Log.d(TAG, "onPageStarted fallback: injecting error-capture script");
                    view.evaluateJavascript(catchErrorScript, null);
                }
            }

            @Override
            public void onPageLoaded(WebView view) {
                Log.d(TAG, "onPageLoaded: site finished loading, no longer showing the native overlay for later errors");
                // From here on, showErrorOverlay ignores every report; the flag is never reset, so
                // errors after later navigations are not shown either.
                pageLoadedSuccessfully = true;
            }
        });
    }

    private void showErrorOverlay(String details) {
        Log.d(TAG, "showErrorOverlay called, alreadyShown=" + errorOverlayShown + ", pageLoadedSuccessfully=" + pageLoadedSuccessfully);
        // Both flags are checked on the UI thread, so two quick reports cannot both pass and add
        // two overlays.
        if (errorOverlayShown) return;
        // Only shown while the page has not finished loading; later errors are left to the site.
        if (pageLoadedSuccessfully) return;
        errorOverlayShown = true;

        TextView errorTextView = new TextView(this);
        errorTextView.setBackgroundColor(Color.BLACK);
        errorTextView.setTextColor(Color.parseColor("#FF6B6B"));
        // Padding values are in pixels, not dp.
        errorTextView.setPadding(48, 96, 48, 48);

        // Production shows a fixed message with no error details; other builds show the message
        // and its location.
        if (isProd) {
            errorTextView.setTextSize(16);
            errorTextView.setGravity(Gravity.CENTER);
            errorTextView.setText("Something went wrong.\nPlease contact the support team.");
        } else {
            errorTextView.setTextSize(14);
            errorTextView.setGravity(Gravity.TOP | Gravity.START);
            errorTextView.setText("Native error overlay (non-prod build only)\n\n" + details);
        }

        // The full-screen view is layered above the existing WebView, which stays in place
        // underneath.
        addContentView(errorTextView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen-capture callback API exists from API 34; older devices report no screenshot
        // events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            screenCaptureCallback = () -> {
                notifySecurityEvent("screenshot");
            };
            registerScreenCaptureCallback(getMainExecutor(), screenCaptureCallback);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            screenRecordingCallback = state -> {
                // Needs API 35; only the visible state sends an event, so recording stopping
                // reports nothing.
                if (state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE) {
                    notifySecurityEvent("recording");
                }
            };
            getWindowManager().addScreenRecordingCallback(getMainExecutor(), screenRecordingCallback);
        }
    }

    @Override
    public void onStop() {
        // The null checks skip API levels where onStart registered nothing, and clearing the
        // fields stops a second onStop from unregistering again.
        if (screenCaptureCallback != null) {
            unregisterScreenCaptureCallback(screenCaptureCallback);
            screenCaptureCallback = null;
        }
        if (screenRecordingCallback != null) {
            getWindowManager().removeScreenRecordingCallback(screenRecordingCallback);
            screenRecordingCallback = null;
        }
        super.onStop();
    }

    /**
     * The && guard makes the call a no-op when the page defines no handler; a screenshot, for
     * example, runs onSecurityEventDetected('android', 'screenshot').
     */
    private void notifySecurityEvent(String eventType) {
        bridge.getWebView().evaluateJavascript(
            "window.onSecurityEventDetected && window.onSecurityEventDetected('android', '" + eventType + "');",
            null
        );
    }
}

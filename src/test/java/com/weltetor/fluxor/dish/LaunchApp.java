/*
 * Resolves the activity that the package's launch intent names and drives it through setup. It
 * then fires the WebView client's page-start and page-finish callbacks by hand and prints the
 * window's secure flag, the loaded URL and the last evaluated script. Logcat is sent to standard
 * output, and nothing is asserted.
 */
package com.weltetor.fluxor.dish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does, plays the WebView's part for the page and prints what the app did. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by the name in the intent's component, so whichever activity the
        // manifest marks as launcher is started; asSubclass throws if that class is not an
        // Activity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate and resume, and makes the activity visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launch).setup();
        Activity activity = controller.get();

        // setContentView places a view as the only child of android.R.id.content, so child 0 is
        // the WebView.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView web = shadowOf(webView);
        String page = web.getLastLoadedUrl();
        // ShadowWebView records loadUrl without loading a page, so the client's callbacks are
        // called here, with start before finish as in a real load.
        web.getWebViewClient().onPageStarted(webView, page, null);
        web.getWebViewClient().onPageFinished(webView, page);

        int flags = activity.getWindow().getAttributes().flags;
        System.out.println("Started: " + launch.getComponent().getClassName());
        System.out.println("FLAG_SECURE set: " + ((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0));
        System.out.println("Page loaded: " + page);
        // Only the latest evaluateJavascript call is kept, so a script evaluated after
        // onPageStarted would replace the one printed.
        System.out.println("Script injected at page start: " + web.getLastEvaluatedJavascript());
        controller.pause().stop();
    }
}

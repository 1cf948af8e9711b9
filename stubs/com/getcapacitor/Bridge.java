// Stand-in for Capacitor's Bridge: the app's WebView, its config and the listeners of its pages.
package com.getcapacitor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class Bridge {

    private final CapConfig config;
    private final WebView webView;
    private final List<WebViewListener> webViewListeners = new ArrayList<>();

    public Bridge(Activity activity) {
        config = new CapConfig(activity);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // Only page start and finish reach listeners here; Capacitor's client also forwards errors
        // and other events.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                for (WebViewListener listener : webViewListeners) listener.onPageStarted(view);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener listener : webViewListeners) listener.onPageLoaded(view);
            }
        });
    }

    public CapConfig getConfig() {
        return config;
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener webViewListener) {
        webViewListeners.add(webViewListener);
    }
}

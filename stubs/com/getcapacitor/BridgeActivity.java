// Stand-in for Capacitor's BridgeActivity: builds the Bridge, shows its WebView and loads the start page.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {

    static final String START_PAGE = "file:///android_asset/public/index.html";

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
        bridge.getWebView().loadUrl(START_PAGE);
    }
}

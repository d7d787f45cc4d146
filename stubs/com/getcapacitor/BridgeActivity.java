/*
 * Stand-in for Capacitor's BridgeActivity (com.capacitorjs:core is not served here): an activity
 * whose content is one WebView, held by the bridge, that loads the app.
 */
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;
import androidx.activity.ComponentActivity;

public class BridgeActivity extends ComponentActivity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView);
        bridge.setWebViewClient(new BridgeWebViewClient(bridge));
        webView.setWebChromeClient(new BridgeWebChromeClient(bridge));
        webView.loadUrl(bridge.getAppUrl());
    }
}

/*
 * Stand-in for Capacitor's BridgeWebViewClient (com.capacitorjs:core is not served here): the
 * bridge's WebViewClient, which answers local app requests from the bridge's assets.
 */
package com.getcapacitor;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return bridge.serve(request.getUrl());
    }
}

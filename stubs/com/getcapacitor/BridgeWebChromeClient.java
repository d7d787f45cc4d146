/*
 * Stand-in for Capacitor's BridgeWebChromeClient (com.capacitorjs:core is not served here): the
 * bridge's WebChromeClient, with the platform's default handling.
 */
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {
    public BridgeWebChromeClient(Bridge bridge) {
    }
}

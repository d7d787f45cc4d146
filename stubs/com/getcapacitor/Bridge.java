/*
 * Stand-in for Capacitor's Bridge (com.capacitorjs:core is not served here): holds the WebView,
 * reads server.url from assets/capacitor.config.json and serves getLocalUrl() from assets/public.
 */
package com.getcapacitor;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public class Bridge {
    private final Context context;
    private final WebView webView;

    public Bridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getLocalUrl() {
        return "https://localhost";
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }

    /** server.url of the Capacitor config, else the local start page. */
    String getAppUrl() {
        try (InputStream in = context.getAssets().open("capacitor.config.json")) {
            JSONObject server = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .optJSONObject("server");
            String url = server != null ? server.optString("url") : "";
            if (!url.isEmpty()) return url;
        } catch (Exception ignored) {
        }
        return getLocalUrl() + "/index.html";
    }

    /** Answers getLocalUrl() requests from assets/public; null lets the WebView load others. */
    WebResourceResponse serve(Uri url) {
        if (!url.toString().startsWith(getLocalUrl() + "/")) return null;
        String path = url.getPath() == null || url.getPath().equals("/") ? "/index.html" : url.getPath();
        try {
            InputStream in = context.getAssets().open("public" + path);
            return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8", in);
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Drives MainActivity under Robolectric to check its exam lockdown: window flags, lock task and
 * keep-screen-on tied to exam pages, hiding the WebView when focus, full screen or the app is
 * lost, link routing, error and timeout pages, geolocation prompts and back handling. Each test
 * gets a fresh activity from start(), whose WebView and WebViewClient are read back from the
 * content view. Events are fed through the activity controller, the shadowed WebView's clients, or
 * the CbtNativeLock JavaScript interface, and private methods are reached through
 * ReflectionHelpers. The main looper is advanced by hand with idle(), so posted and delayed work
 * runs at chosen points.
 */
package com.mellevex.cbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Page the tests treat as an exam: once openExam() reports it, lock task and
     * FLAG_KEEP_SCREEN_ON are on.
     */
    private static final String EXAM_URL = "https://cbt.school.example/testongoing?id=7";
    /**
     * Remote page that is not an exam; finishing it releases the lock.
     */
    private static final String HOME_URL = "https://cbt.school.example/home";
    /** server.url of assets/capacitor.config.json. */
    private static final String START_URL = "http://127.0.0.1:8080/";

    /**
     * Kept so tests can drive lifecycle steps such as userLeaving, pause, resume,
     * windowFocusChanged and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start() {
        // An install-time permission on a device, declared in the manifest.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
        // setup() runs create, start, resume and visible, so onCreate has already loaded the app
        // URL before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // BridgeActivity makes one WebView the content view, so it is child 0 of the content
        // frame.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // A ShadowWebView's loadUrl only records the URL, so tests call this client's callbacks
        // themselves to simulate navigation.
        client = shadowOf(webView).getWebViewClient();
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    /**
     * Runs main-looper tasks due within ms of fake time; idle(0) runs only work already posted and
     * due now.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Object the activity registered with addJavascriptInterface under this name, or null; the
     * first test checks it exists.
     */
    private Object lock() {
        return web().getJavascriptInterface("CbtNativeLock");
    }

    /**
     * Invokes an interface method as page script would, then runs posted looper work so its
     * effects are in place for the next assertion.
     */
    private void js(String method, ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(lock(), method, args);
        idle(0);
    }

    /**
     * Mirrors a real navigation: started, then loadUrl so getUrl() reports the exam URL, then
     * finished, then posted work.
     */
    private void openExam() {
        client.onPageStarted(webView, EXAM_URL, null);
        webView.loadUrl(EXAM_URL);
        client.onPageFinished(webView, EXAM_URL);
        idle(0);
    }

    /**
     * params alternate type and value, so their count must be even. For example,
     * ("translateNetworkError", int.class, -2, String.class, "x") becomes two ClassParameters,
     * matching the private method's signature.
     */
    private <T> T call(String name, Object... params) {
        List<ClassParameter<?>> list = new ArrayList<>();
        for (int i = 0; i < params.length; i += 2) {
            list.add(ClassParameter.from((Class<?>) params[i], params[i + 1]));
        }
        return ReflectionHelpers.callInstanceMethod(activity, name, list.toArray(new ClassParameter<?>[0]));
    }

    /**
     * Only the URL and main-frame flag vary; method, headers, redirect and gesture are fixed.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Codes follow WebViewClient's ERROR_ constants; for example, -2 is ERROR_HOST_LOOKUP and -8
     * is ERROR_TIMEOUT.
     */
    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    /**
     * Empty body; the reason phrase is built from the status, so 503 gives "Status 503".
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "UTF-8", status, "Status " + status, null, new ByteArrayInputStream(new byte[0]));
    }

    /**
     * findViewsWithText matches substrings of the whole decor tree, so a prefix like "LAYAR
     * TERBAGI" finds the full banner; only a view that isShown counts, so removed or hidden
     * overlays read as null.
     */
    private TextView overlayText(String text) {
        ArrayList<View> out = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : out) if (v.isShown()) return (TextView) v;
        return null;
    }

    /**
     * Returns null once the newest dialog is dismissed, so a stale dialog cannot satisfy a title
     * check.
     */
    private String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : null;
    }

    @Test
    public void startSecuresWindowConfiguresWebViewAndLoadsApp() {
        System.out.println("MainActivity loaded: " + web().getLastLoadedUrl());
        // START_URL comes from capacitor.config.json through Bridge.getAppUrl(), which falls back
        // to the local index page only when server.url is absent.
        assertEquals(START_URL, web().getLastLoadedUrl());
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // Private flag that hides other apps' overlay windows, set alongside FLAG_SECURE.
        assertTrue((attributes.privateFlags & WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS) != 0);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getFilterTouchesWhenObscured());
        assertNotNull(lock());
        // Checks the client is still the bridge's type, so the activity's own client must extend
        // BridgeWebViewClient and keep asset serving.
        assertTrue(client instanceof com.getcapacitor.BridgeWebViewClient);
        assertTrue(web().getWebChromeClient() instanceof com.getcapacitor.BridgeWebChromeClient);
        // An enabled callback means back presses reach the activity's handler instead of the
        // default finish.
        assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }

    @Test
    public void examUrlLocksAndOtherRemotePageReleases() {
        openExam();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(shadowOf(activity).isLockTask());
        webView.loadUrl(HOME_URL);
        client.onPageFinished(webView, HOME_URL);
        // A finished non-exam page clears both keep-screen-on and lock task.
        assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(shadowOf(activity).isLockTask());
    }

    @Test
    public void leavingDuringExamIsReportedOnReturn() {
        // Only loadUrl is called, with no page callbacks; that is still enough for leaving to
        // count as an exam absence.
        webView.loadUrl(EXAM_URL);
        controller.userLeaving().pause();
        // userLeaving followed by pause hides the WebView at once, before any report.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        controller.resume();
        // The report script is evaluated after a delay that falls within 300 ms of resuming.
        idle(300);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(web().getLastEvaluatedJavascript().contains("Keluar dari Aplikasi CBT (Home"));
        // Answers the script's callback with a JSON string; with this reply the activity falls
        // back to its own violation dialog.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"NO_ENGINE\"");
        assertEquals("PERINGATAN PELANGGARAN UJIAN!", dialogTitle());
    }

    @Test
    public void splitScreenHidesExamUntilFullScreenIsBack() {
        openExam();
        shadowOf(activity).setInMultiWindowMode(true);
        // Setting the shadow flag does not notify the activity, so the callback is invoked by hand
        // with the current configuration.
        activity.onMultiWindowModeChanged(true, activity.getResources().getConfiguration());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertNotNull(overlayText("LAYAR TERBAGI (SPLIT-SCREEN) TERDETEKSI!"));
        assertTrue(web().getLastEvaluatedJavascript().contains("Mode Layar Terbagi"));
        shadowOf(activity).setInMultiWindowMode(false);
        // Multi-window is switched off first, so the recheck button finds full screen and removes
        // the overlay.
        overlayText("CEK ULANG LAYAR PENUH").performClick();
        assertNull(overlayText("LAYAR TERBAGI"));
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void focusLostToFloatingWindowBlocksAndReportsOnReturn() throws InterruptedException {
        webView.loadUrl(EXAM_URL);
        controller.windowFocusChanged(false);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertNotNull(overlayText("APLIKASI MENGAMBANG / AI TERDETEKSI!"));
        // A real sleep rather than idle(): the absence must register on a clock the fake looper
        // does not advance. The focus blip in shortAbsencesAndFocusBlipsAreNotReported has no such
        // gap and is not reported.
        Thread.sleep(600);
        controller.windowFocusChanged(true);
        idle(300);
        assertNull(overlayText("APLIKASI MENGAMBANG"));
        assertTrue(web().getLastEvaluatedJavascript().contains("Jendela AI di Atas Ujian"));
    }

    @Test
    public void obscuredTouchIsSwallowedAndBlocked() {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        long now = SystemClock.uptimeMillis();
        // A down event flagged FLAG_WINDOW_IS_PARTIALLY_OBSCURED, as the platform marks touches
        // under another window; the activity consumes it and blocks the exam.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, props, coords,
                0, 0, 1f, 1f, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED);
        assertTrue(activity.dispatchTouchEvent(down));
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertNotNull(overlayText("APLIKASI MENGAMBANG / AI TERDETEKSI!"));
    }

    @Test
    public void linksRouteOutsideOrStayOrAreBlockedInExam() {
        // Returning true means the client handled the link itself by starting an ACTION_VIEW
        // intent for the system to open outside the app.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://wa.me/62811", true)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://wa.me/62811", intent.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(webView, request(HOME_URL, true)));
        openExam();
        // During an exam, a file link (uppercase extension, with a query) is consumed but starts
        // no activity, so it is neither loaded nor opened outside.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://cbt.school.example/files/A.PNG?x=1", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void remotePageThatHangsGetsTimeoutScreen() {
        client.onPageStarted(webView, HOME_URL, null);
        // After 24 s of a page that has started and not finished, nothing new has loaded yet.
        idle(24000);
        assertEquals(START_URL, web().getLastLoadedUrl());
        // After 25.1 s in total, the timeout page is loaded with code, err and the stalled url as
        // query parameters.
        idle(1100);
        Uri error = Uri.parse(web().getLastLoadedUrl());
        assertEquals("NATIVE_TIMEOUT", error.getQueryParameter("code"));
        assertTrue(error.getQueryParameter("err").contains("Timeout 25 detik"));
        assertEquals(HOME_URL, error.getQueryParameter("url"));
    }

    @Test
    public void networkErrorOpensLocalErrorScreenServedFromAssets() throws Exception {
        client.onReceivedError(webView, request(HOME_URL, true), error(-2, "net::ERR_NAME_NOT_RESOLVED"));
        idle(0);
        String url = web().getLastLoadedUrl();
        // The error page lives under the bridge's local URL, so no network is needed to show it.
        assertTrue(url.startsWith("https://localhost/index.html?err="));
        Uri error = Uri.parse(url);
        assertEquals("ERR_-2", error.getQueryParameter("code"));
        assertEquals(HOME_URL, error.getQueryParameter("url"));
        WebResourceResponse page = client.shouldInterceptRequest(webView, request(url, true));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("params.get('err')"));
    }

    @Test
    public void finishedRemotePageGetsSafeguardsInjected() {
        // Any finished remote page, exam or not, gets the script carrying this tag.
        client.onPageFinished(webView, HOME_URL);
        idle(0);
        assertTrue(web().getLastEvaluatedJavascript().contains("cbt-apk-v49-safeguard"));
    }

    @Test
    public void geolocationWaitsForRuntimePermissionAndIsDeniedOnDestroy() {
        WebChromeClient chrome = web().getWebChromeClient();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + "=" + allow);
        // Untrusted origin: denied at once without a permission request.
        chrome.onGeolocationPermissionsShowPrompt("https://evil.example", callback);
        chrome.onGeolocationPermissionsShowPrompt("https://cbt.school.example", callback);
        // Trusted origin without location permission: the callback is held and a request with code
        // 4801 goes out.
        assertEquals(4801, shadowOf(activity).getLastRequestedPermission().requestCode);
        // This result only reaches the callback; the shadow's granted set is unchanged, so the
        // next prompt waits on a new request.
        activity.onRequestPermissionsResult(4801, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        chrome.onGeolocationPermissionsShowPrompt("https://exam.school.example", callback);
        // Destroying the activity answers the still-pending third prompt with false.
        controller.pause().stop().destroy();
        assertEquals(List.of("https://evil.example=false", "https://cbt.school.example=true",
                "https://exam.school.example=false"), answers);
    }

    @Test
    public void backPressWarnsInExamGoesBackOrAsksToLeave() {
        webView.loadUrl(HOME_URL);
        web().setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With history available, back goes back in the WebView and shows no dialog.
        assertEquals(1, web().getGoBackInvocations());
        web().setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Keluar Aplikasi", dialogTitle());
        // The positive button of the leave dialog finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPressDuringExamOnlyWarns() {
        openExam();
        web().setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Ujian Sedang Berlangsung", dialogTitle());
        // In an exam the warning dialog replaces navigation, even though history exists.
        assertEquals(0, web().getGoBackInvocations());
    }

    @Test
    public void examFlagFromJavaScriptAndUrlRuleDecideTheLock() {
        // The JavaScript flag alone locks a page that the URL rule would not lock.
        js("setExamActive", ClassParameter.from(boolean.class, true));
        assertTrue(shadowOf(activity).isLockTask());
        js("setExamActive", ClassParameter.from(boolean.class, false));
        assertFalse(shadowOf(activity).isLockTask());
        openExam();
        // On an exam URL, clearing the flag keeps the lock because the URL rule still applies.
        js("setExamActive", ClassParameter.from(boolean.class, false));
        assertTrue(shadowOf(activity).isLockTask());
        // An explicit release and request override both rules.
        js("releaseLockTask");
        assertFalse(shadowOf(activity).isLockTask());
        js("requestLockTask");
        assertTrue(shadowOf(activity).isLockTask());
    }

    @Test
    public void splitReasonsCoverSmallWindowMultiWindowAndPictureInPicture() {
        View decor = activity.getWindow().getDecorView();
        android.graphics.Rect screen = activity.getWindowManager().getMaximumWindowMetrics().getBounds();
        // Decor laid out at the full maximum window bounds, so no split reason is found.
        decor.layout(0, 0, screen.width(), screen.height());
        assertNull(call("detectSplitScreenReason"));
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(lock(), "isSplitScreen"));
        // Half screen height is read as a floating-window reason.
        decor.layout(0, 0, screen.width(), screen.height() / 2);
        assertTrue(this.<String>call("detectSplitScreenReason").startsWith("Mode Jendela Mengambang"));
        decor.layout(0, 0, screen.width(), screen.height());
        shadowOf(activity).setInMultiWindowMode(true);
        // The interface's isSplitScreen also reports true for multi-window mode.
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(lock(), "isSplitScreen"));
        shadowOf(activity).setInMultiWindowMode(false);
        activity.enterPictureInPictureMode();
        assertEquals("Mode Picture-in-Picture (PiP)", call("detectSplitScreenReason"));
    }

    @Test
    public void shortAbsencesAndFocusBlipsAreNotReported() {
        webView.loadUrl(EXAM_URL);
        // Pause and resume without userLeaving, and focus regained at once, evaluate no script and
        // leave the WebView shown.
        controller.pause().resume();
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        idle(300);
        assertNull(web().getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void errorScreenOnlyForRemoteMainFrameFailures() {
        // A sub-resource failure, a failure on the local origin and a 404 on the main frame all
        // leave the start page loaded.
        client.onReceivedError(webView, request(HOME_URL + "/logo.png", false), error(-2, "net::ERR_FAILED"));
        client.onReceivedError(webView, request("https://localhost/app.js", true), error(-2, "net::ERR_FAILED"));
        client.onReceivedHttpError(webView, request(HOME_URL, true), response(404));
        idle(0);
        assertEquals(START_URL, web().getLastLoadedUrl());
        // A 503 on the main frame opens the error page with code HTTP_503.
        client.onReceivedHttpError(webView, request(HOME_URL, true), response(503));
        idle(0);
        assertEquals("HTTP_503", Uri.parse(web().getLastLoadedUrl()).getQueryParameter("code"));
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() { cancelled[0] = true; }
        };
        // An untrusted certificate makes the client cancel the handler instead of proceeding, then
        // show the SSL_ERROR page.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, new android.net.http.SslCertificate("a", "b", "c", "d"), EXAM_URL));
        idle(0);
        assertTrue(cancelled[0]);
        assertEquals("SSL_ERROR", Uri.parse(web().getLastLoadedUrl()).getQueryParameter("code"));
    }

    @Test
    public void pageReachingThreeQuartersCannotTimeOutAndRendererLossRecreates() {
        client.onPageStarted(webView, HOME_URL, null);
        // Progress of 75 disarms the load timer, so 26 s later no timeout page has been loaded.
        web().getWebChromeClient().onProgressChanged(webView, 75);
        idle(26000);
        assertEquals(START_URL, web().getLastLoadedUrl());
        // True reports the renderer loss as handled; the controller then holds a different
        // activity instance, so the activity was recreated.
        assertTrue(client.onRenderProcessGone(webView, null));
        idle(0);
        assertTrue(controller.get() != activity);
    }

    @Test
    public void networkErrorsAreTranslated() {
        // The message is chosen from the description text; code -2 maps to different messages for
        // a disconnected network and a DNS failure.
        assertTrue(this.<String>call("translateNetworkError", int.class, -2, String.class, "net::ERR_INTERNET_DISCONNECTED").startsWith("Tidak ada koneksi internet"));
        assertTrue(this.<String>call("translateNetworkError", int.class, -2, String.class, "net::ERR_NAME_NOT_RESOLVED").contains("DNS gagal"));
        assertTrue(this.<String>call("translateNetworkError", int.class, -8, String.class, "net::ERR_TIMED_OUT").contains("timeout"));
        assertTrue(this.<String>call("translateNetworkError", int.class, -6, String.class, "net::ERR_CONNECTION_REFUSED").contains("menolak koneksi"));
        assertTrue(this.<String>call("translateNetworkError", int.class, -1, String.class, "net::ERR_CLEARTEXT_NOT_PERMITTED").contains("HTTPS"));
        assertTrue(this.<String>call("translateNetworkError", int.class, -11, String.class, "net::ERR_CERT_DATE_INVALID").contains("sertifikat"));
        // A null description falls back to a message that contains the numeric code.
        assertTrue(this.<String>call("translateNetworkError", int.class, -6, String.class, null).contains("(Kode -6)"));
    }

    @Test
    public void externalLinkRules() {
        for (String url : new String[] {"tel:112", "mailto:a@b.example", "sms:1", "whatsapp://send", "intent://x",
                "market://details?id=a", "https://api.whatsapp.com/send", "https://chat.whatsapp.com/x",
                "https://saweria.co/a", "https://play.google.com/store"}) {
            assertTrue(url, call("shouldOpenExternally", Uri.class, Uri.parse(url)));
        }
        assertFalse(call("shouldOpenExternally", Uri.class, Uri.parse("https://google.com/wa.me")));
        assertFalse(call("shouldOpenExternally", Uri.class, Uri.parse("about:blank")));
    }

    @Test
    public void trustedGeolocationOrigins() {
        // Local hosts on either scheme and https hosts under the two listed domains are trusted.
        // Plain http, a look-alike suffix, an unrelated host and empty are refused.
        String[] trusted = {"http://localhost", "http://127.0.0.1:8080", "https://localhost", "https://cbt.school.example",
                "https://x.school.example", "https://demo.vendor.example", "https://a.vendor.example"};
        for (String origin : trusted) {
            assertTrue(origin, call("isTrustedGeolocationOrigin", String.class, origin, WebView.class, webView));
        }
        for (String origin : new String[] {"", "http://cbt.school.example", "https://school.example.evil", "https://other.example"}) {
            assertFalse(origin, call("isTrustedGeolocationOrigin", String.class, origin, WebView.class, webView));
        }
        // The origin of the page currently loaded in the WebView is trusted as well.
        webView.loadUrl("https://other.example/ujian");
        assertTrue(call("isTrustedGeolocationOrigin", String.class, "https://other.example", WebView.class, webView));
    }

    @Test
    public void geolocationGrantedAtOnceOrDeniedWhenPromptHides() {
        WebChromeClient chrome = web().getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt("https://cbt.school.example", (o, allow, r) -> answers.add(allow));
        // Hiding the prompt answers the pending request with false.
        chrome.onGeolocationPermissionsHidePrompt();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With location permission already granted, a trusted origin is answered true at once.
        chrome.onGeolocationPermissionsShowPrompt("https://cbt.school.example", (o, allow, r) -> answers.add(allow));
        assertEquals(List.of(false, true), answers);
    }
}

/*
 * Runs a web exam page inside the Capacitor bridge WebView and hides or blocks it whenever the app
 * leaves the screen, is split, is covered or loses focus during an exam. isExamActive combines
 * three sources: a flag set from page JavaScript through the CbtNativeLock interface, a flag set
 * when a loaded URL contains "testongoing", and the WebView's current URL. Lifecycle hooks, touch
 * dispatch, focus changes and a 500 ms monitor on one main-looper handler all feed a single lazily
 * built blocking overlay. Violations go to page JavaScript, with a native dialog as fallback. Page
 * loads also get a 25-second timeout, main-frame failures are redirected to a local error page,
 * and geolocation prompts are gated by origin and by runtime permission.
 */
package com.mellevex.cbt;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

/**
 * The flags written by NativeLockBridge are set on the WebView's JavaScript thread, not the main
 * thread; those fields are volatile so the monitor and lifecycle hooks on the main thread see the
 * new values.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Log tag used by every log call in the activity.
     */
    private static final String TAG = "ExamGuard";
    /**
     * The watchdog timeout error message spells out "25 detik", so changing this value also means
     * changing that text.
     */
    private static final long PAGE_LOAD_TIMEOUT_MS = 25000;
    /**
     * Request code passed to requestPermissions for the location dialog;
     * onRequestPermissionsResult only handles results carrying this code and passes every other
     * code to super.
     */
    private static final int REQ_LOCATION_PERMISSION = 4801;
    
    /**
     * One main-looper handler carries the page-load watchdog, the security monitor loop and the
     * delayed violation and flag-reset posts. Cancelling always uses removeCallbacks with a
     * specific runnable, so stopping one of these never cancels the others.
     */
    private final Handler watchdogHandler = new Handler(Looper.getMainLooper());
    /**
     * The currently scheduled timeout, or null when none is pending; cancelWatchdog removes it by
     * identity, so it must always point at the runnable actually posted.
     */
    private Runnable pageTimeoutRunnable = null;
    /**
     * Origin and callback of the one geolocation prompt that is waiting on the Android runtime
     * permission dialog; both are null when none is waiting, and clearPendingGeolocation answers
     * and clears them together.
     */
    private String pendingGeoOrigin = null;
    private GeolocationPermissions.Callback pendingGeoCallback = null;

    // Anti-cheat Security States
    private volatile boolean isAwaitingRuntimePermission = false;
    /**
     * Written only by NativeLockBridge.setExamActive and reset to false when a remote page that is
     * not an exam finishes loading.
     */
    private volatile boolean jsExamActive = false;
    /**
     * True once a started or finished URL contains "testongoing", false after any other remote
     * page finishes; local pages leave it unchanged. While it is true, setExamActive(false) from
     * JavaScript does not release the lock.
     */
    private volatile boolean urlIndicatesExam = false;
    /**
     * True while detectSplitScreenReason reports a reason. onResume will not make the WebView
     * visible again while it is set, and isSplitScreen reports it to JavaScript.
     */
    private volatile boolean isSplitBlocked = false;
    /**
     * Set by triggerOverlayBlock and cleared only when window focus returns, or the re-check
     * button is pressed, with the window at full size. While it is set,
     * enforceSplitScreenProtection keeps the WebView hidden even though no split is detected.
     */
    private volatile boolean isOverlayBlocked = false;
    /**
     * The text last passed to triggerOverlayBlock, shown again whenever
     * enforceSplitScreenProtection re-applies the overlay block; null when no block is active.
     */
    private volatile String activeOverlayReason = null;
    /**
     * Shared by the split and overlay paths so that each blocking episode vibrates once and
     * reports a split to JavaScript at most once. It resets only when a check finds full screen
     * with no overlay block, or when the re-check button sees full screen with focus.
     */
    private boolean splitViolationReportedForSession = false;
    // Deteksi "aplikasi mengambang / overlay" lewat perubahan window focus.
    private boolean floatingViolationPendingOnReturn = false;
    /**
     * Wall-clock time when focus was first found missing, or 0 while focus is held. Both
     * onWindowFocusChanged and the monitor write it, but only the first loss sets it, so durations
     * run from the earliest loss.
     */
    private long focusLostAtMs = 0L;
    // Jumlah dialog native milik aplikasi yang sedang tampil; selama ada, hilangnya fokus
    // tidak dianggap pelanggaran.
    private int activeOwnDialogCount = 0;
    // startLockTask cuma diminta sekali per sesi ujian.
    private boolean lockTaskRequestedForSession = false;
    /**
     * With a 500 ms tick, monitor-based checks react within roughly half a second of the state
     * they test.
     */
    private static final long SECURITY_MONITOR_INTERVAL_MS = 500;
    // Pelanggaran meninggalkan aplikasi saat ujian; diproses saat onResume.
    private boolean leftExamViolationPending = false;
    /**
     * True when onUserLeaveHint set the pending leave, which makes onResume report the absence
     * however short it was; pauses seen only by onPause need at least 700 ms away.
     */
    private boolean leftByUserHint = false;
    /**
     * Time of the first mark in the current absence, or 0 when none is pending; onResume measures
     * the absence from it.
     */
    private long leftExamAppAtMs = 0L;
    // Selama waktu sekarang < suppressNativeLeaveUntilMs, hook native onUserLeaveHint/onPause
    // tidak dianggap pelanggaran.
    private long suppressNativeLeaveUntilMs = 0L;
    /**
     * Self-reposting loop that re-runs the split check and the focus-loss check every 500 ms.
     * startSecurityMonitor and stopSecurityMonitor bracket it between onResume and onPause, so it
     * only ticks while the activity is in the foreground.
     */
    private final Runnable securityMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once the activity is finishing or destroyed, because no further repost
            // is made.
            if (!isFinishing() && !isDestroyed()) {
                enforceSplitScreenProtection();
                checkFocusLossOverlayGuard();
                // Reposts only after both checks, so a slow check pushes the next tick later
                // instead of stacking ticks.
                watchdogHandler.postDelayed(this, SECURITY_MONITOR_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything below reads bridge; configureWebView skips all WebView setup if bridge or its
        // WebView is still null at this point.
        super.onCreate(savedInstanceState);

        // Anti-screenshot / anti-rekam layar.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        );

        // Android 12 (API 31)+: sembunyikan jendela overlay aplikasi lain di atas activity ini.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Wrapped so that a device or build rejecting the call only logs a warning and
            // onCreate goes on to configure the WebView.
            try {
                getWindow().setHideOverlayWindows(true);
            } catch (Throwable t) {
                android.util.Log.w(TAG, "setHideOverlayWindows tidak didukung pada perangkat ini.", t);
            }
        }

        configureWebView();
        configureBackNavigation();
        // Cek split-screen setelah layout pertama selesai.
        View decor = getWindow().getDecorView();
        if (decor != null) {
            // Posted rather than called directly because the decor view has zero size before its
            // first layout, and detectSplitScreenReason returns null for a zero-sized decor, so an
            // immediate check would always see full screen.
            decor.post(this::enforceSplitScreenProtection);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // startSecurityMonitor removes any queued tick first, so repeated resumes still leave
        // exactly one loop running.
        startSecurityMonitor();
        // Runs while leftExamViolationPending may still be set, so on return from an absence the
        // WebView stays hidden here and is only shown once the pending absence is handled below.
        enforceSplitScreenProtection();
        // Sembunyikan lagi system bar saat kembali ke aplikasi ujian.
        if (isExamActive()) {
            applyExamImmersiveMode(true);
        }
        // Laporkan pelanggaran jika aplikasi sempat ditinggalkan saat ujian.
        if (leftExamViolationPending) {
            // Example: left at 10000 and resumed at 11400 gives awayMs 1400; a missing timestamp
            // gives 0, which only counts when the leave came from onUserLeaveHint.
            long awayMs = (leftExamAppAtMs > 0) ? (System.currentTimeMillis() - leftExamAppAtMs) : 0L;
            boolean triggeredByUserLeave = leftByUserHint;
            // The pending state is cleared before any report is sent, so a second onResume cannot
            // report the same absence again.
            leftExamViolationPending = false;
            leftByUserHint = false;
            leftExamAppAtMs = 0L;
            // Tampilkan kembali WebView
            if (bridge != null && bridge.getWebView() != null && !this.isSplitBlocked) {
                // Re-shows the questions that markExamLeftBackground hid; if an overlay block is
                // still active, the next monitor tick hides them again through
                // enforceSplitScreenProtection.
                bridge.getWebView().setVisibility(View.VISIBLE);
            }
            // Reports when the user left via Home or Recents, or when a pause seen only by onPause
            // lasted at least 700 ms; for example, a 400 ms pause without the hint is dropped.
            if (isExamActive() && (triggeredByUserLeave || awayMs >= 700)) {
                // Rounds to whole seconds with a floor of 1: 1400 ms gives 1, 2600 ms gives 3, and
                // a 300 ms leave with the hint rounds to 0 and is raised to 1.
                long secs = Math.max(1, Math.round(awayMs / 1000.0));
                String msg = "Keluar dari Aplikasi CBT (Home / Pindah Aplikasi) selama " + secs + " detik";
                android.util.Log.w(TAG, "Anti-Cheat Exit Detected: " + msg);
                triggerWarningVibration();
                // Jeda singkat sebelum pelanggaran dikirim ke JS.
                watchdogHandler.postDelayed(() -> {
                    if (!isFinishing() && !isDestroyed() && isExamActive()) {
                        // forceFinish is false and showNativeFallback is true, so if no page
                        // handler accepts the violation the native warning dialog appears instead.
                        dispatchNativeViolationToJs(msg, false, true);
                    }
                }, 260);
            }
        }
    }

    /**
     * Dipanggil saat user menekan tombol Home / Recent / swipe-up.
     * Tandai bahwa user meninggalkan app saat sedang ujian.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Tidak dianggap pelanggaran selama dialog izin runtime Android berjalan.
        if (isExamActive() && !isAwaitingRuntimePermission && !isLeaveSuppressed()) {
            // onPause will usually also call markExamLeftBackground for the same absence, but the
            // earlier timestamp is kept, so the hint flag is what makes the absence count
            // regardless of its length.
            leftByUserHint = true;
            markExamLeftBackground();
        }
    }

    @Override
    public void onPause() {
        // Stops the monitor before super.onPause so no tick runs while the activity is in the
        // background.
        stopSecurityMonitor();
        // Fallback bila onUserLeaveHint tidak terpanggil.
        if (isExamActive() && !isAwaitingRuntimePermission && !isLeaveSuppressed()) {
            // Without leftByUserHint, onResume reports this absence only if it lasted at least 700
            // ms.
            markExamLeftBackground();
        }
        super.onPause();
    }

    /**
     * Hook langsung ketika masuk/keluar dari Multi-Window / Picture-in-Picture.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, android.content.res.Configuration newConfig) {
        // Entering or leaving multi-window triggers an immediate re-check instead of waiting for
        // the next monitor tick.
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        enforceSplitScreenProtection();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, android.content.res.Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Same immediate re-check for Picture-in-Picture transitions.
        enforceSplitScreenProtection();
    }

    /**
     * Cek ulang split-screen saat konfigurasi/ukuran jendela berubah, setelah layout selesai.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View decor = getWindow().getDecorView();
        if (decor != null) {
            // Posted so that the check runs after layout, when the decor size reflects the new
            // configuration rather than the old one.
            decor.post(this::enforceSplitScreenProtection);
        } else {
            // Without a decor view the check runs at once; detectSplitScreenReason then relies
            // only on the multi-window and PiP queries.
            enforceSplitScreenProtection();
        }
    }

    /**
     * Anti overlay: blok sentuhan saat window tertutup (sebagian) oleh jendela lain,
     * dengan FLAG_WINDOW_IS_OBSCURED dan (Android 10+) FLAG_WINDOW_IS_PARTIALLY_OBSCURED.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev != null) {
            // FLAG_WINDOW_IS_PARTIALLY_OBSCURED exists only from API 29, so it is read only there
            // and only when the full-obscure flag is not already set.
            int flags = ev.getFlags();
            boolean obscuredDirect = (flags & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
            boolean obscuredPartial = false;
            if (!obscuredDirect && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                obscuredPartial = (flags & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0;
            }
            
            // Tidak diblok selama izin runtime, masa jeda, atau dialog milik aplikasi.
            if ((obscuredDirect || obscuredPartial) 
                    && !isAwaitingRuntimePermission
                    && !isLeaveSuppressed()
                    && activeOwnDialogCount <= 0) {
                // Only ACTION_DOWN logs and raises the overlay, so one gesture triggers one block
                // instead of one per move event; every event of that gesture is still consumed
                // below.
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    android.util.Log.w(TAG, "Anti-Cheat Touch Obscured! Floating window / AI overlay terdeteksi menutupi layar CBT.");
                    triggerOverlayBlock("Aplikasi Mengambang / Overlay AI menutupi layar CBT! Tutup seluruh jendela mengambang lalu ketuk Cek Ulang.");
                }
                return true; // blok sentuhan ke WebView
            }
        }
        // Touches that are not obscured, or that arrive during permission dialogs, the grace
        // window or the app's own dialogs, reach the views as usual.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Deteksi "aplikasi mengambang" lewat perubahan fokus window.
     * Saat fokus hilang selama ujian, soal langsung dikunci; saat fokus kembali,
     * pelanggaran dikirim ke JS bila fokus hilang cukup lama.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // CBT kembali dapat fokus.
            long lostDuration = (focusLostAtMs > 0)
                    ? (System.currentTimeMillis() - focusLostAtMs)
                    : 0L;
            focusLostAtMs = 0L;
            // Read and cleared together, so each focus loss yields at most one floating-window
            // report.
            boolean pendingFloatViol = floatingViolationPendingOnReturn;
            floatingViolationPendingOnReturn = false;
            // The overlay block is lifted only when the window is also full size; if split is
            // still detected the block stays, and enforceSplitScreenProtection below shows the
            // split overlay.
            if (this.isOverlayBlocked && detectSplitScreenReason() == null) {
                // Fokus kembali dan layar penuh: lepas blokir overlay.
                this.isOverlayBlocked = false;
                this.activeOverlayReason = null;
            }
            enforceSplitScreenProtection();
            if (isExamActive()) {
                applyExamImmersiveMode(true);
                // Needs at least 500 ms without focus and no pending app-leave, since a return
                // from Home is reported by onResume and would otherwise be reported twice.
                // Example: 1800 ms rounds to a 2-second report.
                if (pendingFloatViol && lostDuration >= 500 && !leftExamViolationPending) {
                    long secs = Math.max(1, Math.round(lostDuration / 1000.0));
                    String msg = "Terdeteksi Aplikasi Mengambang / Jendela AI di Atas Ujian (" + secs + " detik)";
                    triggerWarningVibration();
                    // Delayed 220 ms, and the lambda re-checks that the activity is alive and the
                    // exam is still active before dispatching.
                    watchdogHandler.postDelayed(() -> {
                        if (!isFinishing() && !isDestroyed() && isExamActive()) {
                            dispatchNativeViolationToJs(msg, false, true);
                        }
                    }, 220);
                }
            }
            return;
        }
        // Focus loss while finishing or destroyed is not recorded.
        if (isFinishing() || isDestroyed()) return;
        // Abaikan selama izin runtime, masa jeda, atau dialog milik aplikasi.
        if (isAwaitingRuntimePermission || isLeaveSuppressed() || activeOwnDialogCount > 0) return;
        // CBT kehilangan fokus: catat waktu mulai.
        if (focusLostAtMs == 0L) {
            focusLostAtMs = System.currentTimeMillis();
        }
        if (isExamActive()) {
            // During an exam the block is immediate and a report is queued for focus return;
            // outside an exam only the monitor blocks, after 1200 ms, and nothing is reported.
            floatingViolationPendingOnReturn = true;
            triggerOverlayBlock("Aplikasi Mengambang / Jendela AI Terdeteksi Mengambil Fokus Layar");
        }
    }

    /**
     * Dipanggil monitor keamanan berkala: blokir overlay jika window kehilangan fokus
     * terlalu lama (350ms saat ujian, 1200ms di luar ujian).
     */
    private void checkFocusLossOverlayGuard() {
        // Same exemptions as the focus callback: runtime permission dialog, grace window or the
        // app's own dialogs.
        if (isAwaitingRuntimePermission || isLeaveSuppressed() || activeOwnDialogCount > 0) return;
        if (!hasWindowFocus()) {
            // Starts the clock when the monitor notices the loss before the focus callback did;
            // that tick then sees an elapsed time of about 0 and does nothing else.
            if (focusLostAtMs == 0L) focusLostAtMs = System.currentTimeMillis();
            long elapsed = System.currentTimeMillis() - focusLostAtMs;
            // With 500 ms ticks, a loss first seen by the monitor blocks on the next tick during
            // an exam (about 500 ms). Outside an exam the ticks at 500 and 1000 pass, and the
            // block comes at about 1500 ms.
            if (isExamActive() && elapsed >= 350) {
                floatingViolationPendingOnReturn = true;
                triggerOverlayBlock("Aplikasi Mengambang / Jendela AI Terdeteksi Aktif di Atas Ujian");
            } else if (!isExamActive() && elapsed >= 1200) {
                triggerOverlayBlock("Tutup Aplikasi Mengambang / AI Terlebih Dahulu Sebelum Membuka CBT");
            }
        }
    }

    /**
     * Terapkan blokir overlay visual: sembunyikan WebView, tampilkan layar blokir,
     * dan getarkan perangkat sekali per sesi pelanggaran.
     */
    private void triggerOverlayBlock(String reason) {
        // Only blocks and vibrates; reporting to JavaScript happens later in onWindowFocusChanged,
        // through floatingViolationPendingOnReturn.
        this.isOverlayBlocked = true;
        this.activeOverlayReason = reason;
        WebView activeWebView = (bridge != null) ? bridge.getWebView() : null;
        // Visibility is changed only when needed, so repeated monitor ticks do not trigger extra
        // layout passes.
        if (activeWebView != null && activeWebView.getVisibility() != View.INVISIBLE) {
            activeWebView.setVisibility(View.INVISIBLE);
        }
        showBlockingOverlay("APLIKASI MENGAMBANG / AI TERDETEKSI!", reason);
        // Shares the once-per-episode flag with the split path, so a split and an overlay in the
        // same episode vibrate only once.
        if (!this.splitViolationReportedForSession) {
            this.splitViolationReportedForSession = true;
            triggerWarningVibration();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the monitor and the page timeout so neither runs against a destroyed activity;
        // other delayed posts check isFinishing or only touch the WebView.
        stopSecurityMonitor();
        cancelWatchdog();
        // Answers any waiting geolocation prompt with a denial, so the page is not left with an
        // unanswered request.
        clearPendingGeolocation(false);
        if (activeExitWarningDialog != null && activeExitWarningDialog.isShowing()) {
            try {
                activeExitWarningDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    private void startSecurityMonitor() {
        // Removing before posting keeps a single loop even when startSecurityMonitor is called
        // while a tick is already queued.
        watchdogHandler.removeCallbacks(securityMonitorRunnable);
        watchdogHandler.postDelayed(securityMonitorRunnable, SECURITY_MONITOR_INTERVAL_MS);
    }

    private void stopSecurityMonitor() {
        watchdogHandler.removeCallbacks(securityMonitorRunnable);
    }

    /**
     * True if either flag is set, or if the WebView's current URL already contains "testongoing";
     * the URL check covers the time before onPageStarted has set urlIndicatesExam.
     */
    private boolean isExamActive() {
        if (jsExamActive || urlIndicatesExam) return true;
        
        // Cek pola URL langsung menggunakan getUrl() untuk mencegah bocor saat loading web asinkron
        WebView activeWebView = (bridge != null) ? bridge.getWebView() : null;
        if (activeWebView != null) {
            String url = activeWebView.getUrl();
            // A case-insensitive substring test on the whole URL, so the marker in a path, query
            // or fragment all count.
            if (url != null && url.toLowerCase().contains("testongoing")) {
                return true;
            }
        }
        return false;
    }

    // Selama masa jeda ini, hook native onPause / onUserLeaveHint / onWindowFocusChanged
    // tidak dianggap pelanggaran.
    private boolean isLeaveSuppressed() {
        // Compares wall-clock time; the default of 0 means nothing is suppressed until
        // enterExamLockMode sets a future deadline.
        return System.currentTimeMillis() < suppressNativeLeaveUntilMs;
    }

    private void setJsNativeOverlaySuppressed(boolean suppressed) {
        WebView activeWebView = (bridge != null) ? bridge.getWebView() : null;
        if (activeWebView != null) {
            // The only value written is true or false, on a global that page scripts can read.
            String js = "window.__cbtNativeOverlaySuppressed = " + (suppressed ? "true" : "false") + ";";
            // Posted to the WebView, because evaluateJavascript must run on the UI thread and
            // callers include delayed handler posts.
            activeWebView.post(() -> activeWebView.evaluateJavascript(js, null));
        }
    }

    private void markExamLeftBackground() {
        // Keeps the earliest timestamp, so onUserLeaveHint followed by onPause measures the
        // absence from the first call.
        if (!leftExamViolationPending) {
            leftExamAppAtMs = System.currentTimeMillis();
            leftExamViolationPending = true;
        }
        // Sembunyikan soal selama aplikasi ditinggalkan.
        if (bridge != null && bridge.getWebView() != null) {
            // Hidden on every call, even when already pending, so the questions stay hidden
            // throughout the absence.
            bridge.getWebView().setVisibility(View.INVISIBLE);
        }
    }

    /** Best-effort check apakah app saat ini sudah masuk LockTask mode. */
    private boolean isInLockTaskMode() {
        // Any exception or a missing service counts as not locked, which lets enterExamLockMode
        // try startLockTask.
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                return am.getLockTaskModeState() != android.app.ActivityManager.LOCK_TASK_MODE_NONE;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Mengaktifkan pengunci ujian: layar menyala terus, system bar disembunyikan, dan
     * startLockTask diminta sekali per sesi.
     */
    private void enterExamLockMode() {
        applyExamImmersiveMode(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Guarded so the repeated calls from onPageStarted, onPageFinished and the JavaScript
        // bridge request lock task at most once per session; exitExamLockMode resets the guard.
        if (!lockTaskRequestedForSession && !isInLockTaskMode()) {
            lockTaskRequestedForSession = true;
            // Masa jeda 3200ms saat lock task diminta.
            suppressNativeLeaveUntilMs = System.currentTimeMillis() + 3200;
            setJsNativeOverlaySuppressed(true);
            watchdogHandler.postDelayed(() -> {
                setJsNativeOverlaySuppressed(false);
            }, 3200);
            try {
                // Any Throwable is caught, so on devices where lock task cannot start, the exam
                // continues under leave detection and split blocking alone.
                startLockTask();
                android.util.Log.i(TAG, "Auto-Lock (startLockTask) diaktifkan untuk sesi ujian.");
            } catch (Throwable t) {
                android.util.Log.w(TAG, "startLockTask tidak tersedia pada perangkat ini, fallback ke deteksi keluar + anti-split.", t);
            }
        }
    }

    /**
     * Melepaskan pengunci ujian: lepas LockTask, kembalikan status bar, dan biarkan layar mati
     * normal sesuai pengaturan sistem.
     */
    private void exitExamLockMode() {
        // Resetting the guard lets the next exam session request lock task again.
        lockTaskRequestedForSession = false;
        // Bersihkan pelanggaran tertunda setelah ujian selesai.
        leftExamViolationPending = false;
        leftByUserHint = false;
        leftExamAppAtMs = 0L;
        // The keep-screen-on flag added by enterExamLockMode is cleared so the screen times out
        // normally.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyExamImmersiveMode(false);
        // stopLockTask is called only when the system reports an active lock, whether the app
        // started it or not.
        if (isInLockTaskMode()) {
            try {
                stopLockTask();
                android.util.Log.i(TAG, "Auto-Lock (stopLockTask) dilepas setelah ujian selesai.");
            } catch (Throwable t) {
                android.util.Log.w(TAG, "Gagal memanggil stopLockTask.", t);
            }
        }
    }

    /**
     * Aktif/nonaktifkan mode layar penuh ujian (status bar dan navigation bar).
     */
    private void applyExamImmersiveMode(boolean enable) {
        try {
            View decor = getWindow().getDecorView();
            if (decor == null) return;
            // API 30 and newer use the insets controller; older versions fall back to the system
            // UI visibility flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    if (enable) {
                        controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                        // With this behaviour a swipe shows the bars only for a short time, after
                        // which they hide again.
                        controller.setSystemBarsBehavior(
                                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        );
                    } else {
                        controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    }
                }
            } else {
                // Passing 0 when disabling clears every flag set earlier and brings the bars back.
                int flags = 0;
                if (enable) {
                    flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                decor.setSystemUiVisibility(flags);
            }
        } catch (Exception e) {
            // Any failure only logs; the exam flow does not depend on the bars being hidden.
            android.util.Log.w(TAG, "Gagal mengatur mode layar penuh ujian.", e);
        }
    }

    /** Mengembalikan alasan string jika membelah layar (split-screen/PiP), atau null jika mode penuh. */
    private String detectSplitScreenReason() {
        // The platform's multi-window and PiP states are checked first; the size comparison below
        // catches windows that are smaller than the screen without being in either mode.
        if (isInMultiWindowMode()) {
            return "Mode Layar Terbagi (Split-Screen / Multi-Window)";
        }
        if (isInPictureInPictureMode()) {
            return "Mode Picture-in-Picture (PiP)";
        }
        // Fallback berbasis rasio dimensi layar
        try {
            View decor = getWindow().getDecorView();
            // Returns null (treated as full screen) before the first layout, which is why callers
            // post the check to the decor view.
            if (decor == null || decor.getWidth() <= 0 || decor.getHeight() <= 0) return null;
            int winW = decor.getWidth();
            int winH = decor.getHeight();
            int screenW;
            int screenH;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Maximum window metrics give the full display bounds on API 30 and newer; older
                // versions read the real display metrics.
                android.graphics.Rect bounds = getWindowManager().getMaximumWindowMetrics().getBounds();
                screenW = bounds.width();
                screenH = bounds.height();
            } else {
                android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                screenW = dm.widthPixels;
                screenH = dm.heightPixels;
            }
            if (screenW <= 0 || screenH <= 0) return null;
            // Comparing short with short and long with long makes the test independent of
            // orientation, so a landscape window on a portrait-sized display still matches.
            int winShort = Math.min(winW, winH);
            int winLong = Math.max(winW, winH);
            int screenShort = Math.min(screenW, screenH);
            int screenLong = Math.max(screenW, screenH);
            // Toleransi 20%: jendela jauh lebih kecil dari layar dianggap split-screen / floating window.
            if (winLong < screenLong * 0.8f || winShort < screenShort * 0.8f) {
                return "Mode Jendela Mengambang / Split-Screen (" + winW + "x" + winH + ")";
            }
        } catch (Exception e) {
            // A failure logs and falls through to null, so the window is treated as full screen.
            android.util.Log.w(TAG, "Gagal mengevaluasi dimensi layar anti-split.", e);
        }
        return null;
    }

    private void enforceSplitScreenProtection() {
        // The branches below are in priority order: split first, then a held overlay block, and
        // only then unblocking.
        String reason = detectSplitScreenReason();
        
        WebView activeWebView = (bridge != null) ? bridge.getWebView() : null;
        
        if (reason != null) {
            isSplitBlocked = true;
            if (activeWebView != null && activeWebView.getVisibility() != View.INVISIBLE) {
                activeWebView.setVisibility(View.INVISIBLE);
            }
            showSplitScreenOverlay(reason);
            // Laporkan sekali per sesi pelanggaran.
            if (!splitViolationReportedForSession) {
                splitViolationReportedForSession = true;
                triggerWarningVibration();
                if (isExamActive()) {
                    dispatchNativeViolationToJs("Terdeteksi " + reason, false, false);
                }
            }
        } else if (isOverlayBlocked) {
            // Overlay mengambang masih dianggap aktif: tetap tahan blokir visual.
            isSplitBlocked = false;
            if (activeWebView != null && activeWebView.getVisibility() != View.INVISIBLE) {
                activeWebView.setVisibility(View.INVISIBLE);
            }
            showBlockingOverlay("APLIKASI MENGAMBANG / AI TERDETEKSI!", activeOverlayReason != null ? activeOverlayReason : "Tutup seluruh aplikasi mengambang / jendela AI di layar Anda.");
        } else {
            isSplitBlocked = false;
            // Full screen with no overlay block ends the episode, so the next split vibrates and
            // reports again.
            splitViolationReportedForSession = false;
            hideSplitScreenOverlay();
            // Jangan tampilkan WebView selama pelanggaran meninggalkan ujian belum diproses.
            if (activeWebView != null) {
                // Stays hidden while an app-leave is still pending, because onResume re-shows the
                // WebView only after handling that absence.
                if (!leftExamViolationPending && activeWebView.getVisibility() != View.VISIBLE) {
                    activeWebView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Created once by ensureSplitOverlayView and then only toggled and re-texted; the two text
     * views are kept so showBlockingOverlay can change the title and reason.
     */
    private FrameLayout splitScreenOverlay = null;
    private TextView splitTitleTextView = null;
    private TextView splitReasonTextView = null;

    // Ref ke exit warning dialog aktif supaya bisa di-dismiss saat onDestroy (hindari window leak).
    private AlertDialog activeExitWarningDialog = null;

    /**
     * Membuat overlay blokir (sekali) dan menambahkannya ke content view dalam keadaan tersembunyi.
     */
    private void ensureSplitOverlayView() {
        // Building only once means repeated show calls reuse one overlay instead of stacking new
        // ones.
        if (splitScreenOverlay != null) return;

        // Attached to the activity's content root, so it covers the bridge's WebView without
        // changing the bridge layout.
        ViewGroup root = findViewById(android.R.id.content);
        if (root == null) return;

        // Converts dp to pixels, for example 12 dp at density 2.75 rounds to 33 px.
        float density = getResources().getDisplayMetrics().density;
        int paddingMd = Math.round(12 * density);
        int paddingLg = Math.round(16 * density);
        int paddingXl = Math.round(20 * density);
        int paddingXxl = Math.round(24 * density);

        // Root overlay: full-screen, solid dark, blocks all touches
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(Color.parseColor("#FA070D19"));
        // Clickable and focusable so taps on the overlay are consumed there and never reach the
        // hidden WebView; it starts GONE until a block is shown.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setVisibility(View.GONE);
        overlay.setPadding(paddingXl, paddingXl, paddingXl, paddingXl);

        // Card container, centered
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(paddingXxl, paddingXxl, paddingXxl, paddingXxl);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.parseColor("#111C2E"));
        cardBg.setCornerRadius(20 * density);
        cardBg.setStroke(Math.round(2 * density), Color.parseColor("#EF4444"));
        card.setBackground(cardBg);

        // Warning icon badge (red circle with "!")
        TextView iconView = new TextView(this);
        iconView.setText("!");
        iconView.setTextColor(Color.WHITE);
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        iconView.setTypeface(Typeface.DEFAULT_BOLD);
        iconView.setGravity(Gravity.CENTER);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.OVAL);
        iconBg.setColor(Color.parseColor("#DC2626"));
        iconView.setBackground(iconBg);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                Math.round(64 * density), Math.round(64 * density));
        iconLp.bottomMargin = paddingLg;
        card.addView(iconView, iconLp);

        TextView titleTv = new TextView(this);
        titleTv.setText("LAYAR TERBAGI (SPLIT-SCREEN) TERDETEKSI!");
        titleTv.setTextColor(Color.parseColor("#FCA5A5"));
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        titleTv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.bottomMargin = paddingMd;
        card.addView(titleTv, titleLp);
        this.splitTitleTextView = titleTv;

        // Description body
        TextView bodyTv = new TextView(this);
        bodyTv.setText("Soal ujian otomatis dikunci dan disembunyikan karena aplikasi mendeteksi mode Layar Terbagi (Split-Screen) atau Jendela Mengambang.\n\nTutup aplikasi lain dan kembalikan aplikasi CBT ke mode Layar Penuh (Full Screen) untuk membuka soal kembali.");
        bodyTv.setTextColor(Color.parseColor("#E2E8F0"));
        bodyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        bodyTv.setGravity(Gravity.CENTER);
        bodyTv.setLineSpacing(4 * density, 1.0f);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyLp.bottomMargin = paddingLg;
        card.addView(bodyTv, bodyLp);

        // Reason badge (shows which reason triggered)
        TextView reasonTv = new TextView(this);
        reasonTv.setTextColor(Color.parseColor("#FDE047"));
        reasonTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        reasonTv.setTypeface(Typeface.DEFAULT_BOLD);
        reasonTv.setGravity(Gravity.CENTER);
        reasonTv.setPadding(paddingMd, Math.round(8 * density), paddingMd, Math.round(8 * density));
        GradientDrawable reasonBg = new GradientDrawable();
        reasonBg.setColor(Color.parseColor("#2A1B12"));
        reasonBg.setCornerRadius(10 * density);
        reasonBg.setStroke(Math.round(1 * density), Color.parseColor("#F59E0B"));
        reasonTv.setBackground(reasonBg);
        LinearLayout.LayoutParams reasonLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        reasonLp.bottomMargin = paddingXl;
        card.addView(reasonTv, reasonLp);
        this.splitReasonTextView = reasonTv;

        // Manual retry / re-check button
        Button retryBtn = new Button(this);
        retryBtn.setText("CEK ULANG LAYAR PENUH");
        retryBtn.setTextColor(Color.WHITE);
        retryBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        retryBtn.setTypeface(Typeface.DEFAULT_BOLD);
        retryBtn.setAllCaps(true);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.parseColor("#059669"));
        btnBg.setCornerRadius(12 * density);
        retryBtn.setBackground(btnBg);
        retryBtn.setPadding(paddingLg, paddingMd, paddingLg, paddingMd);
        // Clears the overlay block only when the window has focus and is full size, then runs the
        // full check; if a split remains the check re-blocks at once.
        retryBtn.setOnClickListener(v -> {
            // Jika fokus kembali dan layar penuh, bersihkan blokir overlay dan sesi pelanggaran.
            if (hasWindowFocus()) {
                if (detectSplitScreenReason() == null) {
                    isOverlayBlocked = false;
                    activeOverlayReason = null;
                    splitViolationReportedForSession = false;
                }
            }
            enforceSplitScreenProtection();
        });
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        card.addView(retryBtn, btnLp);

        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        overlay.addView(card, cardLp);

        FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Added last to the content root so it draws above the WebView; showBlockingOverlay also
        // calls bringToFront in case later views were added.
        root.addView(overlay, overlayLp);

        splitScreenOverlay = overlay;
    }

    private void showBlockingOverlay(String title, String reason) {
        // Builds the overlay on first use; if the content root is missing, the calls below do
        // nothing.
        ensureSplitOverlayView();
        // A null title keeps whatever title was shown last.
        if (splitTitleTextView != null && title != null) {
            splitTitleTextView.setText(title);
        }
        if (splitReasonTextView != null) {
            // The reason is prefixed with "Status: " for display.
            splitReasonTextView.setText("Status: " + reason);
        }
        
        if (splitScreenOverlay != null) {
            splitScreenOverlay.setVisibility(View.VISIBLE);
            splitScreenOverlay.bringToFront();
        }
    }

    private void showSplitScreenOverlay(String reason) {
        showBlockingOverlay("LAYAR TERBAGI (SPLIT-SCREEN) TERDETEKSI!", reason);
    }

    /**
     * Only changes visibility when the overlay exists and is not already GONE.
     */
    private void hideSplitScreenOverlay() {
        if (splitScreenOverlay != null && splitScreenOverlay.getVisibility() != View.GONE) {
            splitScreenOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Kirim pelanggaran native ke engine ujian JS (onNativeAntiCheatViolation atau
     * examEngine.handleViolation). Jika tidak ada engine yang menanganinya dan
     * showNativeFallback aktif, tampilkan dialog peringatan native.
     */
    private void dispatchNativeViolationToJs(String reason, boolean forceFinish, boolean showNativeFallback) {
        WebView activeWebView = (bridge != null) ? bridge.getWebView() : null;
        // With no WebView, the native dialog is the only channel, and only when showNativeFallback
        // allows it.
        if (activeWebView == null) {
            if (showNativeFallback) showNativeExitWarningDialog(reason);
            return;
        }

        // JSONObject.quote produces a double-quoted, escaped literal, so quotes or newlines in the
        // reason cannot break the script.
        String safeReason = org.json.JSONObject.quote(reason);
        // The script tries the page's onNativeAntiCheatViolation first and returns its result;
        // otherwise it resets immunity and lastViolationTime on the engine state before calling
        // handleViolation and returns "HANDLED_LEGACY". Errors are swallowed and lead to
        // "NO_ENGINE".
        String js = "(function(){"
                + "try{"
                + "if(typeof window.onNativeAntiCheatViolation==='function'){return window.onNativeAntiCheatViolation(" + safeReason + "," + forceFinish + ");}"
                + "if(window.examEngine && typeof window.examEngine.handleViolation==='function'){"
                + "if(window.examEngine.state){window.examEngine.state.immunity=false;window.examEngine.state.lastViolationTime=0;}"
                + "window.examEngine.handleViolation(" + safeReason + "," + forceFinish + ");"
                + "return 'HANDLED_LEGACY';"
                + "}"
                + "}catch(e){}"
                + "return 'NO_ENGINE';"
                + "})()";

        activeWebView.evaluateJavascript(js, value -> {
            // The callback receives the JSON form of the result, for example "\"HANDLED_LEGACY\"".
            // A page handler counts as handled only if its return value contains HANDLED;
            // returning undefined yields "null" and triggers the fallback dialog.
            boolean handled = value != null && value.contains("HANDLED");
            if (!handled && showNativeFallback) {
                showNativeExitWarningDialog(reason);
            }
        });
    }

    /**
     * Peringatan native (dialog modal) bila pelanggaran tidak ditangani engine JS.
     */
    private void showNativeExitWarningDialog(String reason) {
        // No dialog is shown once the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;
        try {
            // A new warning replaces the one on screen instead of stacking a second modal.
            if (activeExitWarningDialog != null && activeExitWarningDialog.isShowing()) {
                activeExitWarningDialog.dismiss();
            }
            // Each dialog raises the count and its dismiss listener lowers it, clamped at zero;
            // while the count is above zero, focus losses and obscured touches do not count as
            // violations.
            activeOwnDialogCount++; // dialog milik aplikasi sendiri
            activeExitWarningDialog = new AlertDialog.Builder(this)
                    .setTitle("PERINGATAN PELANGGARAN UJIAN!")
                    .setMessage("Sistem mendeteksi: " + reason + ".\n\nDilarang meninggalkan aplikasi, menekan tombol Home, atau membuka aplikasi lain/mengambang saat ujian berlangsung. Pelanggaran dicatat ke Proktor dan dapat menonaktifkan ujian otomatis.")
                    .setCancelable(false)
                    .setPositiveButton("KEMBALI KE UJIAN", (dialog, which) -> {
                        // Restores hidden system bars, since the dialog and its button press may
                        // have brought them back.
                        if (isExamActive()) {
                            applyExamImmersiveMode(true);
                        }
                    })
                    .setOnDismissListener(d -> activeOwnDialogCount = Math.max(0, activeOwnDialogCount - 1))
                    .show();
        } catch (Exception e) {
            android.util.Log.w(TAG, "Gagal menampilkan dialog peringatan keluar.", e);
        }
    }

    /**
     * A single 280 ms pulse at default amplitude, skipped on devices without a vibrator.
     */
    private void triggerWarningVibration() {
        try {
            android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API 26 and newer use VibrationEffect; older versions use the duration-only
                    // call. Any exception is swallowed.
                    vibrator.vibrate(android.os.VibrationEffect.createOneShot(280, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(280);
                }
            }
        } catch (Exception ignored) {}
    }

    private void configureWebView() {
        // Without the bridge WebView, none of the settings, clients or the JavaScript interface
        // below are installed.
        if (bridge == null || bridge.getWebView() == null) return;

        final WebView webView = bridge.getWebView();

        // A static switch that turns off remote debugging for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Pins text zoom at 100 percent so layouts do not depend on a zoom level set elsewhere.
        settings.setTextZoom(100);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Compatibility mode lets the WebView decide which insecure subresources to load on secure
        // pages.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setNestedScrollingEnabled(true);
        
        // Anti-tap-jacking: abaikan sentuhan saat WebView tertutup jendela lain.
        webView.setFilterTouchesWhenObscured(true);

        // Jembatan JS window.CbtNativeLock
        webView.addJavascriptInterface(new NativeLockBridge(), "CbtNativeLock");

        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies, including third-party ones for this WebView, are accepted; onPageFinished
        // flushes them to storage.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Subclasses the bridge's chrome client so that Capacitor keeps its own handling through
        // the super calls.
        webView.setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Lepas watchdog saat pemuatan hampir selesai.
                if (newProgress >= 75) {
                    // A page that reaches 75 percent can no longer time out, even if the rest of
                    // the load stalls.
                    cancelWatchdog();
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // A null callback cannot be answered, so the prompt is ignored.
                if (callback == null) return;

                if (!isTrustedGeolocationOrigin(origin, webView)) {
                    android.util.Log.w(TAG, "Geolocation ditolak untuk origin tidak tepercaya: " + origin);
                    // Untrusted origins are refused at once, with retain false, and are never held
                    // as pending.
                    callback.invoke(origin, false, false);
                    return;
                }

                // Cek apakah izin runtime Android sudah aktif
                if (hasLocationPermission()) {
                    android.util.Log.i(TAG, "Geolocation diizinkan untuk origin tepercaya: " + origin);
                    // retain false means the grant is not remembered, so every request passes
                    // through this check again.
                    callback.invoke(origin, true, false);
                } else {
                    android.util.Log.i(TAG, "Meminta izin lokasi runtime Android untuk origin: " + origin);
                    // Buang callback tertunda sebelumnya (jika ada)
                    clearPendingGeolocation(false);
                    pendingGeoOrigin = origin;
                    pendingGeoCallback = callback;
                    // Dialog izin sistem akan muncul: jeda deteksi pelanggaran native dan JS.
                    isAwaitingRuntimePermission = true;
                    setJsNativeOverlaySuppressed(true);
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                            }, REQ_LOCATION_PERMISSION);
                }
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                // If the WebView withdraws the prompt, the waiting callback is answered with a
                // denial and forgotten.
                clearPendingGeolocation(false);
                super.onGeolocationPermissionsHidePrompt();
            }
        });

        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Routing order: external schemes and hosts first, then the image block during
                // exams, then http and https stay in the WebView; everything else goes to the
                // bridge client.
                Uri uri = request.getUrl();
                
                // Check if host is an external/social link intended to open outside
                if (uri != null && shouldOpenExternally(uri)) {
                    openExternalUri(uri);
                    return true;
                }

                // Blokir navigasi langsung ke file gambar saat ujian berjalan
                if (uri != null && isExamActive()) {
                    // Only the path is tested, lowercased, so query strings are ignored. For
                    // example, /files/A.PNG during an exam is swallowed and nothing opens.
                    String path = (uri.getPath() != null) ? uri.getPath().toLowerCase() : "";
                    if (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || 
                        path.endsWith(".gif") || path.endsWith(".webp") || path.endsWith(".bmp")) {
                        return true; // Blokir navigasi ke gambar mentah
                    }
                }
                
                // Let standard web URLs load internally in WebView
                if (uri != null) {
                    String scheme = uri.getScheme();
                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        return false;
                    }
                }
                
                // Reached for schemes other than http and https that are not sent outside, and for
                // a null URI.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                android.util.Log.i(TAG, "onPageStarted: " + url);

                // Cancel any running watchdog from previous navigation
                cancelWatchdog();

                // Halaman ujian: aktifkan pengunci ujian
                if (url != null && url.toLowerCase().contains("testongoing")) {
                    // Locking at page start means the exam lock does not wait for the page to
                    // finish loading.
                    urlIndicatesExam = true;
                    enterExamLockMode();
                }
                
                enforceSplitScreenProtection();

                // Start 25-second native safety watchdog for remote pages
                if (isRemoteUrl(url)) {
                    // Local pages, including the error page, get no timeout.
                    startWatchdog(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Page loaded successfully, cancel watchdog immediately
                cancelWatchdog();
                // Persists cookies after each finished page.
                CookieManager.getInstance().flush();
                android.util.Log.i(TAG, "onPageFinished: " + url);

                // Halaman ujian mengunci; halaman remote lain melepas pengunci ujian
                if (url != null && url.toLowerCase().contains("testongoing")) {
                    urlIndicatesExam = true;
                    enterExamLockMode();
                } else if (isRemoteUrl(url)) {
                    // Any other remote page clears both exam flags and releases the lock.
                    urlIndicatesExam = false;
                    jsExamActive = false;
                    exitExamLockMode();
                }
                
                // Sisipkan CSS/JS perbaikan tata letak dan gambar soal pada halaman remote.
                if (isRemoteUrl(url)) {
                    injectWebViewRuntimeSafeguards(view);
                }
                enforceSplitScreenProtection();
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures on remote URLs are replaced by the error page;
                // subresource and local failures go to the bridge client.
                if (request != null && request.isForMainFrame()) {
                    String failingUrl = request.getUrl() != null ? request.getUrl().toString() : "";
                    if (isRemoteUrl(failingUrl)) {
                        cancelWatchdog();
                        String errDesc = "Tidak dapat terhubung ke server CBT.";
                        String errCode = "NET_ERROR";
                        if (error != null) {
                            if (error.getDescription() != null) {
                                // The message comes from the description text, and the code is
                                // "ERR_" followed by the numeric WebView error code.
                                errDesc = translateNetworkError(error.getErrorCode(), error.getDescription().toString());
                            }
                            errCode = "ERR_" + error.getErrorCode();
                        }
                        android.util.Log.e(TAG, "onReceivedError (" + errCode + "): " + errDesc + " | URL=" + failingUrl);
                        loadLocalErrorScreen(view, errDesc, errCode, failingUrl);
                        return;
                    }
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request != null && request.isForMainFrame() && errorResponse != null) {
                    int statusCode = errorResponse.getStatusCode();
                    String failingUrl = request.getUrl() != null ? request.getUrl().toString() : "";
                    // Only 5xx responses are replaced; 4xx pages are left for the page itself to
                    // show.
                    if (statusCode >= 500 && isRemoteUrl(failingUrl)) {
                        cancelWatchdog();
                        android.util.Log.e(TAG, "onReceivedHttpError HTTP " + statusCode + " | URL=" + failingUrl);
                        loadLocalErrorScreen(view,
                                "Server CBT sedang mengalami gangguan (HTTP " + statusCode + "). Silakan coba beberapa saat lagi.",
                                "HTTP_" + statusCode, failingUrl);
                        return;
                    }
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error is cancelled; only remote URLs also get the error page,
                // while local ones simply fail to load.
                handler.cancel();
                cancelWatchdog();
                String failingUrl = error != null ? error.getUrl() : "";
                android.util.Log.e(TAG, "onReceivedSslError blocked for URL=" + failingUrl);
                if (isRemoteUrl(failingUrl)) {
                    loadLocalErrorScreen(view,
                            "Koneksi aman HTTPS/SSL ditolak karena sertifikat server tidak valid atau jam perangkat tidak sesuai.",
                            "SSL_ERROR", failingUrl);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                cancelWatchdog();
                // Only the render process has ended; the activity keeps running.
                android.util.Log.e(TAG, "WebView render process gone! Recovering cleanly without crashing APK.");
                if (!isFinishing() && !isDestroyed()) {
                    runOnUiThread(() -> {
                        try {
                            // recreate rebuilds the activity along with a new WebView.
                            recreate();
                        } catch (Exception e) {
                            android.util.Log.w(TAG, "Gagal recreate setelah render process gone.", e);
                        }
                    });
                }
                // Returning true tells the WebView the app has handled the crash, so the app
                // process keeps running.
                return true;
            }
        });
    }

    private void injectWebViewRuntimeSafeguards(WebView view) {
        if (view == null) return;
        // Posted to the WebView queue and evaluated after onPageFinished has returned.
        view.post(() -> {
            // Adds a style element once, identified by its id; clears a stuck drawer lock unless
            // the sidebar is open; drops modal classes and an inline hidden overflow when no modal
            // or alert is open. Under #loadsoal it fits images and watches for new ones.
            String js = "(function(){"
                    + "try{"
                    + "if(!document.getElementById('cbt-apk-v49-safeguard')){"
                    + "var st=document.createElement('style');st.id='cbt-apk-v49-safeguard';"
                    + "st.textContent='html{height:auto!important;min-height:100%!important;overflow-x:clip!important;overflow-y:auto!important;-webkit-overflow-scrolling:touch!important;}'"
                    + "+'body:not(.op-drawer-locked):not(.modal-open){height:auto!important;min-height:100%!important;overflow-x:clip!important;overflow-y:visible!important;touch-action:pan-y!important;}'"
                    + "+'body.fixed .wrapper,body:not(.cbt-exam-active-body) .wrapper,.wrapper,.content-wrapper{height:auto!important;overflow-x:clip!important;overflow-y:visible!important;}'"
                    + "+'.soal-card-container img,.soal-text img,.option-text img,.img-soal,.img-option,#modalImageZoom #zoomModalImg{width:auto!important;max-width:100%!important;height:auto!important;object-fit:contain!important;aspect-ratio:auto!important;}'"
                    + "+'.main-header .logo img,.op-mobile-brand-logo,.op-auth-logo-box img{object-fit:contain!important;}';"
                    + "document.head&&document.head.appendChild(st);}"
                    + "if(document.body && !document.body.classList.contains('sidebar-open')){document.body.classList.remove('op-drawer-locked');}"
                    + "if(document.body && !document.querySelector('.modal.in,.swal2-container.swal2-shown')){document.body.classList.remove('modal-open','swal2-shown');if(document.body.style.overflow==='hidden'){document.body.style.overflow='';}}"
                    + "function fixExamImages(root){"
                    + "if(!root)return;"
                    + "var imgs=root.querySelectorAll('img');"
                    + "for(var i=0;i<imgs.length;i++){"
                    + "var im=imgs[i];"
                    + "if(im.id==='zoomModalImg')continue;"
                    + "im.removeAttribute('width');im.removeAttribute('height');"
                    + "im.style.width='auto';im.style.height='auto';im.style.maxWidth='100%';im.style.objectFit='contain';"
                    + "if(!im.getAttribute('decoding'))im.setAttribute('decoding','async');"
                    + "var rawSrc=(im.getAttribute('src')||'').trim().replace(/^['\"]+|['\"]+$/g,'');"
                    + "if(rawSrc && rawSrc.indexOf('data:')!==0 && rawSrc.indexOf('media.php')===-1){"
                    + "var m=rawSrc.match(/^(?:https?:\\/\\/(?:localhost|127\\.0\\.0\\.1|192\\.168\\.[0-9.]+)(?::\\d+)?\\/?[^\\/]*\\/|\\.\\.\\/|\\.\\/|\\/)*files\\/(.+)$/i);"
                    + "if(m){"
                    + "var fixedUrl=location.origin+'/files/'+m[1];"
                    + "if(im.getAttribute('src')!==fixedUrl){im.setAttribute('src',fixedUrl);}"
                    + "}"
                    + "}}}"
                    + "var ls=document.getElementById('loadsoal');"
                    + "if(ls && !ls.dataset.v49ImgObs){"
                    + "ls.dataset.v49ImgObs='1';"
                    + "fixExamImages(ls);"
                    + "if(window.MutationObserver){new MutationObserver(function(){fixExamImages(ls);}).observe(ls,{childList:true,subtree:true});}"
                    + "}"
                    + "}catch(e){}"
                    + "})()";
            view.evaluateJavascript(js, null);
        });
    }

    private boolean hasLocationPermission() {
        boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Either the fine or the coarse grant is enough for the WebView to receive location.
        return fine || coarse;
    }

    private boolean isTrustedGeolocationOrigin(String origin, WebView view) {
        // Null, blank, hostless or unparseable origins are refused.
        if (origin == null || origin.trim().isEmpty()) return false;
        try {
            Uri originUri = Uri.parse(origin);
            String scheme = originUri.getScheme() != null ? originUri.getScheme().toLowerCase() : "";
            String host = originUri.getHost() != null ? originUri.getHost().toLowerCase() : "";

            if (host.isEmpty()) return false;

            // Non-HTTPS hanya diizinkan untuk localhost
            if (!"https".equals(scheme)) {
                return "localhost".equals(host) || "127.0.0.1".equals(host);
            }

            // Izinkan zona terpercaya statis
            if ("cbt.school.example".equals(host)
                    || host.endsWith(".school.example")
                    || "demo.vendor.example".equals(host)
                    || host.endsWith(".vendor.example")
                    || "localhost".equals(host)) {
                return true;
            }

            // Izinkan domain yang sama persis dengan halaman URL aktif
            String activeUrl = (view != null) ? view.getUrl() : null;
            if (activeUrl != null && activeUrl.toLowerCase().startsWith("https://")) {
                Uri activeUri = Uri.parse(activeUrl);
                String activeHost = activeUri.getHost() != null ? activeUri.getHost().toLowerCase() : "";
                // Otherwise an https origin is trusted only when its host equals the host of the
                // https page currently shown; ports are not compared.
                if (!activeHost.isEmpty() && activeHost.equals(host)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            android.util.Log.w(TAG, "Gagal memparsing origin geolocation: " + origin, e);
            return false;
        }
    }

    private void clearPendingGeolocation(boolean allow) {
        // The callback is answered at most once, because both fields are cleared right after the
        // invocation whether or not it throws.
        if (pendingGeoCallback != null) {
            try {
                pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
            } catch (Exception e) {
                android.util.Log.w(TAG, "Error invoking pending geolocation callback", e);
            }
        }
        pendingGeoOrigin = null;
        pendingGeoCallback = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_LOCATION_PERMISSION) {
            // Dialog izin sistem sudah ditutup: aktifkan kembali deteksi native,
            // lalu lepas penekanan di JS setelah jeda singkat.
            isAwaitingRuntimePermission = false;
            watchdogHandler.postDelayed(() -> {
                setJsNativeOverlaySuppressed(false);
            }, 800);
            boolean granted = false;
            if (grantResults != null) {
                // Any granted entry counts as success; an empty result array, as when the request
                // is interrupted, counts as a denial.
                for (int res : grantResults) {
                    if (res == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                        break;
                    }
                }
            }
            android.util.Log.i(TAG, "Hasil izin lokasi runtime Android: granted=" + granted);
            clearPendingGeolocation(granted);
        } else {
            // Other request codes go to super so the bridge can handle its own permission
            // requests.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void configureBackNavigation() {
        // Always enabled, so this callback handles every back press instead of the default finish.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = bridge != null ? bridge.getWebView() : null;
                // With no WebView the URL is "", which is not remote, so back falls to the exit
                // dialog.
                String currentUrl = webView != null ? webView.getUrl() : "";

                // Block back navigation during an active exam session
                if (isExamActive()) {
                    // During an exam back never navigates; each press shows a modal and raises the
                    // app dialog count so focus changes are not counted.
                    activeOwnDialogCount++;
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Ujian Sedang Berlangsung")
                            .setMessage("Anda sedang mengerjakan ujian. Gunakan tombol navigasi soal di layar untuk berpindah atau menyelesaikan ujian.")
                            .setCancelable(false)
                            .setPositiveButton("Lanjutkan Ujian", (d, w) -> applyExamImmersiveMode(true))
                            .setOnDismissListener(d -> activeOwnDialogCount = Math.max(0, activeOwnDialogCount - 1))
                            .show();
                    return;
                }

                // History navigation is used only on remote pages; on local pages, including the
                // error page, back asks to exit the app.
                if (webView != null && webView.canGoBack() && isRemoteUrl(currentUrl)) {
                    webView.goBack();
                } else {
                    activeOwnDialogCount++;
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Keluar Aplikasi")
                            .setMessage("Apakah Anda yakin ingin menutup aplikasi CBT Sekolah?")
                            .setNegativeButton("Batal", null)
                            .setPositiveButton("Keluar", (dialog, which) -> finish())
                            .setOnDismissListener(d -> activeOwnDialogCount = Math.max(0, activeOwnDialogCount - 1))
                            .show();
                }
            }
        });
    }

    private boolean isRemoteUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        String lowercaseUrl = url.toLowerCase();
        return (lowercaseUrl.startsWith("http://") || lowercaseUrl.startsWith("https://"))
                && !lowercaseUrl.startsWith("https://localhost")
                && !lowercaseUrl.startsWith("http://localhost");
    }

    private boolean shouldOpenExternally(Uri uri) {
        // App schemes are sent outside first; for any other URI only the host list below decides.
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        // Links with app protocols (mailto, tel, whatsapp, ...)
        if ("whatsapp".equals(scheme)
                || "tel".equals(scheme)
                || "mailto".equals(scheme)
                || "sms".equals(scheme)
                || "intent".equals(scheme)
                || "market".equals(scheme)) {
            return true;
        }

        // Domains to open in external browser/apps
        String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
        // Exact hosts, plus subdomain suffixes for two of them, open outside the WebView.
        return host.equals("wa.me")
                || host.endsWith(".wa.me")
                || host.equals("api.whatsapp.com")
                || host.equals("chat.whatsapp.com")
                || host.equals("saweria.co")
                || host.endsWith(".saweria.co")
                || host.equals("play.google.com");
    }

    private void openExternalUri(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if ("intent".equalsIgnoreCase(uri.getScheme())) {
                // intent: links carry their own target; a page may not pick a component or selector.
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            }
            // FLAG_ACTIVITY_NEW_TASK opens the target in its own task; if no app can handle it,
            // the link is only logged.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            android.util.Log.w(TAG, "Tidak ada aplikasi untuk membuka tautan eksternal: " + uri, e);
        }
    }

    private void startWatchdog(WebView view, String targetUrl) {
        // Cancelling first keeps at most one timeout scheduled.
        cancelWatchdog();
        pageTimeoutRunnable = () -> {
            if (!isFinishing() && !isDestroyed()) {
                android.util.Log.w(TAG, "Native watchdog timeout after " + PAGE_LOAD_TIMEOUT_MS + "ms for " + targetUrl);
                // On timeout the load is stopped before the error page replaces it.
                view.stopLoading();
                loadLocalErrorScreen(view,
                        "Server CBT terlalu lama merespons (Timeout 25 detik). Periksa jaringan Wi-Fi atau paket data Anda.",
                        "NATIVE_TIMEOUT", targetUrl);
            }
        };
        watchdogHandler.postDelayed(pageTimeoutRunnable, PAGE_LOAD_TIMEOUT_MS);
    }

    private void cancelWatchdog() {
        // A no-op when nothing is scheduled; clearing the field means a later cancel does not
        // remove a runnable that was already spent.
        if (pageTimeoutRunnable != null) {
            watchdogHandler.removeCallbacks(pageTimeoutRunnable);
            pageTimeoutRunnable = null;
        }
    }

    private void loadLocalErrorScreen(WebView view, String message, String code, String failingUrl) {
        String base = (bridge != null && bridge.getLocalUrl() != null) ? bridge.getLocalUrl() : "https://localhost";
        // All three values are form-encoded, so for example a space becomes "+", and a null value
        // becomes an empty parameter.
        String errorUrl = base + "/index.html?err=" + urlEncode(message)
                + "&code=" + urlEncode(code)
                + "&url=" + urlEncode(failingUrl);
        // Posted to the WebView so the load runs on its thread after the current callback returns.
        view.post(() -> view.loadUrl(errorUrl));
    }

    private String urlEncode(String value) {
        if (value == null) return "";
        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch that
            // returns the raw value is not reached in practice.
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Substrings are tested in order and the first match wins; for example
     * "net::ERR_CONNECTION_TIMED_OUT" gives the timeout text, and an unknown description gives the
     * generic message with the numeric code.
     */
    private String translateNetworkError(int errorCode, String rawDesc) {
        if (rawDesc != null) {
            if (rawDesc.contains("ERR_INTERNET_DISCONNECTED")) {
                return "Tidak ada koneksi internet. Periksa Wi-Fi atau data seluler Anda.";
            }
            if (rawDesc.contains("ERR_NAME_NOT_RESOLVED")) {
                return "Alamat domain server CBT tidak ditemukan (DNS gagal). Periksa koneksi internet atau alamat server.";
            }
            if (rawDesc.contains("ERR_CONNECTION_TIMED_OUT") || rawDesc.contains("ERR_TIMED_OUT")) {
                return "Koneksi ke server CBT terputus karena timeout. Coba lagi beberapa saat.";
            }
            if (rawDesc.contains("ERR_CONNECTION_REFUSED")) {
                return "Server CBT menolak koneksi. Pastikan server sekolah sedang aktif.";
            }
            if (rawDesc.contains("ERR_CLEARTEXT_NOT_PERMITTED")) {
                return "Koneksi HTTP tidak diizinkan. Gunakan alamat HTTPS.";
            }
            if (rawDesc.contains("ERR_SSL") || rawDesc.contains("CERT")) {
                return "Gagal verifikasi sertifikat HTTPS server CBT. Periksa tanggal/jam perangkat Anda.";
            }
        }
        return "Gagal terhubung ke server CBT (Kode " + errorCode + "). Periksa koneksi internet Anda.";
    }

    /**
     * Jembatan JavaScript ke sistem kunci native Android (LockTask Mode).
     * Dipanggil melalui window.CbtNativeLock.setExamActive(true/false)
     */
    private class NativeLockBridge {
        @JavascriptInterface
        public void setExamActive(boolean active) {
            // Written at once on the calling thread, so isExamActive sees the new value even
            // before the posted UI work runs.
            jsExamActive = active;
            runOnUiThread(() -> {
                if (active) {
                    enterExamLockMode();
                } else {
                    // Hanya lepas native lock jika WebView URL bukan ujian juga
                    if (!urlIndicatesExam) {
                        exitExamLockMode();
                    }
                }
                // Re-checked after every state change so that the WebView visibility and overlay
                // match the new exam state.
                enforceSplitScreenProtection();
            });
        }

        @JavascriptInterface
        public boolean isSplitScreen() {
            // Returns true if the last check blocked for a split, or if a fresh check finds one.
            return isSplitBlocked || detectSplitScreenReason() != null;
        }

        @JavascriptInterface
        public void requestLockTask() {
            // Goes through the same once-per-session guard as page loads, so repeated calls do not
            // restart lock task.
            runOnUiThread(() -> enterExamLockMode());
        }

        @JavascriptInterface
        public void releaseLockTask() {
            // Releases the lock and clears the pending leave state without checking
            // urlIndicatesExam, unlike setExamActive(false).
            runOnUiThread(() -> exitExamLockMode());
        }
    }
}

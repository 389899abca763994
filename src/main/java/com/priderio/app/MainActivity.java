/*
 * Hosts a full-screen web game in a WebView inside a black FrameLayout root, with native overlays
 * stacked above it. onCreate installs a chained crash handler, hides the system bars, tries to
 * raise the refresh rate and shows the loading overlay. It then either shows the missing-WebView
 * dialog or hands off to a StartupTask on a "dbo-start" thread. setupWebView configures the
 * WebView, inserts it beneath any overlay and schedules two delayed ActivityTask runs on
 * mainHandler, which onDestroy cancels. The loading overlay's views are shared through
 * overlayLayout, statusText and progressBar, and removeOverlay is gated by syncing.
 */
package com.priderio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priderio.game.R;

import app.crashreport.ActivityTask;
import app.crashreport.AppWebViewClient;
import app.crashreport.BackgroundTask;
import app.crashreport.CrashReporter;
import app.crashreport.CrashReporter2;
import app.crashreport.CutoutHelper;
import app.crashreport.DismissOnClick;
import app.crashreport.ExitConfirm;
import app.crashreport.GameFileManager;
import app.crashreport.NativeBridge;
import app.crashreport.StartupTask;
import app.crashreport.WebCompat;
import app.crashreport.WindowHelpers;

import java.util.ArrayList;

import kotlin.concurrent.ThreadsKt;

import lang.ButtonSpec;

import collections.ErrorCategory;

import kotlin.jvm.functions.Function0;

public final class MainActivity extends Activity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ArrayList rendererGoneTimes = new ArrayList<>();

    public FrameLayout rootLayout;

    public WebView webView;
    public boolean syncing;
    public LinearLayout overlayLayout;

    public TextView statusText;
    public ProgressBar progressBar;

    public GameFileManager gameFiles;
    public volatile boolean networkOnly;

    /**
     * Scales by display density and truncates toward zero: 32 dp at density 2.75 gives 88 px, and
     * 3 dp at density 1.33 gives 3 px, not 4.
     */
    public final int dpToPx(int dp) {
        final Resources resources = this.getResources();
        float density = resources.getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Does nothing once syncing is set. Otherwise it detaches the loading overlay and
     * clears its references so the next showLoadingOverlay builds a new one.
     */
    public final void removeOverlay() {
        if (this.syncing) {
            return;
        }

        LinearLayout lyt = this.overlayLayout;

        if (lyt != null) {
            FrameLayout frmLyt = this.rootLayout;
            frmLyt.removeView(lyt);
        }

        this.overlayLayout = null;
        this.statusText = null;
        this.progressBar = null;
    }

    /**
     * Runs from onCreate and again each time the window regains focus, so the system bars are
     * hidden again after they reappear.
     */
    public final void hideSystemUi() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 30) {
            final Window window = this.getWindow();
            WindowHelpers.enableEdgeToEdge(window);
            WindowInsetsController controller = this.getWindow().getInsetsController();
            // The insets controller can be null, in which case the bars are left as they are.
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                WindowHelpers.setSwipeBarsBehavior(controller);
            }
        } else {
            // The LAYOUT_* flags let content extend under the bars, and IMMERSIVE_STICKY lets a
            // swipe show the bars only temporarily.
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        // From API 28 the window draws into the display cutout along the short edges.
        if (sdk >= 28) {
            Window window = this.getWindow();
            WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
            CutoutHelper.useShortEdgeCutout(attributes);
            window.setAttributes(attributes);
        }
    }

    /**
     * Clearing syncing first is what lets removeOverlay take down the loading overlay; without it
     * the loading views would stay under the dialog.
     */
    public final void showErrorDialog(String title, String message, ButtonSpec... buttons) {
        this.syncing = false;
        this.removeOverlay();
        // This overlay is never stored in overlayLayout, so removeOverlay cannot remove it; only
        // the DismissOnClick listeners receive it.
        final LinearLayout overlay1 = new LinearLayout(this);
        overlay1.setOrientation(LinearLayout.VERTICAL);
        overlay1.setGravity(Gravity.CENTER);
        overlay1.setBackgroundColor(Color.BLACK);
        overlay1.setPadding(this.dpToPx(32), this.dpToPx(24), this.dpToPx(32), this.dpToPx(24));
        // A clickable full-screen layer consumes touches so they never reach the WebView
        // underneath.
        overlay1.setClickable(true);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(-798086);
        titleView.setTextSize(20.0F);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        overlay1.addView(titleView);
        TextView messageView = new TextView(this);
        messageView.setText(message);
        messageView.setTextColor(-2236963);
        messageView.setTextSize(15.0F);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, this.dpToPx(10), 0, this.dpToPx(16));
        overlay1.addView(messageView);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        // Each ButtonSpec becomes one button in a single horizontal row, in array order; an empty
        // array leaves the row empty.
        for (ButtonSpec spec : buttons) {
            String text = (String) spec.label;
            Function0 invoke = (Function0) spec.action;
            final Button btn = new Button(this);
            btn.setText(text);
            btn.setOnClickListener(new DismissOnClick(this, overlay1, invoke));
            row.addView(btn);
        }

        overlay1.addView(row);
        final FrameLayout root = this.rootLayout;
        // Added last, so it draws above the WebView and above any overlay already in the root.
        root.addView(overlay1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the single WebView and loads the game page. If construction throws, the failure is
     * saved as a crash report and the missing-WebView dialog is shown, leaving webView null.
     */
    public final void setupWebView() {
        WebView wv;
        try {
            wv = new WebView(this);
        } catch (Throwable error) {
            CrashReporter2.saveCrashReport(this, "webview-create", error.toString(), "", ErrorCategory.WEBVIEW);
            this.showWebViewMissingDialog();
            return;
        }

        this.webView = wv;
        wv.setBackgroundColor(Color.BLACK);
        wv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Renderer priority is only set from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            WebCompat.setRendererPriority(wv);
        }

        // Remote debugging only for debuggable builds
        if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // File and content URIs are blocked for the page.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // A fixed text zoom of 100 stops the system font-size setting from rescaling the page.
        s.setTextZoom(100);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Plain HTTP resources are blocked on the HTTPS page.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        String ua = s.getUserAgentString();
        // The appended token lets the server tell this client apart from an ordinary browser.
        s.setUserAgentString(ua + " ExampleGameAndroidClient/2.0");
        Context appContext = this.getApplicationContext();
        StartupTask action = new StartupTask(this, 2);
        // The bridge is reachable from page scripts as window.AndroidClient.
        wv.addJavascriptInterface(new NativeBridge(appContext, action), "AndroidClient");
        wv.setWebViewClient(new AppWebViewClient(this));
        wv.setWebChromeClient(new WebChromeClient());
        FrameLayout root = this.rootLayout;
        // Index 0 puts the WebView beneath the loading overlay already in the root, so the overlay
        // stays visible until it is removed.
        root.addView(wv, 0);
        wv.loadUrl("https://game.example/play");
        Handler handler = this.mainHandler;
        Runnable timeout = new ActivityTask(this, 1);
        // Two callbacks are queued, one after 12 s and one after 4 s; both run on the main thread
        // unless onDestroy removes them first.
        handler.postDelayed(timeout, 12000L);
        ActivityTask fallback = new ActivityTask(this, 2);
        handler.postDelayed(fallback, 4000L);
    }

    /**
     * Stops at the first URI whose startActivity call does not throw. If every call fails, or no
     * URIs are passed, nothing happens and no error is shown.
     */
    public final void openExternalUri(Uri... uris) {
        int count = uris.length;

        // Tries each URI in turn until one can be opened
        for (int index = 0; index < count; ++index) {
            Uri uri = uris[index];

            try {
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                // NEW_TASK opens the target app in its own task rather than on this activity's
                // back stack.
                this.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Totals of zero or less are ignored, so setMax never gets a non-positive value.
     */
    public final void updateProgress(int done, int total) {
        if (total <= 0) {
            return;
        }

        // With done 3 and total 10 the text reads "… 3 de 10 arquivos", and the bar below shows 3
        // of 10.
        String message = "Atualizando o jogo\u2026 " + done + " de " + total + " arquivos";
        // showLoadingOverlay resets the bar to indeterminate, so the determinate values must be
        // set after this call.
        this.showLoadingOverlay(message);
        final ProgressBar pb = this.progressBar;
        if (pb != null) {
            pb.setIndeterminate(false);
            pb.setMax(total);
            pb.setProgress(done);
        }
    }

    /**
     * Builds the overlay only when none exists and reuses it otherwise. Every call replaces the
     * status text and puts the bar back into indeterminate mode.
     */
    public final void showLoadingOverlay(String text) {
        if (this.overlayLayout == null) {
            LinearLayout el = new LinearLayout(this);
            el.setOrientation(LinearLayout.VERTICAL);
            el.setGravity(Gravity.CENTER);
            el.setBackgroundColor(Color.BLACK);
            // Clickable so touches are absorbed instead of reaching the WebView.
            el.setClickable(true);
            ImageView icon = new ImageView(this);
            icon.setImageResource(R.mipmap.ic_launcher);
            el.addView(icon, new LinearLayout.LayoutParams(this.dpToPx(88), this.dpToPx(88)));
            TextView txt = new TextView(this);
            txt.setTextColor(-798086);
            txt.setTextSize(16.0F);
            txt.setGravity(Gravity.CENTER);
            txt.setPadding(0, this.dpToPx(14), 0, this.dpToPx(10));
            this.statusText = txt;
            el.addView(txt);
            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            bar.setIndeterminate(true);
            this.progressBar = bar;
            el.addView(bar, new LinearLayout.LayoutParams(this.dpToPx(260), LinearLayout.LayoutParams.WRAP_CONTENT));
            this.overlayLayout = el;
            FrameLayout root = this.rootLayout;
            // Added at the end of the root, above the WebView.
            root.addView(el, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        final TextView status = this.statusText;
        if (status != null) {
            status.setText(text);
        }

        final ProgressBar pb = this.progressBar;
        if (pb != null) {
            pb.setIndeterminate(true);
        }
    }

    /**
     * Offers two recoveries, both StartupTask actions on this activity that differ only in their
     * index.
     */
    public final void showWebViewMissingDialog() {
        String message = "O jogo usa o WebView do Android, que est\u00e1 desligado ou desatualizado neste celular. Atualize (ou ative) o \"Android System WebView\" na Play Store e abra o jogo de novo.";
        ButtonSpec[] buttons = new ButtonSpec[2];
        buttons[0] = new ButtonSpec("Abrir a Play Store", new StartupTask(this, 0));
        buttons[1] = new ButtonSpec("Jogar no navegador", new StartupTask(this, 1));
        this.showErrorDialog("Falta o \"Android System WebView\"", message, buttons);
    }

    @Override
    public final void onBackPressed() {
        final WebView wv = this.webView;
        // Before setupWebView has run, after WebView creation failed, or after onDestroy, the
        // default back behaviour applies.
        if (wv == null) {
            super.onBackPressed();
            return;
        }

        // The page decides first whether it handles the back press
        wv.evaluateJavascript("(window.dboBack ? window.dboBack() : false)", new ExitConfirm(this));
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            this.hideSystemUi();
        }
    }

    /**
     * The order matters: crash reporting is set up before any UI, and the root must exist before
     * hideSystemUi and the overlays use it.
     */
    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Context appContext = this.getApplicationContext();
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The new handler is given the previous default handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(appContext, previousHandler));
        Context flushContext = this.getApplicationContext();
        // Kotlin's thread(start, isDaemon, classLoader, name, priority, block) starts a daemon
        // thread, so it never keeps the process alive.
        ThreadsKt.thread(true, true, null, "dbo-crash-flush", -1, new BackgroundTask(0, flushContext));
        // The screen stays on while this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        this.rootLayout = root;
        this.setContentView(root);
        this.hideSystemUi();
        PackageInfo webViewPackage = null;
        // Only modes with the current physical size qualify. Among 60, 90 and 120 Hz at the same
        // resolution, 120 Hz is chosen; on a tie the earlier mode is kept.
        if (Build.VERSION.SDK_INT >= 30) {
            // Prefer the highest refresh rate available at the current resolution
            try {
                Display display = this.getDisplay();
                if (display != null) {
                    Display.Mode current = display.getMode();
                    ArrayList<Display.Mode> sameSize = new ArrayList<>();
                    for (Display.Mode candidate : display.getSupportedModes()) {
                        if (candidate.getPhysicalWidth() == current.getPhysicalWidth()
                                && candidate.getPhysicalHeight() == current.getPhysicalHeight()) {
                            sameSize.add(candidate);
                        }
                    }
                    Display.Mode best = null;
                    for (Display.Mode candidate : sameSize) {
                        if (best == null || Float.compare(best.getRefreshRate(), candidate.getRefreshRate()) < 0) {
                            best = candidate;
                        }
                    }
                    // The window attributes are left alone when the best mode is already the
                    // active one.
                    if (best != null && best.getModeId() != current.getModeId()) {
                        Window window = this.getWindow();
                        WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
                        attributes.preferredDisplayModeId = best.getModeId();
                        window.setAttributes(attributes);
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        this.showLoadingOverlay("Carregando\u2026");
        try {
            // The WebView provider package can only be queried from API 26. Below that,
            // webViewPackage stays null, but the check below also requires API 26, so startup
            // always proceeds.
            if (Build.VERSION.SDK_INT >= 26) {
                webViewPackage = WebView.getCurrentWebViewPackage();
            }
        } catch (Throwable ignored) {
        }

        // A null package on API 26 or later means no usable WebView provider. That case is logged
        // as an event and the dialog is shown instead of starting.
        if (Build.VERSION.SDK_INT >= 26 && webViewPackage == null) {
            CrashReporter2.reportEvent(this, "nowebview", "getCurrentWebViewPackage() == null", ErrorCategory.WEBVIEW);
            this.showWebViewMissingDialog();
        } else {
            // This thread is not a daemon and carries StartupTask index 6.
            ThreadsKt.thread(true, false, null, "dbo-start", -1, new StartupTask(this, 6));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        WebView wv = this.webView;
        if (wv != null) {
            // WebView pause and resume are forwarded so page work is suspended while the activity
            // is in the background.
            wv.onResume();
        }
    }

    @Override
    public final void onPause() {
        WebView wv = this.webView;
        if (wv != null) {
            wv.onPause();
        }

        super.onPause();
    }

    @Override
    public final void onDestroy() {
        final WebView wv = this.webView;
        if (wv != null) {
            // The WebView is detached from the root before destroy is called on it.
            FrameLayout root = this.rootLayout;
            root.removeView(wv);
            wv.destroy();
        }

        // Clearing the field makes later calls such as onBackPressed fall back to the default
        // behaviour.
        this.webView = null;
        // The overlay timeout, the update check and any other work still queued here die with
        // the activity.
        this.mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

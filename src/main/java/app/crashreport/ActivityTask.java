/*
 * Runs one MainActivity step, chosen by the action code given at construction, on whatever thread
 * executes it. Codes 0 and 4, and any code other than 1 to 3, build or reload the game WebView.
 * Code 1 removes the overlay. Code 2 hands a new UpdateController to a BackgroundTask on a thread
 * named dbo-update. Code 3 starts a file sync through GameSync, which posts code 4 back through
 * the activity's main handler when it ends.
 */
package app.crashreport;

import android.webkit.WebView;

import com.priderio.app.MainActivity;

import kotlin.concurrent.ThreadsKt;

public final class ActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ActivityTask(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0: {
                // Skips WebView setup once the activity is finishing or destroyed, since the task
                // may run after that point.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    mainActivity.setupWebView();
                }
                return;
            }
            case 1: {
                mainActivity.removeOverlay();
                return;
            }
            case 2: {
                UpdateController updateController = new UpdateController(mainActivity);
                // The second argument marks the thread as a daemon, so it does not keep the
                // process alive on its own.
                ThreadsKt.thread(true, true, null, "dbo-update", -1, new BackgroundTask(2, updateController));
                return;
            }
            case 3: {
                GameFileManager gameFileManager = mainActivity.gameFiles;
                // syncing blocks a second sync while one is running, and action 4 clears
                // it.
                if (!mainActivity.syncing) {
                    // With no GameFileManager there is nothing to sync, so the page is only
                    // reloaded, and only if a WebView exists.
                    if (gameFileManager == null) {
                        WebView webView = mainActivity.webView;
                        if (webView != null) {
                            webView.reload();
                        }
                    } else {
                        mainActivity.syncing = true;
                        mainActivity.showLoadingOverlay("Atualizando o jogo…");
                        // A non-daemon thread; GameSync runs the update there and posts action 4
                        // whatever the result.
                        ThreadsKt.thread(true, false, null, "dbo-sync", -1, new GameSync(gameFileManager, mainActivity));
                    }
                }
                return;
            }
            case 4:
                // Cleared before the finishing check, so the flag never stays set even when the
                // activity is closing.
                mainActivity.syncing = false;
                if (!mainActivity.isFinishing()) {
                    WebView webView2 = mainActivity.webView;
                    // A missing WebView is built from scratch; an existing one loads the fixed
                    // game address again.
                    if (webView2 == null) {
                        mainActivity.setupWebView();
                    } else {
                        webView2.loadUrl("https://game-portal.example/play");
                    }
                }
                return;
            default:
                // Only recreates the WebView when none exists, and shows the reopening overlay
                // first.
                if (!mainActivity.isFinishing() && mainActivity.webView == null) {
                    mainActivity.showLoadingOverlay("Reabrindo o jogo…");
                    mainActivity.setupWebView();
                }
                return;
        }
    }
}

/*
 * Exposes this object to the page's JavaScript. Only methods marked @JavascriptInterface are
 * callable, and they run on a WebView background thread, not the UI thread. Most calls answer with
 * fixed values. syncAndReload runs the callback passed in, showToast posts a UiTask to the main
 * looper, and vibrate first reads a haptics flag from the dbo_server_prefs store.
 */
package app.crashreport;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.webkit.JavascriptInterface;

import kotlin.jvm.functions.Function0;

/**
 * Ponte JavaScript entre a página do jogo e o app nativo.
 */
public final class NativeBridge {
    public final Context context;
    public final Function0 onReloadRequested;
    public final SharedPreferences prefs;

    public NativeBridge(Context context, Function0 onReloadRequested) {
        this.context = context;
        this.onReloadRequested = onReloadRequested;
        // Opened once at construction; only haptics_enabled is read from it here.
        this.prefs = context.getSharedPreferences("dbo_server_prefs", Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public final boolean isNativeApp() {
        return true;
    }

    /** Versão do app nativo. */
    @JavascriptInterface
    public final String getAppVersion() {
        return "2.0";
    }

    /** Endereço fixo do servidor do jogo. */
    @JavascriptInterface
    public final String getServerUrl() {
        return "https://game-portal.example/play";
    }

    /** Não faz nada. */
    @JavascriptInterface
    public final void openServerSettings() {
    }

    @JavascriptInterface
    public final void syncAndReload() {
        // Runs on the thread that made the JavaScript call, not the UI thread.
        onReloadRequested.invoke();
    }

    /** Toast nativo, limitado a 200 caracteres (ver UiTask). */
    @JavascriptInterface
    public final void showToast(String message) {
        // Toast work is posted to the main looper because bridge calls arrive off the UI thread.
        new Handler(Looper.getMainLooper()).post(new UiTask(this, message, 0));
    }

    /**
     * Vibração curta (ms), limitada a 5–500 ms; respeita a preferência haptics_enabled.
     */
    @JavascriptInterface
    public final void vibrate(long durationMs) {
        // A missing preference counts as enabled.
        if (!prefs.getBoolean("haptics_enabled", true)) return;
        try {
            // Clamps the duration into 5 to 500 ms: 2 becomes 5, 900 becomes 500, and 120 stays
            // 120.
            long clamped = durationMs < 5 ? 5 : Math.min(durationMs, 500);
            Vibrator vibrator;
            // API 31 and up reach the vibrator through VibratorManager; older versions use the
            // Vibrator service directly and use the effect API only from API 26.
            if (Build.VERSION.SDK_INT >= 31) {
                Object service = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                VibratorManager manager = service instanceof VibratorManager ? (VibratorManager) service : null;
                if (manager == null) return;
                vibrator = manager.getDefaultVibrator();
                vibrator.vibrate(WebCompat.oneShot(clamped));
            } else {
                Object service = context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator = service instanceof Vibrator ? (Vibrator) service : null;
                if (vibrator == null) return;
                if (Build.VERSION.SDK_INT >= 26) {
                    vibrator.vibrate(WebCompat.oneShot(clamped));
                } else {
                    // Before API 26, vibrate takes a plain duration in milliseconds.
                    vibrator.vibrate(clamped);
                }
            }
        } catch (Exception ignored) {
        }
    }
}

package app.crashreport;

import android.os.VibrationEffect;
import android.webkit.WebView;

/** Chamadas de APIs mais novas, isoladas em métodos estáticos. */
public abstract class WebCompat {
    public static VibrationEffect oneShot(long durationMs) {
        // Requires API 26+. -1 is VibrationEffect.DEFAULT_AMPLITUDE.
        return VibrationEffect.createOneShot(durationMs, -1);
    }

    public static void setRendererPriority(WebView webView) {
        // Requires API 26+. 2 is RENDERER_PRIORITY_IMPORTANT, and true waives it while the WebView
        // is not visible.
        webView.setRendererPriorityPolicy(2, true);
    }
}

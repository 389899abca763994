package app.crashreport;

import android.os.VibrationEffect;
import android.webkit.WebView;

/** Chamadas de APIs mais novas, isoladas em métodos estáticos. */
public abstract class WebCompat {
    public static VibrationEffect oneShot(long durationMs) {
        // Requires API 26+.
        return VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static void setRendererPriority(WebView webView) {
        // Requires API 26+. true waives the priority while the WebView is not visible.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
    }
}

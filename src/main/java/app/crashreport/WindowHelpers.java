package app.crashreport;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Chamadas de janela/insets da API 30+.
 */
public abstract class WindowHelpers {
    /** Desenha conteúdo atrás das barras do sistema. Só chame em SDK_INT >= Build.VERSION_CODES.R (API 30+). */
    public static void enableEdgeToEdge(Window window) {
        // With this off, the app must apply the system bar insets itself, or content lies under
        // the bars.
        window.setDecorFitsSystemWindows(false);
    }

    /** Barras do sistema reaparecem temporariamente com gesto de swipe. Só chame em SDK_INT >= Build.VERSION_CODES.R (API 30+). */
    public static void setSwipeBarsBehavior(WindowInsetsController controller) {
        // This only matters while the bars are hidden: a swipe shows them briefly, then they hide
        // again.
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}

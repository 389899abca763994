package app.crashreport;

import android.view.WindowManager;

/**
 * Modo de recorte (notch) da API 28+.
 */
public abstract class CutoutHelper {
    /** Permite alcançar a área do notch nas bordas curtas. Só chame quando SDK_INT >= Build.VERSION_CODES.P (API 28+). */
    public static void useShortEdgeCutout(WindowManager.LayoutParams attributes) {
        // This changes only the params object. It takes effect once the params are applied to the
        // window.
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}

/*
 * Receives the result of a script evaluated in the page. Any result other than the exact string
 * "true", including null, opens a dialog whose Sair button finishes the activity through
 * DialogAction code 0.
 */
package app.crashreport;

import android.app.AlertDialog;
import android.webkit.ValueCallback;

import com.priderio.app.MainActivity;

/**
 * Result of a page script: unless it answered "true", asks whether to close the game.
 */
public final class ExitConfirm implements ValueCallback {
    public final MainActivity activity;

    public ExitConfirm(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        // WebView script results arrive JSON-encoded, so only a bare boolean true matches; a
        // JavaScript string "true" would arrive with quotes.
        if (!"true".equals(str)) {
            MainActivity mainActivity = this.activity;
            new AlertDialog.Builder(mainActivity).setTitle("Sair do jogo?").setMessage("Deseja fechar o Game Portal?").setPositiveButton("Sair", new DialogAction(0, mainActivity)).setNegativeButton("Cancelar", null).show();
        }
    }
}

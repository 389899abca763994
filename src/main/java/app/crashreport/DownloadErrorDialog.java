/*
 * Replaces the update progress dialog with an error dialog. It has to run on the UI thread because
 * it dismisses and builds dialogs. The retry button passes the same update info to a
 * JsonClickListener with code 0, while Cancelar only closes the dialog.
 */
package app.crashreport;

import android.app.AlertDialog;

import org.json.JSONObject;

/** Fecha o progresso e mostra o erro com botão "Tentar de novo". */
public final class DownloadErrorDialog implements Runnable {
    public final AlertDialog dialog;
    public final UpdateController host;
    public final Exception error;
    public final JSONObject info;

    public DownloadErrorDialog(AlertDialog alertDialog, UpdateController updateController, Exception error, JSONObject info) {
        this.dialog = alertDialog;
        this.host = updateController;
        this.error = error;
        this.info = info;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.dialog.dismiss();
        UpdateController updateController = this.host;
        new AlertDialog.Builder(updateController.activity).setMessage("Não deu para baixar a atualização (" + this.error.getMessage() + ").").setPositiveButton("Tentar de novo", new JsonClickListener(updateController, this.info, 0)).setNegativeButton("Cancelar", null).show();
    }
}

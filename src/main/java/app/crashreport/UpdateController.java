package app.crashreport;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

import kotlin.concurrent.ThreadsKt;

/**
 * Baixa o APK novo em background e abre o instalador do Android.
 */
public final class UpdateController {
    public final Activity activity;
    public final Handler handler;

    public UpdateController(Activity activity) {
        this.activity = activity;
        // Bound to the main looper so that background download code can post UI updates.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /** Baixa o APK com barra de progresso e abre o instalador. Redireciona o usuário ao ajuste "Instalar apps desconhecidos" se precisar. */
    public final void startDownload(JSONObject info) {
        Activity activity = this.activity;
        // From API 26, installing needs the per-app unknown-sources grant. Without it the user is
        // sent to settings and must start the download again afterwards.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity).setMessage("Para instalar, libere \"Permitir desta fonte\" para o Game Portal e volte ao app.").setPositiveButton("Liberar", new DialogAction(1, this)).setNegativeButton("Cancelar", null).show();
            return;
        }
        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The maximum is 100, so progress is expressed as a percentage.
        progressBar.setMax(100);
        TextView textView = new TextView(activity);
        textView.setText("Baixando… 0%");
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(48, 24, 48, 0);
        linearLayout.addView(textView);
        linearLayout.addView(progressBar);
        // The dialog is not cancelable, so it stays until the download code dismisses it.
        AlertDialog progressDialog = new AlertDialog.Builder(activity).setTitle("Atualizando o app").setView(linearLayout).setCancelable(false).show();
        ThreadsKt.thread(true, true, null, "dbo-apk", -1, new UpdateDownloader(this, info, progressBar, textView, progressDialog));
    }

    /** Mostra o aviso de versão nova (UiTask kind 1). */
    public final void showAvailableSoftUpdate(JSONObject info) {
        new UiTask(this, info, 1).run();
    }
}

/*
 * Behaves in one of two ways chosen by kind. Kind 0 shows the payload string as a short toast
 * through a NativeBridge's context. Any other kind shows the app-update dialog for an
 * UpdateController, built from the JSON payload.
 */
package app.crashreport;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import org.json.JSONObject;

import kotlin.text.StringsKt;

/** Executa no main thread (Handler). */
public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public UiTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                // take(200) cuts a longer message to its first 200 characters; shorter ones are
                // unchanged.
                Toast.makeText(((NativeBridge) target).context, StringsKt.take((String) payload, 200), Toast.LENGTH_SHORT).show();
                return;
            default:
                UpdateController updateController = (UpdateController) target;
                Activity activity = updateController.activity;
                // No dialog is shown for an activity that is already finishing.
                if (!activity.isFinishing()) {
                    JSONObject info = (JSONObject) payload;
                    // Only the JSON value 1 marks the update as required; a missing field reads as
                    // 0, so it counts as optional.
                    boolean required = info.optInt("required") == 1;
                    String notes = info.optString("notes");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(required ? "Atualização obrigatória" : "Nova versão do app");
                    String str = "Versão " + info.optString("versionName") + " disponível.";
                    // A required update cannot be cancelled and offers only Atualizar; non-empty
                    // notes follow the version line after a blank line.
                    AlertDialog.Builder dialogBuilder = builder.setMessage(notes.length() > 0 ? str + "\n\n" + notes : str).setCancelable(!required).setPositiveButton("Atualizar", new JsonClickListener(updateController, info, 1));
                    if (!required) {
                        dialogBuilder.setNegativeButton("Depois", null);
                    }
                    dialogBuilder.show();
                    return;
                }
                return;
        }
    }
}

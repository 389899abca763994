/*
 * Click listener whose target type depends on the action code: a MainActivity for code 0 and an
 * UpdateController for any other code.
 */
package app.crashreport;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.priderio.app.MainActivity;

/** Dialog click handler: 0 finishes the activity, otherwise opens the unknown-app-sources setting. */
public final class DialogAction implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    public DialogAction(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object obj = this.target;
        switch (action) {
            case 0: {
                ((MainActivity) obj).finish();
                return;
            }
            default: {
                UpdateController updateController = (UpdateController) obj;
                // Opens the per-app unknown-sources screen for this package, identified through a
                // package: URI.
                updateController.activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + updateController.activity.getPackageName())));
                return;
            }
        }
    }
}

/*
 * Dialog click handler: any click, whichever button was pressed, passes the JSONObject stored at
 * construction to target.startDownload.
 */
package app.crashreport;

import android.content.DialogInterface;

import org.json.JSONObject;

/** Dialog click: starts the download described by the JSON payload. */
public final class JsonClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final UpdateController target;
    public final JSONObject data;

    public JsonClickListener(UpdateController target, JSONObject data, int type) {
        this.type = type;
        this.target = target;
        this.data = data;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        this.target.startDownload(this.data);
    }
}

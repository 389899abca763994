/*
 * Both kind values post the same ProgressRunnable work to the activity's main handler and differ
 * only in the kind passed on, so dispatch may be called from any thread.
 */
package app.crashreport;

import com.priderio.app.MainActivity;

import lang.UnitValue;

/** Forwards download progress back into the loading-screen progress bar on the UI thread. */
public final class ProgressCallback {
    public final int kind;
    public final MainActivity activity;

    public ProgressCallback(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    public final Object dispatch(Integer done, Integer total) {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // done and total must not be null, because they are unboxed into the runnable's
                // int fields.
                mainActivity.mainHandler.post(new ProgressRunnable(mainActivity, done, total, 0));
                return UnitValue.INSTANCE;
            }
            default: {
                MainActivity mainActivity = this.activity;
                mainActivity.mainHandler.post(new ProgressRunnable(mainActivity, done, total, 1));
                return UnitValue.INSTANCE;
            }
        }
    }
}

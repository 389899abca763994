/*
 * Passes a done count and a total to MainActivity.updateProgress when posted to the main thread;
 * both kind branches make the same call.
 */
package app.crashreport;

import com.priderio.app.MainActivity;

public final class ProgressRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int value;
    public final int max;

    /**
     * The argument order differs from the field order: value and max come before kind.
     */
    public ProgressRunnable(MainActivity mainActivity, int value, int max, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.value = value;
        this.max = max;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int max = this.max;
        int value = this.value;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0: {
                mainActivity.updateProgress(value, max);
                return;
            }
            default: {
                mainActivity.updateProgress(value, max);
                return;
            }
        }
    }
}

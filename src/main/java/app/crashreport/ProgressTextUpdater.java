/*
 * Runnable that turns progress.value into a whole percentage of total and writes the same number
 * to the bar and the label.
 */
package app.crashreport;

import android.widget.ProgressBar;
import android.widget.TextView;

import internal.DownloadProgress;

/** Download progress → bar + "Baixando… N%" label. */
public final class ProgressTextUpdater implements Runnable {
    public final DownloadProgress progress;
    public final long total;
    public final ProgressBar bar;
    public final TextView label;

    public ProgressTextUpdater(DownloadProgress progress, long total, ProgressBar bar, TextView label) {
        this.progress = progress;
        this.total = total;
        this.bar = bar;
        this.label = label;
    }

    @Override
    public void run() {
        // Multiplies as long before dividing, so integer division keeps precision: value 512 with
        // total 2048 gives 25. A total of zero throws ArithmeticException.
        int pct = (int) (100L * this.progress.value / this.total);
        this.bar.setProgress(pct);
        this.label.setText("Baixando… " + pct + "%");
    }
}

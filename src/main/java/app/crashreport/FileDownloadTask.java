/*
 * Downloads one file of a batch into the game file manager's staging directory, passing its
 * expected value to GameFileManager.downloadFile. It then reports the shared completion count and
 * the file map's size to the progress callback. All tasks in a batch share the error reference,
 * the counter and the file map.
 */
package app.crashreport;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One file download. Does nothing once another task has failed, tracks progress
 * through a shared counter and keeps only the first error.
 */
public final class FileDownloadTask implements Runnable {
    public final AtomicReference firstError;
    public final GameFileManager gameFiles;
    public final String fileName;
    public final String expected;
    public final ProgressCallback progress;
    public final AtomicInteger completed;
    public final LinkedHashMap files;

    public FileDownloadTask(AtomicReference atomicReference, GameFileManager gameFileManager, String fileName, String expected, ProgressCallback progressCallback, AtomicInteger atomicInteger, LinkedHashMap linkedHashMap) {
        this.firstError = atomicReference;
        this.gameFiles = gameFileManager;
        this.fileName = fileName;
        this.expected = expected;
        this.progress = progressCallback;
        this.completed = atomicInteger;
        this.files = linkedHashMap;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GameFileManager gameFileManager = this.gameFiles;
        String fileName = this.fileName;
        String expected = this.expected;
        ProgressCallback progressCallback = this.progress;
        AtomicInteger counter = this.completed;
        Map files = this.files;
        AtomicReference errorRef = this.firstError;
        // Checked only once at the start, so a task that is already downloading still finishes if
        // another task fails meanwhile.
        if (errorRef.get() != null) {
            return;
        }
        try {
            GameFileManager.downloadFile(fileName, expected, new File(gameFileManager.stagingDir, fileName));
            // incrementAndGet gives each finished file a distinct count; the third of ten files
            // reports 3 and 10.
            progressCallback.dispatch(Integer.valueOf(counter.incrementAndGet()), Integer.valueOf(files.size()));
        } catch (Throwable th) {
            // The compare-and-set stores this error only while none is set, and the loop stops as
            // soon as any error is present, so a later failure never replaces the first.
            while (!errorRef.compareAndSet(null, th) && errorRef.get() == null) {
            }
        }
    }
}

package internal;

/** Bytes downloaded so far, shared between the download thread and the progress updates. */
public final class DownloadProgress {
    public volatile long value;
}

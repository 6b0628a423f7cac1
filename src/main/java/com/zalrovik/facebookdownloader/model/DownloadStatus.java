package com.zalrovik.facebookdownloader.model;

/**
 * The state of one download: status 0 queued/started, 1 downloading, 2 completed, 3 failed or not
 * downloaded; size is the number of bytes received so far.
 */
public class DownloadStatus {
    public long size;
    public int status;

    public DownloadStatus() {
        this(0);
    }

    public DownloadStatus(int status) {
        this(0, status);
    }

    public DownloadStatus(long size, int status) {
        this.size = size;
        this.status = status;
    }

    /**
     * The percentage of fileSize received; fileSize must not be 0.
     */
    public int getProgress(long fileSize) {
        // size is multiplied by 100 before dividing, so 512 of 2048 bytes gives 25. Integer
        // division rounds down.
        return (int) (size * 100 / fileSize);
    }
}

/*
 * Holds a single static check asked before downloading; the private constructor prevents
 * instances.
 */
package com.garvalix.mp3.offline.surah.mulk;

/** Whether tracks may be downloaded into the cache. */
public final class DownloadPolicy {
    private DownloadPolicy() {
    }

    /** Always true: the app has no setting that restricts downloads. */
    public static boolean isAllowed() {
        return true;
    }
}

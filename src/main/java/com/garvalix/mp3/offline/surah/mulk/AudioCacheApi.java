/*
 * Operations a caller can run on the audio cache, each keyed by a track's uri. They cover download
 * requests, progress and status updates, deletion and lookups. StatusCallback is the listener told
 * of each status change.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.app.PendingIntent;

/** What AudioCacheService offers its callers: downloads, deletion and lookups in the current cache map. */
public interface AudioCacheApi {
    /** Told about every status change of a cache entry. */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void updateProgress(String key, int progress);

    void updateStatus(String key, CacheItem.Status status);

    boolean enqueueDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent);

    void setAvailable(String key, boolean isAvailable);

    boolean download(String key);

    boolean delete(String key);

    CacheItem getItem(String key);

    boolean hasEntry(String key);

    boolean isInCache(String key);

    String getFilePath(String key);
}

/*
 * Holds the cache record kept for each track in an AudioCacheMap: file location, completion flag,
 * progress, stored position and a timestamp. The download side sets status, and toState converts a
 * status into the state the activity shows, with the cached flag deciding how READY reads.
 */
package com.garvalix.mp3.offline.surah.mulk;

/**
 * One track in an AudioCacheMap. The service side writes a download Status; the activity side
 * reads a State, which follows the Status until a State is set explicitly (see AudioCacheMap).
 */
public class CacheItem {
    /** Download status, written by AudioCacheService and saved with the map. */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** What the activity shows for the track: download state or, for the active track, player state. */
    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED }

    /** Name of the cached file inside the map's directory; empty when no file was assigned. */
    public String fileName = "";
    /** Absolute path of the cached file; empty when no file was assigned. */
    public String path = "";
    /** True when the file was downloaded completely (the map calls this "available"). */
    public boolean cached;
    public Status status = Status.READY;
    public State state = State.NONE;
    /** Last reported download progress. */
    public int progress;
    /** Stored playback position in milliseconds. */
    public int playbackPosition;
    /** Time of the last status change, used when merging maps. */
    public long timestamp;

    /** A new item with no file, not cached, status READY and state NONE. */
    public static CacheItem empty() {
        // Returns a fresh object on each call, so callers may change it freely.
        return new CacheItem();
    }

    /** The State that a Status reads as; READY reads as DOWNLOADED when the file is cached. */
    static State toState(Status status, boolean cached) {
        // Example: CANCELLED and ERROR read as NONE, and READY with cached true reads as
        // DOWNLOADED; PLAYING, STREAMING, PAUSED and STOPPED never come from a status.
        switch (status) {
            case QUEUED:
                return State.QUEUED;
            case DOWNLOADING:
                return State.DOWNLOADING;
            case DOWNLOADED:
                return State.DOWNLOADED;
            case READY:
                return cached ? State.DOWNLOADED : State.NONE;
            default:
                return State.NONE;
        }
    }
}

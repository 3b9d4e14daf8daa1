package com.garvalix.mp3.offline.surah.mulk;

/**
 * State of the playlist manager's last job. The names travel in preferences and broadcast extras.
 */
public enum PlaylistStatus {
    /** Nothing known yet. */
    UNKNOWN,
    /** Reading the saved playlist file. */
    LOADING,
    /** The saved playlist was loaded and is recent enough. */
    FRESH,
    /** The saved playlist is older than the allowed age. */
    STALE,
    /** There is no saved playlist file. */
    NOT_FOUND,
    /** The saved playlist file could not be read. */
    ERROR_LOADING,
    /** Loading was cancelled. */
    CANCELLED_LOADING,
    /** Building the playlist from the track resources. */
    EXPANDING,
    /** The playlist was built from the track resources. */
    EXPANDED,
    /** Building the playlist failed. */
    ERROR_EXPANDING,
    /** Building the playlist was cancelled. */
    CANCELLED_EXPANDING,
    /** Writing the playlist file. */
    SAVING,
    /** The playlist file was written. */
    SAVED,
    /** The playlist file could not be written. */
    ERROR_SAVING
}

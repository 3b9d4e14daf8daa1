/*
 * Plain holder for the numbers and song title read from a stream status page; all fields are
 * public for the parser to fill and default to 0 or "".
 */
package com.garvalix.mp3.offline.surah.mulk;

/**
 * What a stream server's status page says about a live stream.
 */
public class PlaybackResult {
    /**
     * The one instance every empty() call returns, so a change to its fields shows in all of them.
     */
    private static final PlaybackResult EMPTY = new PlaybackResult();

    /** Non-zero when the stream is up. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    public String songTitle = "";

    /** The shared "nothing found" result; callers compare it by reference. */
    public static PlaybackResult empty() {
        return EMPTY;
    }

    /** The current song, "" when unknown. */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}

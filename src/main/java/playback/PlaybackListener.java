package playback;

import com.garvalix.mp3.offline.surah.mulk.PlaybackResult;

/**
 * Receives the outcome of a live stream's status page lookup.
 */
public interface PlaybackListener {

    /** The status read from the page, or PlaybackResult.empty() when there is none. */
    void onResult(PlaybackResult result);

    /**
     * Reports how the lookup of the stream at uri went: 0 when the page was read, -1 when it
     * could not be fetched, -3 when it is no status page.
     */
    void onSourceResolved(String uri, int status);
}

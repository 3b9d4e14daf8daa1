/*
 * Immutable holder of three trimmed tags, none of which is ever null.
 */
package com.garvalix.mp3.offline.surah.mulk;

/**
 * Tags read from a track; a missing tag is "".
 */
class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        // Trimming means a tag of only spaces counts as missing; artist "  " becomes "" and counts
        // toward isEmpty.
        this.artist = artist != null ? artist.trim() : "";
        this.album = album != null ? album.trim() : "";
        this.year = year != null ? year.trim() : "";
    }

    /** True when the track has none of the tags. */
    boolean isEmpty() {
        return artist.length() == 0 && album.length() == 0 && year.length() == 0;
    }
}

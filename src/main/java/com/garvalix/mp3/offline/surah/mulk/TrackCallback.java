/*
 * Single-method sink for tags; TrackTagsCallback implements it to show them.
 */
package com.garvalix.mp3.offline.surah.mulk;

/**
 * Receives the tags read from a track.
 */
interface TrackCallback {
    void onTrackInfo(TrackInfo info);
}

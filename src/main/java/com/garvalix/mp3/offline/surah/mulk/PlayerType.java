/*
 * Single-value enum naming the only playback mode, streaming.
 */
package com.garvalix.mp3.offline.surah.mulk;

/**
 * How tracks are played. The app only streams through its own AudioService.
 */
public enum PlayerType {
    STREAM
}

/*
 * Static holder of player preferences with no instances; every caller gets its player type from
 * getPlayerType.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.content.Context;

/**
 * Player preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Always STREAM: the app has no setting for another player type. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

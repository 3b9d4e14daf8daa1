// Stand-in for the ad network SDK: it loads no ad.
package com.garvalix.mp3.offline.surah.mulk;

/**
 * Ad settings.
 */
public final class AdConfig {

    /** Kind of ad to load. */
    public enum AdType { BANNER }

    private AdConfig() {
    }
}

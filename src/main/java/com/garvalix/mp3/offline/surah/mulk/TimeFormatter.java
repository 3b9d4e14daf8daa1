/*
 * Formats a millisecond count as a clock-style string, dropping the fraction of a second.
 */
package com.garvalix.mp3.offline.surah.mulk;

import java.util.Locale;

/**
 * Formats play times for display.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; negative gives "0:00". */
    public static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        // Truncates rather than rounds: 3,725,999 ms gives 3725 s, i.e. 1 h, 2 min, 5 s,
        // "1:02:05"; 65,999 ms gives "1:05".
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

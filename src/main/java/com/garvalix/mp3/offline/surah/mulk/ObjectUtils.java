/*
 * Null-tolerant equality check for comparing fields that may be null.
 */
package com.garvalix.mp3.offline.surah.mulk;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** True when both are null or a.equals(b). */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

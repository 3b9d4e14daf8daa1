/*
 * Static, stateless helpers that sort link addresses by scheme and turn them into shorter or
 * normalized text for dialing and display. Scheme tests are case-insensitive. Null input yields
 * false or an empty string, except in the tel normalizer, which expects a non-null uri. The
 * display helpers work on plain strings, so their results can be chained, for example shortening a
 * display url to the 50-character limit.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.net.Uri;

/**
 * Tests and display forms of link addresses.
 */
public final class UriUtils {

    /** Longest text formatForDisplay returns, the ellipsis included. */
    private static final int MAX_DISPLAY_LENGTH = 50;

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private UriUtils() {
    }

    /** Whether uri links to one of the app's own screens (scheme "andromo"). */
    public static boolean isInternalLink(Uri uri) {
        return uri != null && "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /** Whether uri is an http or https address. */
    public static boolean isWebUri(Uri uri) {
        // A null uri counts as not a web address, so callers need no null check of their own.
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The tel: uri with the number's visual separators (spaces, dashes, dots, parentheses)
     * removed, e.g. "tel:+1 (555) 123-4567" gives "tel:+15551234567".
     */
    public static Uri normalizeTelUri(Uri uri) {
        // The scheme-specific part comes back decoded, so the '+' and the separators appear here
        // as typed.
        String number = uri.getSchemeSpecificPart();
        if (number == null) {
            return uri;
        }
        StringBuilder digits = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            // Only these five characters are dropped; a '+', letters and any other characters are
            // kept, and a number with no separators comes through unchanged.
            if (c != ' ' && c != '-' && c != '.' && c != '(' && c != ')') {
                digits.append(c);
            }
        }
        // fromParts encodes the part and drops any fragment, so the '+' reads "%2B" in the uri's
        // string form, as in "tel:%2B15551234567".
        return Uri.fromParts(uri.getScheme(), digits.toString(), null);
    }

    /** The address as shown to the user: without "http://" or "https://" and a trailing "/". */
    public static String getDisplayUrl(Uri uri) {
        if (uri == null) {
            return "";
        }
        String url = uri.toString();
        String lower = url.toLowerCase();
        if (lower.startsWith("http://")) {
            url = url.substring(7);
        } else if (lower.startsWith("https://")) {
            url = url.substring(8);
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** text shortened to at most 50 characters, ending with an ellipsis when cut. */
    public static String formatForDisplay(String text) {
        if (text == null) {
            return "";
        }
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // A 49-character prefix plus the single ellipsis character makes exactly 50; a
        // 60-character text keeps its first 49 characters.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}

package com.garvalix.mp3.offline.surah.mulk;

import android.net.Uri;

/**
 * Maps links before they are opened.
 */
public final class UriMapper {

    private UriMapper() {
    }

    /**
     * The uri to open for a link. The code tells the mapper the kind of link (the callers pass
     * 5432 for tel, sms and market links, 5418 for mailto and geo, 5383 for vnd.youtube); no
     * mapping applies in this app, so the uri is returned unchanged.
     */
    public static Uri map(Uri uri, int code) {
        return uri;
    }

    /**
     * The web address a browser can open for an app link: a market: link gives its Google Play
     * page, a vnd.youtube: link its YouTube page, and an http(s) address stays as it is.
     *
     * @throws IllegalArgumentException for a link with no web address
     */
    public static Uri toBrowserUri(Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return uri;
        }
        String part = uri.getEncodedSchemeSpecificPart();
        if (part != null && part.startsWith("//")) {
            part = part.substring(2);
        }
        if ("market".equalsIgnoreCase(scheme) && part != null && part.length() > 0) {
            // Same pages as Market289000: app, developer and search links.
            if (part.startsWith("details?") || part.startsWith("developer?") || part.startsWith("dev?")) {
                return Uri.parse("https://play.google.com/store/apps/" + part);
            }
            return Uri.parse("https://play.google.com/store/" + part);
        }
        if ("vnd.youtube".equalsIgnoreCase(scheme) && part != null) {
            int query = part.indexOf('?');
            String videoId = Uri.decode(query >= 0 ? part.substring(0, query) : part);
            if (videoId.length() > 0) {
                return new Uri.Builder().scheme("https").authority("www.youtube.com").path("watch")
                        .appendQueryParameter("v", videoId).build();
            }
        }
        throw new IllegalArgumentException("No web address for " + uri);
    }
}

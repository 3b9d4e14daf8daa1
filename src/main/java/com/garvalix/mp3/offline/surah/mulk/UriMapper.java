/*
 * Static hooks that link-handling code calls before opening a link: map receives the link's kind
 * as a code, and toBrowserUri covers links sent out of the page. Callers then open whatever uri
 * comes back.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.net.Uri;

/**
 * Maps links before they are opened.
 */
public final class UriMapper {

    /**
     * Only static methods are offered, and the private constructor keeps the class from being
     * instantiated.
     */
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
     * The uri to hand to the browser (or the app that views its scheme) for a link the page
     * does not load itself; no mapping applies in this app, so the uri is returned unchanged.
     */
    public static Uri toBrowserUri(Uri uri) {
        return uri;
    }
}

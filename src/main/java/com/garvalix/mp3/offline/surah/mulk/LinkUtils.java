/*
 * Static helpers that turn link strings into Android intents and start them. Store links go
 * through openMarketLink, which falls back from the store uri to a web address and then to a
 * toast. Internal links with the andromo scheme are mapped to a screen class listed in a
 * string-array resource, and sms links become ACTION_SENDTO intents. The Amazon and custom store
 * helpers take the app id from a "details?id=" sublink.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store, web, internal and SMS links.
 */
public final class LinkUtils {

    /** Build settings: this app is built for Google Play, not for the Amazon or a custom store. */
    private static final boolean AMAZON_BUILD = false;
    private static final boolean CUSTOM_STORE_BUILD = false;

    /** Scheme of links to the app's own screens, e.g. andromo://Html112552/page.html. */
    private static final String INTERNAL_SCHEME = "andromo";

    private LinkUtils() {
    }

    public static boolean isAmazonBuild() {
        return AMAZON_BUILD;
    }

    public static boolean isCustomStoreBuild() {
        return CUSTOM_STORE_BUILD;
    }

    /**
     * The app id of a store sublink "details?id=&lt;package&gt;", or "" when the sublink names no
     * app.
     */
    public static String getAmazonAppCode(String sublink) {
        // Only sublinks starting with "details?" qualify, so "search?q=x" gives "".
        if (sublink == null || !sublink.startsWith("details?")) {
            return "";
        }
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id != null ? id : "";
    }

    /**
     * The custom store's address (R.string.custom_store_url) with the sublink's app id as the
     * "id" parameter, or "" when no custom store address is set.
     */
    public static String getCustomStoreUrl(Context context, String sublink) {
        String storeUrl = context.getString(R.string.custom_store_url);
        // An empty string resource means no custom store is configured.
        if (storeUrl.length() == 0) {
            return "";
        }
        String appCode = getAmazonAppCode(sublink);
        if (appCode.length() == 0) {
            return storeUrl;
        }
        // appendQueryParameter encodes the id and keeps any query the store address already has.
        return Uri.parse(storeUrl).buildUpon().appendQueryParameter("id", appCode).build().toString();
    }

    /**
     * Opens marketUri in a store app; without one, opens webUrl in the browser; when that fails
     * too, shows a toast.
     */
    public static void openMarketLink(Context context, String marketUri, String webUrl) {
        try {
            context.startActivity(viewIntent(context, marketUri));
        } catch (ActivityNotFoundException e) {
            try {
                // Only a missing activity is caught here; other exceptions from startActivity pass
                // to the caller.
                openInBrowser(context, webUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Opens url in an app that views it (the browser for web addresses). */
    public static void openInBrowser(Context context, String url) throws ActivityNotFoundException {
        context.startActivity(viewIntent(context, url));
    }

    /**
     * Opens the app screen an internal link names: the host (or, with an empty host, the first
     * path segment) is the simple class name of an entry of R.array.activity_000_classes, and the
     * rest of the path is the page the screen opens (e.g. "/page.html"). Returns false when no
     * entry matches or it cannot be opened.
     */
    public static boolean openInternalLink(Activity activity, Uri uri) {
        // The scheme is compared ignoring case; opaque uris have no host or path and are rejected.
        if (uri == null || !INTERNAL_SCHEME.equalsIgnoreCase(uri.getScheme()) || !uri.isHierarchical()) {
            return false;
        }
        String name = uri.getHost();
        String page = uri.getPath();
        if (name == null || name.length() == 0) {
            if (uri.getPathSegments().isEmpty()) {
                return false;
            }
            name = uri.getPathSegments().get(0);
            page = page.substring(page.indexOf(name) + name.length());
        }
        // A bare "/" names no page, so null is passed on instead.
        if ("/".equals(page)) {
            page = null;
        }
        for (String className : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            // Only the part after the last dot is compared, ignoring case; the first matching
            // entry wins and openEntry's result is returned as is.
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            if (simpleName.equalsIgnoreCase(name)) {
                return AndromoActivity.openEntry(activity, className, page);
            }
        }
        return false;
    }

    /**
     * An intent that starts a message to the recipients of an sms: or smsto: link; its "body"
     * parameter becomes the message text (extra "sms_body").
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        // The encoded form keeps %-escapes, so an escaped "?" or "&" cannot split the recipients
        // or the body; each piece is decoded after splitting. For sms:123?body=hi+there the
        // recipients are "123" and the body is "hi there".
        String part = uri.getEncodedSchemeSpecificPart();
        String recipients = part;
        String body = null;
        int query = part.indexOf('?');
        if (query >= 0) {
            recipients = part.substring(0, query);
            for (String parameter : part.substring(query + 1).split("&")) {
                if (parameter.startsWith("body=")) {
                    // "+" becomes a space before decoding, as in form encoding, so an encoded %2B
                    // still gives a literal plus.
                    body = Uri.decode(parameter.substring(5).replace('+', ' '));
                    break;
                }
            }
        }
        if (recipients.startsWith("//")) {
            recipients = recipients.substring(2);
        }
        // With no scheme given, the link's own scheme (sms or smsto) is kept.
        if (scheme == null) {
            scheme = uri.getScheme();
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(recipients), null));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }

    /** ACTION_VIEW for uri; a context that is not an activity starts it in a new task. */
    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}

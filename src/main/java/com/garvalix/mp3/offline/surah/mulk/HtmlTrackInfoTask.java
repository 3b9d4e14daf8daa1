/*
 * Fetches a live stream's HTML status page in the background and turns its labelled table rows
 * into a PlaybackResult. doInBackground builds status-page addresses from the stream uri's
 * protocol, host and port and tries each path until one answers 200. It then hands the body to
 * parse, which uses field to find a labelled row and number to pull integers out of it. The stream
 * uri and the outcome code are instance state written by doInBackground and read by deliver, so
 * deliver must run after it. deliver passes both to a new StreamStatusListener, then the result.
 */
package com.garvalix.mp3.offline.surah.mulk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast (v1 style) HTML status page from the stream's host and port:
 * current song, stream status, listeners and bitrate.
 */
class HtmlTrackInfoTask extends TrackInfoTask<String, PlaybackResult> {
    /**
     * Outcome codes passed to onSourceResolved: OK when a status row was parsed, NOT_FETCHED when
     * no page could be read, NO_STATUS_PAGE when a page came back without a "Stream Status:" row.
     */
    static final int STATUS_OK = 0;
    static final int STATUS_NOT_FETCHED = -1;
    static final int STATUS_NO_STATUS_PAGE = -3;

    /**
     * Tried in order and the first path answering 200 wins, so "/" is only requested when
     * "/index.html" yields nothing.
     */
    private static final String[] STATUS_PATHS = {"/index.html", "/"};
    /**
     * Applied separately to the connect and to each read.
     */
    private static final int TIMEOUT_MILLIS = 8000;
    private static final int MAX_PAGE_BYTES = 256 * 1024;

    /**
     * Captures a row's content from an opening tr tag, with or without attributes, up to the next
     * closing tr, opening tr, closing table or end of input. The lookahead leaves that terminator
     * unconsumed, so rows whose closing tag is left out still split apart and the next row can
     * match. The flags make it case-insensitive and let rows span lines.
     */
    private static final Pattern ROW = Pattern.compile("(?is)<tr(?:\\s[^>]*)?>(.*?)(?=</tr|<tr[\\s>]|</table|$)");
    /**
     * Takes the charset parameter of a Content-Type value, with an optional opening quote;
     * "text/html; charset=ISO-8859-1" gives ISO-8859-1.
     */
    private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([-\\w.:]+)");
    /**
     * Whole word only, so "up" matches but "update" does not.
     */
    private static final Pattern UP = Pattern.compile("(?i)\\bup\\b");
    /**
     * Samples from the status row: "128 kbps" gives 128, "3 of 100 listeners" gives groups 3 and
     * 100, "2 unique" gives 2.
     */
    private static final Pattern BITRATE = Pattern.compile("(?i)(\\d+)\\s*kbps");
    private static final Pattern LISTENERS = Pattern.compile("(?i)(\\d+)\\s+of\\s+(\\d+)\\s+listeners");
    private static final Pattern UNIQUE = Pattern.compile("(?i)(\\d+)\\s+unique");
    private static final Pattern NUMBER = Pattern.compile("(\\d+)");
    /**
     * Matches named references such as &amp; and numeric ones such as &#65; or &#x41;; \w covers
     * the x and the hex digits.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#?\\w+);");
    /**
     * Named references unescape decodes; any other name is kept as written, and nbsp becomes a
     * plain space.
     */
    private static final Map<String, String> ENTITIES = new HashMap<>();

    static {
        ENTITIES.put("amp", "&");
        ENTITIES.put("lt", "<");
        ENTITIES.put("gt", ">");
        ENTITIES.put("quot", "\"");
        ENTITIES.put("apos", "'");
        ENTITIES.put("nbsp", " ");
    }

    private String uri;
    private int status = STATUS_NOT_FETCHED;

    HtmlTrackInfoTask(Audio453533.TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected PlaybackResult doInBackground(String... uris) {
        // Only the first uri is used; with none, the URL constructor below throws and the catch
        // turns that into NOT_FETCHED.
        uri = uris.length > 0 ? uris[0] : null;
        String page = null;
        try {
            URL stream = new URL(uri);
            for (String path : STATUS_PATHS) {
                // Keeps the stream's port, so a stream on port 8000 is queried at /index.html and
                // / on port 8000; a port of -1 (none given) means the protocol default.
                page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), path));
                // Stopping on cancel keeps a cancelled task from waiting on the next path.
                if (page != null || isCancelled()) {
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a malformed uri or a timeout, counts as no page.
            page = null;
        }
        if (page == null) {
            status = STATUS_NOT_FETCHED;
            return PlaybackResult.empty();
        }
        PlaybackResult result = parse(page);
        if (result == null) {
            status = STATUS_NO_STATUS_PAGE;
            return PlaybackResult.empty();
        }
        status = STATUS_OK;
        return result;
    }

    @Override
    void deliver(PlaybackResult result) {
        // A new listener for each delivery, built from the task's activity and audioItem; the
        // source is reported before the result.
        StreamStatusListener listener = new StreamStatusListener(activity, audioItem);
        listener.onSourceResolved(uri, status);
        listener.onResult(result);
    }

    /** The page body, or null when the server answers with anything but 200. */
    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast serves the status page, not the stream, to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 answer such as 404 ends this path without reading the body, and
            // doInBackground moves on to the next path.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The size check runs before each read, so the kept body can pass the cap by less
                // than one buffer.
                while (bytes.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return new String(bytes.toByteArray(), charset(connection.getContentType()));
        } finally {
            connection.disconnect();
        }
    }

    private static Charset charset(String contentType) {
        // A missing Content-Type is matched as empty text and so gives UTF-8.
        Matcher m = CHARSET.matcher(contentType != null ? contentType : "");
        try {
            if (m.find()) {
                // Charset.forName throws for illegal or unsupported names; the catch lets those
                // fall back to UTF-8.
                return Charset.forName(m.group(1));
            }
        } catch (RuntimeException e) {
            // unknown charset
        }
        return Charset.forName("UTF-8");
    }

    /** Reads the status table, or returns null when the page has no "Stream Status:" row. */
    static PlaybackResult parse(String html) {
        String streamStatus = field(html, "Stream Status:");
        if (streamStatus == null) {
            return null;
        }
        PlaybackResult result = new PlaybackResult();
        // 1 when the status text holds the word up, else 0; each count below stays 0 when its
        // pattern is absent.
        result.streamStatus = UP.matcher(streamStatus).find() ? 1 : 0;
        result.bitrate = number(BITRATE, streamStatus, 1);
        // Both counts come from the same "N of M listeners" match, so "3 of 100 listeners" gives
        // current 3 and max 100.
        result.currentListeners = number(LISTENERS, streamStatus, 1);
        result.maxListeners = number(LISTENERS, streamStatus, 2);
        result.uniqueListeners = number(UNIQUE, streamStatus, 1);
        // First number in the "Listener Peak:" row; without that row field returns null and number
        // gives 0.
        result.peakListeners = number(NUMBER, field(html, "Listener Peak:"), 1);
        String song = field(html, "Current Song:");
        result.songTitle = song != null ? song : "";
        return result;
    }

    /** The text of the table row that starts with label, without the label; null if none. */
    private static String field(String html, String label) {
        Matcher rows = ROW.matcher(html);
        while (rows.find()) {
            // Tags become spaces before references are decoded, so a decoded &lt; is never
            // stripped as a tag; whitespace runs, non-breaking spaces included, then collapse. For
            // example a row with cells "Current Song:" and "A &amp; B" becomes "Current Song: A &
            // B".
            String text = unescape(rows.group(1).replaceAll("<[^>]*>", " ")).replaceAll("[\\s\u00a0]+", " ").trim();
            // Case-insensitive prefix test; the first row that starts with the label wins, and a
            // row holding only the label gives "".
            if (text.regionMatches(true, 0, label, 0, label.length())) {
                return text.substring(label.length()).trim();
            }
        }
        return null;
    }

    /** Decodes the character references of HTML text. */
    private static String unescape(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // Lower-casing lets &AMP; decode too and turns "#X41" into "#x41" for the hex test.
            String name = m.group(1).toLowerCase(Locale.ROOT);
            String c;
            if (name.startsWith("#")) {
                try {
                    // Both &#x41; and &#65; give "A". A bad number throws NumberFormatException
                    // and an out-of-range code point makes Character.toChars throw; both are
                    // IllegalArgumentExceptions, so the reference is kept as written.
                    int code = name.startsWith("#x") ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                    c = new String(Character.toChars(code));
                } catch (IllegalArgumentException e) {
                    c = m.group();
                }
            } else {
                c = ENTITIES.containsKey(name) ? ENTITIES.get(name) : m.group();
            }
            // quoteReplacement inserts a decoded "$" or backslash literally instead of reading it
            // as a group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Parses the chosen group of the first match; null text, no match or a number too large for
     * int all give 0.
     */
    private static int number(Pattern pattern, String text, int group) {
        if (text != null) {
            Matcher m = pattern.matcher(text);
            if (m.find()) {
                try {
                    return Integer.parseInt(m.group(group));
                } catch (NumberFormatException e) {
                    // too large
                }
            }
        }
        return 0;
    }
}

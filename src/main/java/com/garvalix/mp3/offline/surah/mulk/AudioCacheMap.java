/*
 * In-memory table of cache entries keyed by track uri, with helpers to name cache files and to
 * save and restore the table as JSON. Mutators create entries on demand through obtain, while
 * readers return defaults for unknown keys. setStatus recomputes an entry's State from its status
 * and cached flag and then tells statusCallback. Reads and writes of map files in the process are
 * serialized on one static lock. They go through a temporary file, so a failed save leaves the
 * previous file in place.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cache's tracks by uri (the key). Cached files live in one directory shared by all maps. The
 * map is touched from the main thread and from service worker threads, so every access holds the
 * map's lock; callbacks run outside it.
 */
public class AudioCacheMap {
    public interface MapCallback {
        void onFileDeleted(String key, String path, boolean isSuccess);
    }

    /** Shared "no map" sentinel, compared by reference. */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /**
     * One lock for all maps, because several maps can be read or written by the cache services at
     * the same time.
     */
    private static final Object FILE_LOCK = new Object();
    /**
     * Volatile so a directory set on one thread is seen by service worker threads.
     */
    private static volatile String directory = "";

    public MapCallback mapCallback;
    public AudioCacheApi.StatusCallback statusCallback;

    /**
     * Insertion-ordered, so iteration, merging and saving visit entries in the order they were
     * first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapCallback mapCallback) {
        this.mapCallback = mapCallback;
    }

    /** Sets the directory of cached files: "audio_cache" in the app's private files dir. */
    public static void setDirectory(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** The directory of cached files, "" until setDirectory was called. */
    public String getDirectory() {
        return directory;
    }

    /** A path in the directory named after the uri: hash of the uri plus its file extension. */
    public String createFilePath(String key) {
        String name = hash(key == null ? "" : key);
        String segment = key == null ? null : Uri.parse(key).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            String ext = dot >= 0 ? segment.substring(dot + 1) : "";
            if (ext.length() > 0 && ext.length() <= 5 && ext.matches("[A-Za-z0-9]+")) {
                name += "." + ext.toLowerCase(Locale.US);
            }
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when the entry is marked available (downloaded completely). */
    public synchronized boolean isInCache(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // Depends only on the cached flag, not on the status, so an entry that is downloading but
        // not yet available answers false.
        return item != null && item.cached;
    }

    /** The entry, or a new empty item when there is none; never null. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // The fallback item is not added to the map, so changes made to it are never stored.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // Unknown keys answer State.NONE rather than null.
        return item != null ? item.state : CacheItem.State.NONE;
    }

    /** Absolute path of the entry's file, "" when it has none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        if (item == null) {
            return "";
        }
        // An explicit path wins. Otherwise the stored file name is resolved against the current
        // directory, so such entries follow a directory set later.
        if (item.path != null && item.path.length() > 0) {
            return item.path;
        }
        if (item.fileName != null && item.fileName.length() > 0) {
            return new File(getDirectory(), item.fileName).getAbsolutePath();
        }
        return "";
    }

    public synchronized void setPath(String key, String path) {
        if (key != null) {
            // Creates the entry if needed. A null path stores "" for both path and file name.
            CacheItem item = obtain(key);
            item.path = path == null ? "" : path;
            item.fileName = path == null ? "" : new File(path).getName();
            item.timestamp = System.currentTimeMillis();
        }
    }

    public synchronized void setProgress(String key, int progress) {
        // Unlike the other setters this never creates an entry; progress for an unknown key is
        // dropped.
        CacheItem item = key == null ? null : items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public synchronized void setAvailable(String key, boolean isAvailable) {
        if (key != null) {
            CacheItem item = obtain(key);
            item.cached = isAvailable;
            item.timestamp = System.currentTimeMillis();
        }
    }

    public synchronized void setPlaybackPosition(String key, int position) {
        if (key != null) {
            obtain(key).playbackPosition = position;
        }
    }

    /** Sets the State explicitly; it holds until the next setStatus. */
    public synchronized void setState(String key, CacheItem.State state) {
        if (key != null && state != null) {
            obtain(key).state = state;
        }
    }

    /** Sets the status, makes the State follow it, and reports it to statusCallback. */
    public void setStatus(String key, CacheItem.Status status) {
        if (key == null || status == null) {
            return;
        }
        synchronized (this) {
            CacheItem item = obtain(key);
            item.status = status;
            // State is always derived here, so an earlier setState value is overwritten on every
            // status change.
            item.state = CacheItem.toState(status, item.cached);
            item.timestamp = System.currentTimeMillis();
        }
        // Read into a local and called after the lock is released, so the listener can call back
        // into the map without holding its lock.
        AudioCacheApi.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    /**
     * Takes the other map's entries that this map lacks, that are available where this map's are
     * not, or that changed later than this map's.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries;
        // Copies the other map's entries under its own lock and releases it before taking this
        // one. Two maps merging into each other never hold both locks at once.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // Example: theirs cached and mine not, theirs wins. Both cached with timestamps
                // 200 and 100, theirs wins. Mine cached and theirs not, mine is kept whatever the
                // timestamps.
                if (mine == null || (theirs.cached && !mine.cached)
                        || (theirs.cached == mine.cached && theirs.timestamp > mine.timestamp)) {
                    items.put(entry.getKey(), theirs);
                }
            }
        }
    }

    /** Reads a map written by writeTo from the app's private files; FileNotFoundException if absent. */
    public static AudioCacheMap readFrom(Context context, String fileName) throws IOException, JSONException {
        String text;
        // The file lock covers only the I/O; JSON parsing happens after it is released.
        synchronized (FILE_LOCK) {
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Stops at end of stream, when read returns -1.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                // Decoded as UTF-8 to match the encoding writeTo uses.
                text = out.toString("UTF-8");
            } finally {
                in.close();
            }
        }
        JSONObject root = new JSONObject(text);
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = root.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject object = root.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = object.optString("fileName", "");
            item.path = object.optString("path", "");
            item.cached = object.optBoolean("cached", false);
            try {
                // A missing or unknown status name falls back to READY instead of failing the
                // whole file.
                item.status = CacheItem.Status.valueOf(object.optString("status", "READY"));
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.Status.READY;
            }
            // State is not stored in the file; it is recomputed from status and cached on load.
            item.state = CacheItem.toState(item.status, item.cached);
            item.progress = object.optInt("progress", 0);
            item.playbackPosition = object.optInt("playbackPosition", 0);
            // Absent fields take defaults, so files lacking newer fields still load.
            item.timestamp = object.optLong("timestamp", 0L);
            map.items.put(key, item);
        }
        return map;
    }

    /** Writes the map as JSON to the app's private files, through a temporary file. */
    public void writeTo(Context context, String fileName) throws IOException, JSONException {
        JSONObject root = new JSONObject();
        // The JSON is built under the map lock, and the file is written afterwards under the file
        // lock only, so the map is not blocked during disk I/O.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("fileName", item.fileName);
                object.put("path", item.path);
                object.put("cached", item.cached);
                object.put("status", item.status.name());
                object.put("progress", item.progress);
                object.put("playbackPosition", item.playbackPosition);
                object.put("timestamp", item.timestamp);
                root.put(entry.getKey(), object);
            }
        }
        byte[] bytes = root.toString().getBytes("UTF-8");
        synchronized (FILE_LOCK) {
            // Writing to a temporary name first means an interrupted write leaves the previous
            // file intact.
            String tempName = fileName + ".tmp";
            OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            File target = context.getFileStreamPath(fileName);
            // A failed rename throws, and the temporary file is left behind.
            if (!context.getFileStreamPath(tempName).renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
        }
    }

    /**
     * Caller must hold this map's lock; every caller is synchronized.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static String hash(String text) {
        try {
            // MD5 gives 16 bytes, written as 32 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes at two digits: byte -1 becomes "ff", not
                // "ffffffff".
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // The fallback gives a shorter name that differs from the MD5 name for the same key.
            return Integer.toHexString(text.hashCode());
        }
    }
}

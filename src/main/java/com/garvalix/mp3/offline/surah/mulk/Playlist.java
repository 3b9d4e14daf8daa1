/*
 * Holds the track list the player walks through, with the current index, a play order and a repeat
 * rule. next and previous step through playOrder, which is shuffleOrder only in SHUFFLE mode and
 * only while it is a permutation of the item indices, otherwise 0..n-1. PlaylistExpander builds a
 * fresh list from four parallel arrays, and PlaylistLoader round-trips a list through a UTF-8 JSON
 * file. load fills the loader's playlist, which the Playlist(loader, context) constructor then
 * copies. Expander and loader keep a volatile state that another thread may set to CANCELLED, and
 * both check it between steps.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position, a play order and repeat mode. Built by
 * PlaylistExpander, read from and written to a JSON file by PlaylistLoader.
 */
public class Playlist {

    /**
     * Picks the play order: SEQUENTIAL walks items by index, SHUFFLE walks shuffleOrder.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK replays a track that completed; ALL_TRACKS wraps at both ends in next and
     * previous.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the player moves on: MANUAL is a user request, COMPLETED is a track that ended by itself. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** AUTOMATIC lists are built from the app's track resources. */
    public enum LoadType { AUTOMATIC }

    /**
     * id and name together are the identity isSameAs compares.
     */
    public String id;
    public String name;
    public String title;
    public String description;
    public String creator;
    public String info;
    /** Asset folder of the tracks (the playlist name). */
    public String folder;
    /** Never null; may be empty. */
    public List<AudioItem> items = new ArrayList<>();
    /** Permutation of item indices, used as the play order in SHUFFLE mode. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadType loadType;
    /** Time the list was built, or saved when it comes from a file. */
    public long timestamp;
    /** Current item index, -1 = none. */
    public int position = -1;
    /** Not saved to the file: a loaded list starts Stopped. */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Used for both reading and writing, so a saved file loads back with the same text.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Lists come only from the expander, fromJson or the copy constructor.
     */
    private Playlist() {
    }

    /** Builds the list the loader has read; the context is not needed for the copy. */
    public Playlist(PlaylistLoader loader, Context context) {
        // Copies every saved field into new lists, so later changes to the loader's lists do not
        // reach this one; the AudioItem objects are shared, and playerState is not copied and
        // stays Stopped.
        Playlist source = loader.playlist;
        if (source == null) {
            // Precondition: load() must have completed for this loader.
            throw new IllegalStateException("playlist not loaded");
        }
        id = source.id;
        name = source.name;
        title = source.title;
        description = source.description;
        creator = source.creator;
        info = source.info;
        folder = source.folder;
        items = new ArrayList<>(source.items);
        shuffleOrder = new ArrayList<>(source.shuffleOrder);
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        loadType = source.loadType;
        timestamp = source.timestamp;
        position = source.position;
    }

    /** Reads R.bool.playlist_expandable: true when the list is loaded from a file or rebuilt by the manager. */
    public static boolean isExpandable(Context c) {
        return c.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Playlists share no static state, so there is nothing to check; kept for the activity's call. */
    public static void checkIntegrity() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** The item at i, or null when i is not valid. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /** The current item, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    /** The uri of the item at i, or null when i is not valid. */
    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return position;
    }

    /** Makes i the current index; an invalid i means none (-1). */
    public void setCurrentIndex(int i) {
        // On a 3-item list, setCurrentIndex(5) gives -1.
        position = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrent(int i) {
        return isValidIndex(i) && i == position;
    }

    /** Same identity: non-null with equal id and name. */
    public boolean isSameAs(Playlist other) {
        // Items are not compared; two lists with the same id and name count as the same.
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name);
    }

    /**
     * Moves to the next item in play order. A completed track in ONE_TRACK mode stays current.
     * Past the last item, ALL_TRACKS or a manual request wraps to the first; a completed track in
     * the other modes returns false and leaves the index unchanged. Without a current item it
     * moves to the first.
     */
    public boolean next(AdvanceReason reason) {
        // With 3 items in sequential order at position 2: COMPLETED with OFF returns false and
        // stays at 2, while ALL_TRACKS or MANUAL moves to 0.
        List<Integer> order = playOrder();
        int n = order.size();
        if (n == 0) {
            return false;
        }
        // Repeating one track applies only to a completion; a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
            return true;
        }
        // The boxed position is found by equals; -1 or an index missing from the order gives k =
        // -1.
        int k = order.indexOf(position);
        if (k < 0) {
            position = order.get(0);
        } else if (k + 1 < n) {
            position = order.get(k + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
            position = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous item in play order. At the first, ALL_TRACKS wraps to the last;
     * otherwise it stays and returns false. Without a current item it moves to the first.
     */
    public boolean previous() {
        // Unlike next, a manual request at the first item does not wrap; only ALL_TRACKS does.
        List<Integer> order = playOrder();
        int n = order.size();
        if (n == 0) {
            return false;
        }
        int k = order.indexOf(position);
        if (k < 0) {
            position = order.get(0);
        } else if (k > 0) {
            position = order.get(k - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = order.get(n - 1);
        } else {
            return false;
        }
        return true;
    }

    /** Replaces shuffleOrder with a new random order over all items. */
    public void shuffle() {
        // Rebuilt from the current item count, so items added since the last shuffle are covered.
        shuffleOrder = identityOrder(items.size());
        Collections.shuffle(shuffleOrder);
    }

    /** shuffleOrder in SHUFFLE mode when it fits the items, else the sequential order. */
    private List<Integer> playOrder() {
        // A shuffleOrder that no longer fits the items, e.g. after items changed, is ignored
        // instead of used.
        if (shuffleMode == ShuffleMode.SHUFFLE && isPermutation(shuffleOrder, items.size())) {
            return shuffleOrder;
        }
        return identityOrder(items.size());
    }

    private static List<Integer> identityOrder(int n) {
        List<Integer> order = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            order.add(i);
        }
        return order;
    }

    private static boolean isPermutation(List<Integer> order, int n) {
        // Checking the size first keeps every accepted value a valid index into seen.
        if (order == null || order.size() != n) {
            return false;
        }
        boolean[] seen = new boolean[n];
        for (Integer i : order) {
            // With size n and no null, out-of-range or repeated value, each index appears exactly
            // once.
            if (i == null || i < 0 || i >= n || seen[i]) {
                return false;
            }
            seen[i] = true;
        }
        return true;
    }

    /**
     * Builds a playlist. The activity fills the fields and calls build(); the playlist manager
     * calls addTracks(...).build(). Both give equal lists for the same arrays.
     */
    public static class PlaylistExpander {

        /**
         * STARTED, then EXPANDING while addTracks runs and FINISHED after it; cancel sets
         * CANCELLED at any time.
         */
        public enum ExpanderState { STARTED, EXPANDING, FINISHED, CANCELLED }

        public String id;
        public String name;
        public String title;
        public String description;
        public String creator;
        public String info;
        /** null builds an empty list. */
        public List<AudioItem> items;
        public long timestamp;
        public LoadType loadType = LoadType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so a cancel from another thread is seen by the addTracks loop.
         */
        public volatile ExpanderState state = ExpanderState.STARTED;

        /** The activity fills the fields itself; the context is not needed. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Makes one item per entry of the four parallel arrays (type names are AudioItem.Type
         * constants). If an array is null or the lengths differ, items stay null. A cancel stops
         * between items and leaves timestamp and state as they are.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander stays cancelled; later calls return at once and leave items as
            // they were.
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.EXPANDING;
            // Cleared first, so mismatched or missing arrays leave items null, which build turns
            // into an empty list.
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        // Returns with items holding only the tracks made so far.
                        return this;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // An unknown type name makes valueOf throw IllegalArgumentException out of
                    // addTracks.
                    itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            // Set only after a run that was not cancelled.
            timestamp = System.currentTimeMillis();
            state = ExpanderState.FINISHED;
            return this;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** The playlist: folder = name, position 0 when it has items (else -1). */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.title = title;
            p.description = description;
            p.creator = creator;
            p.info = info;
            p.folder = name;
            // A copy, so later changes to the expander's list do not reach the playlist.
            p.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            p.timestamp = timestamp;
            p.loadType = loadType;
            p.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            p.position = p.items.isEmpty() ? -1 : 0;
            // After build, shuffleOrder always fits the items: a random permutation in SHUFFLE
            // mode, otherwise 0..n-1.
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            } else {
                p.shuffleOrder = identityOrder(p.items.size());
            }
            return p;
        }
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in internal storage. After load() the
     * Playlist(loader, context) constructor builds the list; timestamp is the time it was saved.
     */
    public static class PlaylistLoader {

        /**
         * LOADING or SAVING while working, DONE after a successful load, FAILED on an error unless
         * a cancel came first, CANCELLED from cancel.
         */
        public enum LoaderState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** null until a load or save starts; may be set to CANCELLED from another thread. */
        public volatile LoaderState state;
        /** Time of saving, read from the file by load() or set by save(). */
        public long timestamp;
        /** The playlist read by load(), or the one save() writes. */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            // Gives save() a list to write.
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the file written by save(). Throws FileNotFoundException when it is missing and
         * IOException when it cannot be read or is damaged. A cancel leaves no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before starting returns without touching state or playlist.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            // Cleared first, so a failed or cancelled load leaves no earlier list behind.
            playlist = null;
            try {
                String text;
                // A missing file throws FileNotFoundException, an IOException handled by the
                // second catch.
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked between chunks; returning here still closes the stream through
                        // finally and leaves playlist null.
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                    text = new String(bytes.toByteArray(), UTF8);
                } finally {
                    in.close();
                }
                Playlist p = fromJson(new JSONObject(text));
                // A cancel that arrives during parsing discards the parsed list.
                if (isCancelled()) {
                    return;
                }
                playlist = p;
                timestamp = p.timestamp;
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled()) {
                    state = LoaderState.FAILED;
                }
                throw new IOException("damaged playlist file " + filename, e);
            } catch (IOException e) {
                if (!isCancelled()) {
                    state = LoaderState.FAILED;
                }
                throw e;
            }
        }

        /**
         * Writes the playlist as UTF-8 JSON with the current time as its timestamp, which also
         * becomes the playlist's timestamp so a later load gives an equal list. A save is short
         * and is not interrupted by a cancel.
         */
        public void save(DataOutputStream out) throws IOException {
            if (playlist == null) {
                throw new IOException("no playlist to save");
            }
            long now = System.currentTimeMillis();
            String text;
            try {
                // The JSON is built before anything is written, so a JSONException leaves the
                // stream untouched.
                text = toJson(playlist, now).toString();
            } catch (JSONException e) {
                throw new IOException("cannot write playlist", e);
            }
            // The stream is neither flushed nor closed here; the caller owns it.
            out.write(text.getBytes(UTF8));
            // Both timestamps change only after the write succeeded.
            timestamp = now;
            playlist.timestamp = now;
        }

        /**
         * A null value passed to put removes the key, and text() reads a missing key back as null,
         * so null fields round-trip.
         */
        private static JSONObject toJson(Playlist p, long time) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("creator", p.creator);
            json.put("info", p.info);
            json.put("folder", p.folder);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("genre", item.genre);
                // The item's streamType name is written under "type", the key fromJson reads back
                // into the builder's type.
                o.put("type", item.streamType != null ? item.streamType.name() : null);
                items.put(o);
            }
            json.put("items", items);
            JSONArray order = new JSONArray();
            for (Integer i : p.shuffleOrder) {
                order.put(i.intValue());
            }
            json.put("shuffleOrder", order);
            json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            json.put("loadType", p.loadType != null ? p.loadType.name() : null);
            json.put("position", p.position);
            // The time comes in as an argument, so save can set both timestamps only after the
            // write.
            json.put("timestamp", time);
            return json;
        }

        /** Throws JSONException or IllegalArgumentException when the content is damaged. */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = text(json, "id");
            p.name = text(json, "name");
            p.title = text(json, "title");
            p.description = text(json, "description");
            p.creator = text(json, "creator");
            p.info = text(json, "info");
            p.folder = text(json, "folder");
            // The getJSONArray, getInt and getLong calls make items, shuffleOrder, position and
            // timestamp required; a missing one throws JSONException.
            JSONArray items = json.getJSONArray("items");
            p.items = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = text(o, "uri");
                builder.title = text(o, "title");
                builder.description = text(o, "description");
                String type = text(o, "type");
                // An unknown enum name throws IllegalArgumentException, which load reports as a
                // damaged file; the same holds for the mode names below.
                builder.type = type != null ? AudioItem.Type.valueOf(type) : null;
                AudioItem item = builder.build();
                // artist, album and genre are set on the built item directly.
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.genre = text(o, "genre");
                p.items.add(item);
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            p.shuffleOrder = new ArrayList<>(order.length());
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }
            // Rejecting a misfit order means a loaded shuffleOrder always fits the items.
            if (!isPermutation(p.shuffleOrder, p.items.size())) {
                throw new JSONException("shuffleOrder does not fit the items");
            }
            String shuffleMode = text(json, "shuffleMode");
            p.shuffleMode = shuffleMode != null ? ShuffleMode.valueOf(shuffleMode) : ShuffleMode.SEQUENTIAL;
            String repeatMode = text(json, "repeatMode");
            p.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : RepeatMode.OFF;
            String loadType = text(json, "loadType");
            p.loadType = loadType != null ? LoadType.valueOf(loadType) : null;
            p.position = json.getInt("position");
            // -1 (no current item) is accepted; any other index outside the items rejects the
            // file.
            if (p.position != -1 && !p.isValidIndex(p.position)) {
                throw new JSONException("position out of range");
            }
            p.timestamp = json.getLong("timestamp");
            return p;
        }

        /** The string value, or null when the key is missing or null. */
        private static String text(JSONObject json, String key) throws JSONException {
            // isNull is true for a missing key or a JSON null; getString turns other values, such
            // as numbers, into text.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}

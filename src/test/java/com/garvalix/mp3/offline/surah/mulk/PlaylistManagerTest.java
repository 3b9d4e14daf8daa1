/*
 * Follows the playlist manager through the player activity's lifecycle by listening to its local
 * broadcasts. A first start finds no file, expands the playlist and saves it; later starts load
 * it, and a stale or damaged file is expanded again. Other tests check the refresh item's busy
 * view, that a list expanded while leaving still reaches the playing service, and the
 * save-and-load round trip of Playlist.PlaylistLoader. The first launch in each test expects
 * NOT_FOUND, so every test begins without a saved file.
 */
package com.garvalix.mp3.offline.surah.mulk;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the saved playlist among the app's private files, written both by the manager and by
     * the loader test.
     */
    private static final String FILE = "Audio453533_playlist.json";
    private final Host host = new Host();
    /** The manager's broadcasts, as "ACTION" or "ACTION STATUS". */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"LOADED", "NOT_LOADED", "SAVED", "EXPANDED"}) {
            // Listens for the four playlist outcomes plus errors; CATEGORY_DEFAULT is added so
            // broadcasts carrying it still match.
            filter.addAction(Audio453533_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_" + a);
        }
        filter.addAction(Audio453533_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio453533_PlaylistManager.EXTRA_STATUS);
                // The greedy regex removes everything through the last dot, so an action ending in
                // broadcast.PLAYLIST_LOADED is kept as PLAYLIST_LOADED, followed by the status
                // when one is sent.
                heard.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private ActivityController<Audio453533> start(String... expected) {
        // Cleared first so only this launch's broadcasts are compared; the list must also show the
        // four shipped tracks.
        heard.clear();
        ActivityController<Audio453533> controller = host.launch(Audio453533.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(Arrays.asList(expected), heard);
        assertEquals(4, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        return controller;
    }

    /** The user leaves the screen; what it started on the way out runs. */
    private void leave(ActivityController<Audio453533> controller) {
        // Broadcasts sent while settling are left in heard; the next start clears them.
        controller.pause().stop().destroy();
        host.settle();
    }

    private File file() {
        return host.app.getFileStreamPath(FILE);
    }

    @Test
    public void firstStartExpandsAndSavesSecondStartLoads() {
        // The file written by the first start lets the second start load it, and the manager saves
        // again after loading.
        leave(start("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"));
        assertTrue(file().exists());
        ActivityController<Audio453533> controller = start("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        // Stopping and restarting the same activity is expected to load and save once more.
        controller.pause().stop();
        host.settle();
        heard.clear();
        controller.restart().resume();
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
    }

    @Test
    public void refreshReexpandsWithTheItemBusyUntilTheListArrives() {
        Audio453533 activity = start("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED").get();
        MenuItem refresh = PlayerScreenTest.menu(activity, host).findItem(R.id.refresh);
        heard.clear();
        activity.onOptionsItemSelected(refresh);
        // While the refresh runs, the item carries an action view, which is cleared once the
        // expanded list arrives.
        assertNotNull(refresh.getActionView());
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertNull(refresh.getActionView());
    }

    @Test
    public void listExpandedAfterTheScreenLeftReachesThePlayer() {
        ActivityController<Audio453533> controller = start("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Audio453533 activity = controller.get();
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        activity.onOptionsItemSelected(PlayerScreenTest.menu(activity, host).findItem(R.id.refresh));
        controller.pause().stop();
        host.settle();
        Playlist playing = host.service(AudioService.class).getPlaylist();
        assertSame(Audio453533_PlaylistManager.getCurrentPlaylist(), playing);
        assertEquals(1, playing.getCurrentIndex());
    }

    @Test
    public void staleOrDamagedFileIsExpandedAgain() throws Exception {
        leave(start("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), "UTF-8"));
        // A timestamp a day and a minute in the past (86,400,000 ms plus 60,000 ms) is expected to
        // be reported as STALE and expanded again.
        json.put("timestamp", System.currentTimeMillis() - 86400000L - 60000L);
        Files.write(file().toPath(), json.toString().getBytes("UTF-8"));
        leave(start("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"));

        // A truncated JSON document gives ERROR_LOADING, followed by a fresh expansion.
        Files.write(file().toPath(), "{\"items\": [".getBytes("UTF-8"));
        start("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    }

    @Test
    public void loaderReadsWhatSaveWroteUnlessMissingOrCancelled() throws Exception {
        String[] two = {"a.mp3", "b.mp3"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
        expander.title = "title";
        // Non-default title and modes, so the round trip shows that they are written and read
        // back.
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = expander.addTracks(two, new String[] {"A", "B"}, two, new String[] {"ASSET", "REMOTE"}).build();
        saved.setCurrentIndex(1);
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            writer.save(out);
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        Playlist loaded = new Playlist(loader, host.app);
        // The loader's timestamp and every field, plus the current index 1, must survive save and
        // then load.
        assertEquals(writer.timestamp, loader.timestamp);
        assertEquals(Arrays.asList(saved.id, saved.name, saved.title, saved.folder, saved.items, saved.shuffleOrder,
                saved.shuffleMode, saved.repeatMode, saved.loadType, saved.timestamp, 1),
                Arrays.asList(loaded.id, loaded.name, loaded.title, loaded.folder, loaded.items, loaded.shuffleOrder,
                loaded.shuffleMode, loaded.repeatMode, loaded.loadType, loaded.timestamp, loaded.getCurrentIndex()));

        loader = new Playlist.PlaylistLoader();
        // Even after load runs, a loader marked cancelled beforehand cannot be turned into a
        // playlist; the constructor throws IllegalStateException.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(host.app, FILE);
        try {
            new Playlist(loader, host.app);
            fail("a cancelled load gave a playlist");
        } catch (IllegalStateException expected) {
        }
        try {
            // A missing file surfaces from load as FileNotFoundException, not as an empty loader.
            new Playlist.PlaylistLoader().load(host.app, "none.json");
            fail("no file, no exception");
        } catch (FileNotFoundException expected) {
        }
    }
}

/*
 * End-to-end Robolectric tests of the audio download cache, run against a loopback HTTP server
 * that serves the same 40000-byte pattern for every path. Each test builds a Host, which hands
 * started intents to one real instance of each service and pumps the main looper. A launched
 * Audio453533 screen registers a receiver that records the last word of each cache broadcast in
 * answers. Requests reach AudioCacheService as start intents. The tests then wait with settleUntil
 * on cache state, files on disk, notifications or recorded answers, and read the saved map back
 * with AudioCacheMap.readFrom to see what reached storage.
 */
package com.garvalix.mp3.offline.surah.mulk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The download cache: download, play offline, cancel, delete, save, load and merge; a download
 * left queued in the saved map is fetched at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix shared by the app's intent actions and extras, as in P + "extra.FROM_URI".
     */
    private static final String P = "com.garvalix.mp3.offline.surah.mulk.";
    /**
     * Name of the saved cache map file; Host registers the same name when it resets the cache
     * registry.
     */
    private static final String CACHE = "audio_cache.dat";

    /**
     * Filled in setUp with byte i = (byte) i, a repeating ramp, so a byte-for-byte comparison
     * catches dropped or reordered chunks.
     */
    private final byte[] audio = new byte[40000];
    /**
     * Holds /slow responses after their first 1000 bytes until counted down; tearDown counts it
     * down so a blocked server thread can end.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Last word of each broadcast action received, in order, e.g. "SAVED".
     */
    private final List<String> answers = new ArrayList<>();
    private HttpServer server;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // .html paths are served as text/html; the refusal test expects a download of such a
            // page to end in ERROR.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The full length is declared before any body is sent, so the progress notification's
            // maximum can equal audio.length while /slow is still held.
            exchange.sendResponseHeaders(200, audio.length);
            OutputStream out = exchange.getResponseBody();
            // The first 1000 bytes are flushed straight away, so progress reaches exactly 1000
            // before a /slow response blocks on the latch.
            out.write(audio, 0, 1000);
            out.flush();
            if (path.startsWith("/slow")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // On interruption the handler returns without sending the rest of the body.
                    return;
                }
            }
            out.write(audio, 1000, audio.length - 1000);
            out.close();
        });
        server.start();
        host = new Host();
        // The cache seen by the tests is the same instance that Host hands start intents to, so
        // its state reflects every request.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() throws Exception {
        // Counting down before stopping lets a handler blocked on a /slow path finish.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Audio453533 launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(host.app, Audio453533.class);
        Audio453533 activity = host.launch(Audio453533.class, intent).get();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "...AudioCache.broadcast.SAVED" is recorded as "SAVED".
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        };
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addAction(P + "AudioCache.broadcast.SAVED");
        // An intent that carries a category only matches a filter that lists it, so broadcasts
        // sent with CATEGORY_DEFAULT still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        return activity;
    }

    private void request(String action, String uri) {
        // Builds the action name from P and sends the uri in the FROM_URI extra; settle then runs
        // the service's start command.
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        host.settle();
    }

    private CacheItem.Status status(String uri) {
        return cache.getItem(uri).status;
    }

    @Test
    public void downloadedTrackPlaysOffline() throws Exception {
        Audio453533 activity = launch();
        String uri = url("/track.mp3");
        // A one-track playlist whose single track is the local server's url, so playing it needs
        // the network or the cache.
        Playlist remote = new Playlist.PlaylistExpander("remote", "remote")
                .addTracks(new String[] {uri}, new String[] {"Remote"}, new String[] {""}, new String[] {"REMOTE"}).build();
        Audio453533_PlaylistManager.setCurrentPlaylist(remote);
        // The playlist is set first and announced with the loaded broadcast, so the screen shows
        // it before the context item is chosen.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(Audio453533_PlaylistManager.BROADCAST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();

        RoboMenuItem download = new RoboMenuItem(0);
        download.setGroupId(11);
        activity.onContextItemSelected(download);
        AudioService player = host.service(AudioService.class);
        // Waits until playback has started; the checks below then show it was the downloaded file,
        // not the url, that the player opened.
        host.settleUntil(player::isPlaying);

        String path = cache.getFilePath(uri);
        assertTrue(cache.isInCache(uri));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // The player is a private field, so reflection gives access to its MediaPlayer and,
        // through the shadow, to the data source it was given.
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        assertEquals(DataSource.toDataSource(path), shadowOf((MediaPlayer) field.get(player)).getDataSource());
        // The SAVED broadcast shows the map has been written, so reading the file right after sees
        // the entry.
        host.settleUntil(() -> answers.contains("SAVED"));
        assertTrue(AudioCacheMap.readFrom(host.app, CACHE).isInCache(uri));
    }

    @Test
    public void cachedTrackAnswersAlreadyInCacheUntilDeleted() throws Exception {
        launch();
        String uri = url("/track.mp3");
        request("DOWNLOAD", uri);
        host.settleUntil(() -> answers.contains("SAVED"));
        answers.clear();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        request("DOWNLOAD", uri);
        // The second request is answered within its own settle, before any download starts.
        assertEquals("[ALREADY_IN_CACHE]", answers.toString());
        // The answer starts no download, so it leaves no download notification behind.
        assertTrue(shadowOf(cache).isForegroundStopped());

        request("DELETE", uri);
        // The delete may finish on another thread, so the test waits for the file to disappear
        // before checking state and answers.
        host.settleUntil(() -> !file.exists());
        assertFalse(cache.isInCache(uri));
        assertEquals("[ALREADY_IN_CACHE, DELETED]", answers.toString());
    }

    @Test
    public void refusedOrCancelledDownloadLeavesNoFile() throws Exception {
        launch();
        String page = url("/page.html");
        request("DOWNLOAD", page);
        // The page is refused on its content type, and no file is left at the path the cache would
        // have used.
        host.settleUntil(() -> status(page) == CacheItem.Status.ERROR);
        assertFalse(new File(cache.getFilePath(page)).exists());

        String uri = url("/slow/track.mp3");
        request("DOWNLOAD", uri);
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A progress of 1000 means the first flushed chunk arrived and the server is now holding
        // back the rest.
        host.settleUntil(() -> shadowOf(manager).getNotification(R.id.audio_download_notification) != null
                && shadowOf(manager).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) == 1000);
        Notification progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals("audio_cache", progress.getChannelId());
        assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // The cancel goes to FileDownloader, not to AudioCacheService, keyed by the same FROM_URI
        // extra.
        host.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri));
        host.settle();
        // Released only after the cancel, so the pending read returns and the cancelled download
        // ends without completing.
        release.countDown();
        host.settleUntil(() -> status(uri) == CacheItem.Status.CANCELLED);
        String path = cache.getFilePath(uri);
        // Neither the finished file nor its ".part" file may remain.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedLater() throws Exception {
        launch();
        String uri = url("/track.mp3");
        request("DOWNLOAD", uri);
        host.settleUntil(() -> answers.contains("SAVED"));
        // Called directly, without settle, so the saver's start intent stays queued; the saver is
        // then built from it by hand and polled for up to about five seconds until it stops
        // itself.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 0);
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, shadowOf(host.app).getNextStartedService())
                .create().startCommand(0, 0).get();
        for (int i = 0; i < 5000 && !shadowOf(saver).isStoppedBySelf(); i++) {
            Thread.sleep(1);
        }
        // The map is written, its SAVED answer not yet taken, when the cached file turns out gone.
        Thread.sleep(5);
        assertTrue(new File(cache.getFilePath(uri)).delete());
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 0);
        host.settle();
        // The delete came while the save's answer was still pending, so the file on disk still
        // holds the entry.
        assertTrue(AudioCacheMap.readFrom(host.app, CACHE).isInCache(uri));

        // Destroying the service writes the change held back until then, so the entry is gone from
        // the saved map.
        cache.onDestroy();
        host.settle();
        assertFalse(AudioCacheMap.readFrom(host.app, CACHE).isInCache(uri));
    }

    @Test
    public void savedMapIsMergedWithAnotherFileAndLoadedByANewService() throws Exception {
        // Set before the maps below are built and written, because their file paths and files rely
        // on it.
        AudioCacheMap.setDirectory(host.app);
        // The current map has "a" and "both" in ERROR; the other has "b" available with a path and
        // position 500, and "both" available, so the merge must keep ERROR for "a" and let
        // availability win for "both".
        AudioCacheMap current = new AudioCacheMap(null);
        current.setStatus("a", CacheItem.Status.ERROR);
        current.setStatus("both", CacheItem.Status.ERROR);
        current.writeTo(host.app, CACHE);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("b", other.createFilePath("b"));
        other.setAvailable("b", true);
        other.setPlaybackPosition("b", 500);
        other.setAvailable("both", true);
        // This second file, written under the screen's name, is merged into the cache at launch
        // and then deleted, which settleUntil waits for.
        other.writeTo(host.app, "Audio453533_cache.dat");

        launch();
        host.settleUntil(() -> cache.hasEntry("b") && !host.app.getFileStreamPath("Audio453533_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio453533_cache.dat"));
        request("SAVE_CACHE", null);
        host.settleUntil(() -> answers.contains("SAVED"));

        // Clears the static registry, as Host does, so the new service must load its map from the
        // file instead of reusing the one in memory.
        AudioCacheService.registerCacheMap(CACHE, null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile(CACHE, true);
        host.settleUntil(() -> fresh.hasEntry("b"));
        assertEquals(CacheItem.Status.ERROR, fresh.getItem("a").status);
        assertEquals(other.getFilePath("b"), fresh.getFilePath("b"));
        assertEquals(500, fresh.getItem("b").playbackPosition);
        assertTrue(fresh.isInCache("b") && fresh.isInCache("both"));
    }

    @Test
    public void queuedEntryOfTheSavedMapIsFetchedAtTheFirstStart() throws Exception {
        String uri = url("/queued.mp3");
        Playlist saved = new Playlist.PlaylistExpander("remote", "remote")
                .addTracks(new String[] {uri}, new String[] {"Remote"}, new String[] {""}, new String[] {"REMOTE"}).build();
        // The playlist file is in place before launch, so the screen restores this track when it
        // starts.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio453533_playlist.json", 0))) {
            new Playlist.PlaylistLoader(saved).save(out);
        }
        AudioCacheMap.setDirectory(host.app);
        AudioCacheMap map = new AudioCacheMap(null);
        // An entry left QUEUED in the saved map; launching is enough to start its download.
        map.setStatus(uri, CacheItem.Status.QUEUED);
        map.writeTo(host.app, CACHE);

        launch();
        host.settleUntil(() -> cache.isInCache(uri));
        assertTrue(cache.isInCache(uri));
        assertArrayEquals(audio, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
    }
}

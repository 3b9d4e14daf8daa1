/*
 * Tests the Track info dialog that Audio453533 opens from a long press on a playlist row, under
 * Robolectric. Each test launches the screen through Host, may swap row 0 for a live stream served
 * by a local HttpServer, picks Track info and reads the dialog's text fields. The server handler
 * counts requests in hits and waits on gate, so a test can tell whether a page was fetched and can
 * hold a response open while the lookup runs. stop() shuts down whichever server the test last
 * assigned, so every test must assign server or it fails there.
 */
package com.garvalix.mp3.offline.surah.mulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * One status row gives bitrate 128, current 5, max 100 and unique 3; the other rows give peak
     * 12 and a song title with an escaped ampersand, all of which statusPageGivesSongAndListeners
     * expects in the dialog.
     */
    private static final String STATUS_PAGE = "<table><tr><td>Stream Status: </td><td><b>Stream is up at 128 kbps with <B>5 of 100 listeners (3 unique)</b></b></td></tr>"
            + "<tr><td>Listener Peak: </td><td><b>12</b></td></tr><tr><td>Current Song: </td><td><b>Singer &amp; Band - Song</b></td></tr></table>";
    private final Host host = new Host();
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * A count of zero lets every request through at once; cancelAbortsTheLookup swaps in a count
     * of one to hold the response until it counts down. Being volatile, the new latch is seen by
     * the server's handler thread.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;
    private ActivityController<Audio453533> screen;

    @After
    public void stop() {
        server.stop(0);
    }

    private Audio453533 launch() {
        screen = host.launch(Audio453533.class, new Intent(Intent.ACTION_MAIN).setClass(host.app, Audio453533.class));
        return screen.get();
    }

    /** Row 0 becomes a live stream whose host answers every page with this code and body. */
    private String live(Audio453533 a, int code, String page) throws Exception {
        // Port 0 binds a free ephemeral port, read back below to build the stream URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException e) {
                return;
            }
            // page.length() serves as the byte count because the body is written as US-ASCII, one
            // byte per char.
            exchange.sendResponseHeaders(code, page.length());
            exchange.getResponseBody().write(page.getBytes("US-ASCII"));
            exchange.close();
        });
        server.start();
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        item.title = "Radio";
        item.type = AudioItem.Type.LIVE;
        // Overwrites the screen's private playlist field in place, so the already launched screen
        // sees the new row 0 without a relaunch.
        ReflectionHelpers.<Playlist>getField(a, "playlist").items.set(0, item.build());
        return item.uri;
    }

    /** Long-presses row 0, picks Track info and returns the dialog then shown. */
    private Dialog trackInfo(Audio453533 a) {
        // Clearing the flag first makes settleUntil wait for this lookup's dialog instead of
        // returning at once on one left from an earlier call.
        a.showingTrackInfo = false;
        Host.longPressPick(((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(0), "Track info");
        host.settleUntil(() -> a.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A field the dialog hides reads as "", so tests assert "" for data the dialog leaves out.
        return view.isShown() ? view.getText().toString() : "";
    }

    @Test
    public void shippedTrackShowsTitleAndTagsAlsoAfterRotation() throws Exception {
        // This test needs no HTTP, but an unbound server still gives stop() something to stop.
        server = HttpServer.create();
        // Maps a file descriptor to a key built from its offset, so the metadata registered below
        // matches what the app's retriever is later given for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor fd = host.app.getAssets().openFd("Audio453533/playlist_879009_391844_453533/track1.mp3");
        DataSource track = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Dialog dialog = trackInfo(launch());
        // Turn 0 checks the dialog as first shown; turn 1 checks the dialog shown again after
        // recreate, proving it survives a configuration change.
        for (int turn = 0; turn < 2; turn++) {
            assertTrue(dialog.isShowing());
            assertEquals("Track 1", text(dialog, R.id.title_text));
            assertEquals("Reciter", text(dialog, R.id.artist_text));
            assertEquals("", text(dialog, R.id.album_text));
            assertEquals("2020", text(dialog, R.id.year_text));
            assertEquals("A short placeholder tone.", text(dialog, R.id.description_text));
            screen.recreate();
            host.settle();
            dialog = ShadowDialog.getLatestDialog();
        }
    }

    @Test
    public void statusPageGivesSongAndListeners() throws Exception {
        Audio453533 a = launch();
        live(a, 200, STATUS_PAGE);
        Dialog dialog = trackInfo(a);
        assertEquals("Radio\n\nSinger & Band - Song", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (3 unique)\nPeak listeners: 12\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertNull(a.lastBadHtml);
    }

    /** A page that can't be fetched (-1) or is no status page (-3) is kept, and not fetched again. */
    @Test
    public void badPageIsRecordedAndNotFetchedTwice() throws Exception {
        Audio453533 a = launch();
        // 404 covers a page that can't be fetched, 200 with non-status HTML covers a page that is
        // fetched but unparsable.
        for (int code : new int[] {404, 200}) {
            String uri = live(a, code, "<html>Not a status page</html>");
            for (int lookup = 0; lookup < 2; lookup++) {
                hits.set(0);
                Dialog dialog = trackInfo(a);
                assertEquals("Radio", text(dialog, R.id.title_text));
                assertEquals("", text(dialog, R.id.shoutcast_text));
                assertEquals(uri, a.lastBadHtml);
                // Only the first lookup may reach the server; the second must be answered from the
                // recorded lastBadHtml with no request.
                assertEquals(lookup == 0, hits.get() > 0);
            }
            // Each pass of live() creates a new server, so the previous one is stopped first;
            // stop() then stops the last one again.
            server.stop(0);
        }
    }

    @Test
    public void cancelAbortsTheLookup() throws Exception {
        Audio453533 a = launch();
        live(a, 200, STATUS_PAGE);
        gate = new CountDownLatch(1);
        Host.longPressPick(((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(0), "Track info");
        // Once a request has arrived the lookup task is blocked on gate, so the progress dialog is
        // the latest one and the task is still running.
        host.settleUntil(() -> hits.get() > 0);
        AsyncTask<?, ?, ?> task = a.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        // Releasing the gate lets the handler finish, so the task can complete instead of waiting
        // forever.
        gate.countDown();
        host.settleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(progress.isShowing());
        assertFalse(a.showingTrackInfo);
        // The progress dialog staying the latest proves no Track info dialog was shown after the
        // cancel.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }
}

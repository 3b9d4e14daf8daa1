/*
 * Exercises audio playback in two layers. First, the player screen drives the real AudioService
 * through clicks, seek keys and the menu; then the service alone is fed playlists and started with
 * action intents. Helpers build all-ASSET playlists from the shipped asset folder, start the
 * service with a play or other action, and record local broadcasts into heard. Each service call
 * is followed by host.settle() before assertions read the service's state, current index or
 * streaming flag.
 */
package com.garvalix.mp3.offline.surah.mulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback: the player screen with the real AudioService, then the service's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names.
     */
    private static final String PREFIX = "com.garvalix.mp3.offline.surah.mulk.";
    private final Host host = new Host();
    /**
     * One service instance, taken once, is read by every test, including the one driven from the
     * screen.
     */
    private final AudioService service = host.service(AudioService.class);
    /** Broadcasts the service sent, as "ACTION extra". */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void tappingATrackPlaysItAndTheControlsAct() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Audio453533.class);
        Audio453533 screen = host.launch(Audio453533.class, launch).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Clicks the second row. The assertions expect Track 2 to play, with a two-second total
        // and the pause button replacing play.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Track 2", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertShows(screen, R.id.pause, R.id.play);

        click(screen, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertShows(screen, R.id.play, R.id.pause);
        // After 600 ms of main-looper time with playback paused, the current-time view is expected
        // to be hidden as part of its blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("paused time blinks", View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Ten right-key presses on the seek bar are expected to move the position to the first
        // whole second, shown as 0:01.
        for (int i = 0; i < 10; i++) {
            seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        host.settle();
        assertEquals("seeked to 0:01", 1, service.getPosition() / 1000);
        assertEquals("0:01", text(screen, R.id.time_current));

        click(screen, R.id.next);
        assertEquals("Track 3", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Track 2", text(screen, R.id.track_title));
        // Next then previous returns to index 1, the track first tapped.
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // Stop comes from the options menu, not from a button; afterwards play is shown again and
        // pause is gone.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertShows(screen, R.id.play, R.id.pause);
    }

    @Test
    public void aCompletedTrackAdvancesByRepeatAndShuffleModes() {
        // Four tracks with repeat off. From index 2, one completion reaches 3, and a completion at
        // the last track stops playback with the index left at 3.
        Playlist playlist = shippedTracks();
        service.setPlaylist(playlist);
        play(2);
        host.finishTrack();
        assertPlaying(3);
        host.finishTrack();
        assertEquals("repeat off stops after the last track", AudioService.State.Stopped, service.getState());
        assertEquals(3, playlist.getCurrentIndex());

        // With repeat all, the last track's completion wraps to index 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(3);
        host.finishTrack();
        assertPlaying(0);

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Listening starts only now so that heard counts just the repeat: repeat one restarts
        // track 0, and exactly one track-changed broadcast is expected.
        listen(PREFIX + "broadcast.TRACK_CHANGED");
        host.finishTrack();
        assertPlaying(0);
        assertEquals("the same track starts again", 1, heard.size());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With this order and current index 0, the entry after 0 is 3, so a completion moves to
        // track 3 rather than to track 1.
        playlist.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        host.finishTrack();
        assertPlaying(3);
    }

    @Test
    public void previousAtTheFirstTrackStaysThereUnlessRepeatingAll() {
        Playlist playlist = shippedTracks();
        service.setPlaylist(playlist);
        play(0);
        // Previous at index 0 with repeat off stays at 0; with repeat all, it wraps to the last
        // index, 3.
        send("PREVIOUS");
        assertPlaying(0);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PREVIOUS");
        assertPlaying(3);
    }

    @Test
    public void aSourceThatCannotBeOpenedGivesErrorAndStopped() {
        // A single asset name with no such asset. Playing it is expected to pass from Preparing to
        // Stopped and then broadcast the formatted error naming the file.
        Playlist playlist = tracks("missing.mp3");
        service.setPlaylist(playlist);
        listen(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.ERROR");
        play(0);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(Arrays.asList(PREFIX + "broadcast.STATE_CHANGED Preparing", PREFIX + "broadcast.STATE_CHANGED Stopped",
                PREFIX + "broadcast.ERROR " + host.app.getString(R.string.unable_to_play_track, "missing.mp3")), heard);
    }

    @Test
    public void aRemoteTrackStreamsUnlessItsDownloadIsCached() throws Exception {
        String uri = "http://127.0.0.1/track.mp3";
        Playlist playlist = tracks(uri);
        // Marked REMOTE, so the first play streams from the URI.
        playlist.items.get(0).streamType = AudioItem.Type.REMOTE;
        service.setPlaylist(playlist);
        play(0);
        assertTrue(service.isStreaming());
        assertEquals(AudioService.State.Playing, service.getState());

        // A one-byte file is registered as the cached, available copy of the same URI. After a
        // stop, playing again is expected to use that copy and stop streaming.
        File file = new File(host.app.getFilesDir(), "track.mp3");
        Files.write(file.toPath(), new byte[] {1});
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, file.getAbsolutePath());
        map.setAvailable(uri, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        send("STOP");
        play(0);
        assertFalse(service.isStreaming());
        assertEquals(AudioService.State.Playing, service.getState());
        // The map is registered on the class rather than on the service instance, so it is
        // unregistered here to keep it from reaching later work.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private Playlist shippedTracks() {
        return tracks("track1.mp3", "track2.mp3", "track3.mp3", "track4.mp3");
    }

    /**
     * Every track is typed ASSET and read from the shipped asset folder. The URIs also fill the
     * second column, and the third column is left as nulls.
     */
    private static Playlist tracks(String... uris) {
        String[] types = new String[uris.length];
        Arrays.fill(types, "ASSET");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "Audio453533/playlist_879009_391844_453533");
        return expander.addTracks(uris, uris.clone(), new String[uris.length], types).build();
    }

    private void play(int index) {
        // The track index travels as an extra on the play action.
        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", index));
        host.settle();
    }

    private void send(String action) {
        // Other actions are named by their suffix, such as STOP or PREVIOUS.
        host.app.startService(new Intent(PREFIX + "audio.action." + action, null, host.app, AudioService.class));
        host.settle();
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if each of its categories is in the filter, so adding the default
        // category lets broadcasts that carry it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                String error = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                // Records the action followed by the state extra, else the error message, else
                // nothing; a broadcast with both keeps only the state.
                heard.add(intent.getAction() + (state != null ? " " + state : error != null ? " " + error : ""));
            }
        }, filter);
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Play and pause share one slot: the one not shown is GONE, not merely invisible.
     */
    private static void assertShows(Activity screen, int shown, int hidden) {
        assertEquals(View.VISIBLE, screen.findViewById(shown).getVisibility());
        assertEquals(View.GONE, screen.findViewById(hidden).getVisibility());
    }
}

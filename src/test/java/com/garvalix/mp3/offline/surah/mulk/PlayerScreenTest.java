/*
 * Tests the player activity's screen and the Playlist rules beneath it. Rows must match the
 * shipped title array, and the shuffle and repeat indicators must toast, recolour and keep their
 * modes across destroy and recreate. The options menu items must act. The second half calls
 * Playlist directly to pin how next, previous and the shuffle order move the current index, and
 * what the expander accepts. The static menu helper is shared with PlaylistManagerTest.
 */
package com.garvalix.mp3.offline.surah.mulk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvalix.mp3.offline.surah.mulk.Playlist.AdvanceReason;
import com.garvalix.mp3.offline.surah.mulk.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Host host = new Host();
    private Audio453533 activity;

    private ActivityController<Audio453533> launch() {
        // Launched with a bare MAIN intent. The controller is returned so tests can drive its
        // lifecycle, while activity is refreshed for the helpers.
        ActivityController<Audio453533> controller = host.launch(Audio453533.class, new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        return controller;
    }

    private void assertRowsAreTheTracks() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows attached to the list are read, so this equals the title array only while all
        // tracks are laid out.
        String[] rows = new String[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString();
        }
        assertArrayEquals(host.app.getResources().getStringArray(R.array.Audio453533_track_titles), rows);
    }

    /** The options menu as the action bar holds it, made afresh by the activity. */
    static Menu menu(Audio453533 activity, Host host) {
        // Invalidating the menu and letting queued work run makes the activity rebuild it. Checked
        // states read afterwards therefore reflect the activity's current modes, not a stale menu.
        activity.invalidateOptionsMenu();
        host.settle();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private boolean checked(int id) {
        return menu(activity, host).findItem(id).isChecked();
    }

    private void select(int id) {
        activity.onOptionsItemSelected(menu(activity, host).findItem(id));
        host.settle();
    }

    /**
     * Returns the latest toast, which the mode tests compare against fixed messages.
     */
    private String click(int id) {
        activity.findViewById(id).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private Object colour(int id) {
        // Colour filters are compared only for equality, between indicators and between states.
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    @Test
    public void startedAppShowsEveryTrackOfTheArrays() {
        launch();
        assertRowsAreTheTracks();
    }

    @Test
    public void modeButtonsToastRecolourAndSurviveRestart() {
        ActivityController<Audio453533> controller = launch();
        // Repeat steps through off, one track and all tracks, so two clicks reach all. Shuffle on
        // and repeat all are then expected to share one colour, distinct from off.
        Object off = colour(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", click(R.id.indicator_shuffle));
        assertEquals("Repeating the current track", click(R.id.indicator_repeat));
        assertEquals("Repeating all tracks", click(R.id.indicator_repeat));
        Object on = colour(R.id.indicator_shuffle);
        assertNotEquals(off, on);
        // Destroying and relaunching checks that both modes outlast the activity, in the indicator
        // colours as well as in the menu's checked items.
        controller.pause().stop().destroy();

        launch();
        assertEquals(on, colour(R.id.indicator_shuffle));
        assertEquals(on, colour(R.id.indicator_repeat));
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));
        // One more repeat click wraps from all back to off.
        assertEquals("Repeat is off", click(R.id.indicator_repeat));
        assertEquals("Shuffle is off", click(R.id.indicator_shuffle));
        assertEquals(off, colour(R.id.indicator_shuffle));
    }

    @Test
    public void optionsMenuItemsAct() {
        launch();
        select(R.id.repeat_mode_single);
        select(R.id.shuffle_mode_on);
        assertTrue(checked(R.id.repeat_mode_single));
        assertTrue(checked(R.id.shuffle_mode_on));
        assertNotNull(menu(activity, host).findItem(R.id.refresh));
        // No track has played yet, so going to the current track is refused with a toast.
        select(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        select(R.id.share);
        // Sharing before anything plays names the first track.
        assertEquals("Listening to Track 1", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(host.service(AudioService.class).isPlaying());
        select(R.id.stop);
        assertFalse(host.service(AudioService.class).isPlaying());
    }

    @Test
    public void screenSurvivesRecreation() {
        ActivityController<Audio453533> controller = launch();
        click(R.id.indicator_shuffle);
        // Recreation replaces the activity object, so the controller's new instance is read before
        // checking.
        controller.recreate();
        host.settle();
        activity = controller.get();
        assertRowsAreTheTracks();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertNotNull(menu(activity, host).findItem(R.id.refresh));
    }

    /**
     * The type names fill all four columns, which is enough for tests that only count tracks and
     * move through them.
     */
    private static Playlist playlist(String... types) {
        return new Playlist.PlaylistExpander("id", "folder").addTracks(types, types, types, types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        // Three tracks, repeat off, at the last index 2. A completion stops there and returns
        // false, a manual next wraps to 0, and previous at 0 returns false.
        Playlist p = playlist("ASSET", "ASSET", "ASSET");
        p.setCurrentIndex(2);
        assertFalse(p.next(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        // Repeat one keeps index 0 on completion, but a manual next still advances, to 1.
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(p.next(AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        // Repeat all wraps both ways: previous goes from 0 to 2, and a completion goes from 2 to
        // 0.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(0);
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsShuffleOrder() {
        Playlist p = playlist("ASSET", "ASSET", "ASSET");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Order 2, 0, 1 from index 2: completions give 0 and then 1. The end of the order returns
        // false, and previous steps back to 0.
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        p.setCurrentIndex(2);
        assertTrue(p.next(AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        assertFalse(p.next(AdvanceReason.COMPLETED));
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());
        // A fresh shuffle must be a permutation of the three indices.
        p.shuffle();
        assertEquals(3, p.shuffleOrder.size());
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
    }

    @Test
    public void expanderNeedsFourArraysOfOneLengthAndKnownTypes() {
        String[] two = {"ASSET", "REMOTE"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
        // Arrays of unequal length, or a null types array, build an empty playlist rather than
        // throwing.
        assertEquals(0, expander.addTracks(two, two, new String[] {"a"}, two).build().size());
        assertEquals(0, expander.addTracks(two, two, two, null).build().size());
        Playlist p = expander.addTracks(two, two, two, two).build();
        // A matching set builds two tracks, with the second typed REMOTE and the current index at
        // 0.
        assertEquals(AudioItem.Type.REMOTE, p.getItem(1).streamType);
        assertEquals(0, p.getCurrentIndex());
        try {
            // Type names are matched exactly, so lower-case asset throws IllegalArgumentException.
            playlist("ASSET", "asset");
            fail("unknown type name taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}

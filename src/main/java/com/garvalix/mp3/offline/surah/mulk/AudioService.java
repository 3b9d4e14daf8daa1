/*
 * Drives one MediaPlayer through a playlist from intents and player callbacks. onStartCommand
 * turns PLAY, PAUSE, STOP, NEXT and PREVIOUS into play, pause or stopPlayback. play chooses an
 * index, playCurrent resets the player, picks the source and prepares it, and onPrepared then
 * seeks and either starts or pauses. onCompletion advances the playlist, and onError stops with an
 * error broadcast. Every state change goes through setState, which mirrors it onto the playlist
 * and broadcasts it. A PLAY for a playlist the service does not hold is parked in the pending
 * fields until the static hooks hand the loaded playlist over on the main thread.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the tracks of one playlist on a single MediaPlayer. The player screen binds it to read its
 * state and sends it the play/pause/stop/next/previous actions with startService. State changes go
 * out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playCurrent until onPrepared; Stopped is also the value before any
     * track is loaded and after onDestroy.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_START = "com.garvalix.mp3.offline.surah.mulk.audio.action.START";
    /**
     * onStartCommand matches the intent action against these strings; the getters below return the
     * same values so callers can build control intents.
     */
    public static final String ACTION_PLAY = "com.garvalix.mp3.offline.surah.mulk.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.garvalix.mp3.offline.surah.mulk.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.garvalix.mp3.offline.surah.mulk.audio.action.STOP";
    public static final String ACTION_NEXT = "com.garvalix.mp3.offline.surah.mulk.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.garvalix.mp3.offline.surah.mulk.audio.action.PREVIOUS";

    /**
     * Keys read from incoming PLAY intents (track index, playlist id, title, load intent, player
     * type) and written into outgoing broadcasts (state, text, position, error).
     */
    private static final String EXTRA_TRACK_INDEX = "com.garvalix.mp3.offline.surah.mulk.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.garvalix.mp3.offline.surah.mulk.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.garvalix.mp3.offline.surah.mulk.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.garvalix.mp3.offline.surah.mulk.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.garvalix.mp3.offline.surah.mulk.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.garvalix.mp3.offline.surah.mulk.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.garvalix.mp3.offline.surah.mulk.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.garvalix.mp3.offline.surah.mulk.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.garvalix.mp3.offline.surah.mulk.extra.ERROR_MESSAGE";

    /**
     * Actions of the local broadcasts sent through broadcast(), which also adds CATEGORY_DEFAULT
     * to each.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.garvalix.mp3.offline.surah.mulk.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.garvalix.mp3.offline.surah.mulk.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.garvalix.mp3.offline.surah.mulk.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.garvalix.mp3.offline.surah.mulk.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.garvalix.mp3.offline.surah.mulk.broadcast.ERROR";

    /**
     * Cache map file consulted in setDataSource, so a downloaded copy of a uri plays instead of
     * the uri itself.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running instance, for the playlist hooks called from the playlist manager's thread. */
    private static volatile AudioService runningService;

    /** Position in ms to seek to when the next prepare finishes; 0 or less starts at the beginning. */
    public int resumePosition;

    /**
     * Main-looper handler: handOver posts playlists here so takePlaylist never runs on the
     * playlist manager's thread, and onDestroy clears it so no handover runs after release.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    /** The item whose source is set on the player; null when nothing is loaded. */
    private AudioItem currentItem;
    /**
     * Set only in onPrepared and cleared by resetPlayer; it gates getPosition, getDuration, seekTo
     * and resuming a paused track.
     */
    private boolean prepared;
    /**
     * Set when setDataSource asked for prepareAsync, cleared again by resetPlayer.
     */
    private boolean streaming;
    /**
     * Read by onPrepared to end in Playing or Paused; pause clears it while preparing, and play
     * can only turn it on while preparing.
     */
    private boolean startWhenPrepared;
    /**
     * Applies to PLAY requests that were parked until their playlist loaded, and to nothing else.
     */
    private boolean autoPlay = true;
    /**
     * Last EXTRA_PLAYER_TYPE seen on any action intent, sent along with every state broadcast.
     */
    private int playerType;

    /** A play request from the cache that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * -1 means no index; findIndex then relies on the title, and play on the current track.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        // One player serves the service's whole lifetime; resetPlayer reuses it for each track,
        // and runningService is published only after its listeners are set.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared only if it still points here, so a newer instance that
        // replaced it keeps it.
        if (runningService == this) {
            runningService = null;
        }
        // Drops handovers still queued, so takePlaylist cannot touch the released player.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        // State is reset directly rather than through setState, so no broadcast goes out during
        // destruction; the playlist still sees Stopped.
        prepared = false;
        currentItem = null;
        state = State.Stopped;
        if (playlist != null) {
            playlist.playerState = state;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing; START_NOT_STICKY keeps the system
        // from recreating the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Every action intent may update playerType; when the extra is absent the previous
            // value stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                handlePlayRequest(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                // Dropping the parked request keeps a playlist that loads later from starting
                // playback after the stop.
                pendingPlaylistId = null;
                stopPlayback();
            } else if (ACTION_NEXT.equals(action)) {
                // The track changes only when the playlist reports that it moved; otherwise
                // nothing happens.
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    playCurrent(true);
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    playCurrent(true);
                }
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public State getState() {
        return state;
    }

    /** True while a track is prepared on the player (playing or paused). */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the loaded track is a remote or live stream rather than an asset or local file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Current position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        // The player is queried only after onPrepared; before that, and after release, -1 stands
        // for unknown.
        if (prepared && player != null) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** Duration in ms, or -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        if (prepared && player != null) {
            int duration = player.getDuration();
            // A value of 0 or less, as for a live stream, becomes -1.
            return duration > 0 ? duration : -1;
        }
        return -1;
    }

    /** Seeks the prepared track; without one, the position is kept for the next prepare. */
    public void seekTo(int position) {
        // Example: with nothing prepared, seekTo(5000) only stores 5000; the next onPrepared seeks
        // there, broadcasts it and resets resumePosition to 0.
        if (prepared && player != null) {
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            resumePosition = position;
        }
    }

    /** When false, a track prepared from a playlist handover stays paused instead of starting. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The item loaded on the player, else the playlist's current item; null when none. */
    public AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** Title of the current item, or its uri when it has no title; "" when there is none. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // Example: an item with a null or empty title and uri "a.mp3" reads as "a.mp3".
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.uri != null ? item.uri : "";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The current state is copied onto the new playlist at once, because setState only updates
        // whichever playlist is set when it runs.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the modes read as sequential with repeat off, and setRepeatMode is
        // ignored.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Called on the playlist manager's worker thread after a playlist file was loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on the playlist manager's worker thread after a playlist was expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist) {
        // Read once, so the check inside run compares against the instance the runnable was posted
        // to.
        final AudioService service = runningService;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the handover if the service was destroyed or replaced between the post
                    // and the run.
                    if (runningService == service) {
                        service.takePlaylist(newPlaylist);
                    }
                }
            });
        }
    }

    /**
     * Main thread. Plays a waiting cache request when its playlist arrives; otherwise adopts a new
     * list of the playlist being played, keeping the current item (by uri) and the modes.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // A parked request takes precedence over the same-list update below and is matched by
        // playlist id alone.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            // Index and title were stored by handlePlayRequest; the title locates the track when
            // the stored index holds a different one.
            int index = findIndex(newPlaylist, pendingTrackIndex, pendingTitle);
            pendingPlaylistId = null;
            pendingTitle = null;
            // Without auto-play, a track that is playing now is not interrupted for this request.
            if (!autoPlay && (state == State.Playing || state == State.Preparing)) {
                return;
            }
            setPlaylist(newPlaylist);
            play(index, autoPlay);
            return;
        }
        // Only a different object that isSameAs the current playlist replaces it; any other list
        // is ignored here.
        if (playlist == null || newPlaylist == playlist || !newPlaylist.isSameAs(playlist)) {
            return;
        }
        AudioItem item = getCurrentItem();
        // The first item with an equal uri becomes current, so the track on the player stays
        // current; with no match the new list keeps its own current index.
        if (item != null && item.uri != null) {
            for (int i = 0; i < newPlaylist.size(); i++) {
                if (item.uri.equals(newPlaylist.getUri(i))) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
        }
        newPlaylist.repeatMode = playlist.repeatMode;
        newPlaylist.shuffleMode = playlist.shuffleMode;
        // The old shuffle order is copied only when both lists have the same size; otherwise a new
        // order is drawn, since old indices might not match the new list.
        if (newPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            if (playlist.shuffleOrder != null && playlist.shuffleOrder.size() == newPlaylist.size()) {
                newPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
            } else {
                newPlaylist.shuffle();
            }
        }
        // The player is left as it is; only the list object changes.
        setPlaylist(newPlaylist);
    }

    /** The given index, or the index of the item with the given title when the index does not hold it. */
    private static int findIndex(Playlist list, int index, String title) {
        // A null or empty title returns the index unchanged. Example: index 2 and title "B"
        // returns 2 if item 2 is titled "B", else the first item titled "B", else 2 again, even
        // when 2 is out of range.
        if (title != null && title.length() > 0) {
            AudioItem item = list.getItem(index);
            if (item == null || !title.equals(item.title)) {
                for (int i = 0; i < list.size(); i++) {
                    AudioItem other = list.getItem(i);
                    if (other != null && title.equals(other.title)) {
                        return i;
                    }
                }
            }
        }
        return index;
    }

    private void handlePlayRequest(Intent intent) {
        // -1 when the intent names no track, which play treats as an invalid index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // Also taken when no playlist is set at all and the intent names one.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // A request from the cache for a playlist this service does not hold: load it and
            // play when it arrives through onPlaylistLoaded.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = title;
            // A cancelled load intent drops the parked request at once; without any load intent
            // the request stays parked until a handover brings that id.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        // Clears any older parked request, since this PLAY is served now; with no playlist set
        // nothing plays.
        pendingPlaylistId = null;
        if (playlist != null) {
            play(findIndex(playlist, index, title), true);
        }
    }

    /**
     * Plays the given index. The item already loaded resumes (paused) or goes on (playing); an
     * invalid index resumes a paused track, else plays the current index.
     */
    private void play(int index, boolean start) {
        if (playlist == null) {
            return;
        }
        // The resume-or-keep branch is taken for an invalid index, or when the index is current
        // and the same item is already loaded on the player.
        if (!playlist.isValidIndex(index)
                || (playlist.isCurrent(index) && currentItem != null && AudioItem.areSame(currentItem, playlist.getItem(index)))) {
            // Example: paused on track 3, a PLAY for 3 with start true restarts the player from
            // its paused position instead of reloading the track.
            if (state == State.Paused && prepared) {
                if (start) {
                    player.start();
                    setState(State.Playing);
                }
                return;
            } else if (state == State.Preparing) {
                // The OR keeps an earlier start request; a later start=false does not cancel it,
                // only pause does.
                startWhenPrepared = startWhenPrepared || start;
                return;
            } else if (state == State.Playing) {
                return;
            }
            // Stopped with an invalid index falls back to the current index, or to 0 if that is
            // invalid too.
            if (!playlist.isValidIndex(index)) {
                index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
            }
        }
        // An index still out of range, such as 0 in an empty playlist, plays nothing.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playCurrent(start);
        }
    }

    /** Loads the playlist's current item on the player and prepares it. */
    private void playCurrent(boolean start) {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // An item without a uri stops the service instead of preparing an empty source.
        if (item == null || item.uri == null || item.uri.length() == 0) {
            stopPlayback();
            return;
        }
        // resetPlayer clears currentItem, so the item has to be assigned after it.
        resetPlayer();
        currentItem = item;
        startWhenPrepared = start;
        // Preparing must be set before a synchronous prepare calls onPrepared, whose guard ignores
        // every other state.
        setState(State.Preparing);
        // Screens hear about the new track and its text before preparing starts.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        try {
            // Streams prepare asynchronously and the player calls onPrepared later; local sources
            // block in prepare, and onPrepared is called directly.
            if (setDataSource(item)) {
                streaming = true;
                player.prepareAsync();
            } else {
                player.prepare();
                onPrepared(player);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, a missing asset included, stops the service and broadcasts the error.
            fail(item);
        }
    }

    /**
     * Sets the item's source on the player: the asset in the playlist folder, the cached file of
     * the uri when there is one, else the uri itself. Returns true when it must be prepared
     * asynchronously (a remote or live stream).
     */
    private boolean setDataSource(AudioItem item) throws IOException {
        String uri = item.uri;
        if (item.isAsset()) {
            String folder = playlist != null ? playlist.folder : null;
            // Example: folder "audio" and uri "a.mp3" open the asset "audio/a.mp3"; without a
            // folder the uri is the asset path.
            String path = folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // The descriptor is closed whether or not setDataSource succeeded.
                fd.close();
            }
            return false;
        }
        // A map entry whose file no longer exists is ignored, and the uri is used as is.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map != null && map.isInCache(uri)) {
            String filePath = map.getFilePath(uri);
            if (filePath != null && new File(filePath).exists()) {
                player.setDataSource(filePath);
                return false;
            }
        }
        player.setDataSource(uri);
        return item.streamType != AudioItem.Type.FILE;
    }

    private void pause() {
        // In Paused or Stopped this does nothing; while preparing it makes onPrepared end in
        // Paused.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            startWhenPrepared = false;
        }
    }

    private void stopPlayback() {
        resetPlayer();
        setState(State.Stopped);
        // stopSelf ends the started service; it keeps running while a client is still bound.
        stopSelf();
    }

    private void resetPlayer() {
        // Clears everything tied to the loaded track; the player object is kept for reuse.
        prepared = false;
        streaming = false;
        currentItem = null;
        if (player != null) {
            player.reset();
        }
    }

    /** Stops and reports that the item's source could not be played. */
    private void fail(AudioItem item) {
        String name = "";
        if (item != null) {
            // The error names the title, or the uri when the title is empty; with a null item the
            // name is empty.
            name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        }
        // Stopping first means the Stopped state broadcast goes out before the error broadcast.
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, name));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // After a synchronous prepare the player may still deliver this callback; handle it once.
        if (prepared || state != State.Preparing) {
            return;
        }
        prepared = true;
        // Example: resumePosition 30000 seeks to 30 s before starting, broadcasts 30000 and resets
        // the value to 0, so later tracks start from the beginning.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            broadcastPosition(resumePosition);
            resumePosition = 0;
        }
        if (startWhenPrepared) {
            mp.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track moves on with reason COMPLETED; when the playlist does not move, the
        // service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent(true);
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    private void setState(State newState) {
        // Every state change except the one in onDestroy comes through here, which keeps the
        // playlist's playerState and the broadcast in step.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // Called after currentItem is set, so the text names the new track.
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches categories the way IntentFilter does, so receivers must
        // list CATEGORY_DEFAULT in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

/*
 * Shows one screen's audio playlist with transport buttons, a seek bar and per-track context
 * actions. Playback runs through a bound AudioService, while a bound AudioCacheService tracks
 * downloaded copies. The list is either built on the spot from four parallel string arrays or,
 * when Playlist.isExpandable says so, loaded, expanded and saved as a JSON file by
 * Audio453533_PlaylistManager, which answers through local broadcasts. onStart binds both services
 * and registers four receivers and onStop undoes each of these, so every service field and
 * receiver can be null between those calls. Shuffle and repeat choices live in a shared
 * preferences file and are copied onto this screen's playlist and the service's, and
 * CacheStateSyncTask reconciles each track's cache state on a background thread.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for the control buttons and is passed as both PlaylistAdapter
 * listeners, so row taps arrive in onItemClicked and row menus are built in onContextMenuCreated.
 */
public class Audio453533 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextListener {

    /**
     * Shared by every instance; isParentReachable queries it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Last text given to setTrackTitle, kept even while the title view is absent. It is saved
     * across recreation and compared with the no_track string to decide whether later updates may
     * overwrite it.
     */
    private String statusText;

    /**
     * Set in cacheConnection.onServiceConnected; cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Set just before bindService so a second onStart does not bind again while the connection is
     * still pending; onStop clears it.
     */
    private boolean cacheServiceBinding;
    /**
     * Result of Playlist.isExpandable. When true the list comes from the playlist manager's file,
     * onStop saves it and onRestart reloads or re-expands it; when false onCreate builds the list
     * from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true and no auto-play track is waiting, the next refreshAdapter or service connection
     * plays track 0 if the service is stopped or paused on another playlist. onCreate clears it.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu starts it then. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog (id 2) is meant to be up; its OK button and its cancel
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. When the service already holds a playlist that isSameAs this
     * one, the service's instance replaces it, so both share one object and its cursor.
     */
    private Playlist playlist;

    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Background cache reconciliation; null or FINISHED means none is running. onStop cancels it.
     */
    private CacheStateSyncTask cacheSyncTask;
    /** Set when the list or the cache map arrived while a sync was running, so it runs once more. */
    private boolean cacheSyncAgain;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheTask;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh item of the options menu, or null before the menu exists or after the item was
     * removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and refilled on every onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description; onSaveInstanceState reads it from the view
     * and onPrepareDialog re-applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the track info dialog's fields; fillTrackInfo sets them and they
     * survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read in onPrepareDialog
     * and cleared once a result arrives; if it is saved non-null, onCreate treats that as a fetch
     * in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri checked by isDifferentFromLastHtml: a live stream whose uri equals it skips the HTML
     * lookup and shows an empty result. Persisted under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not yet read; onCreate takes the theme's accent color. Its color name is the
     * fallback share text when nothing else is available.
     */
    int accentColor = -1;
    /**
     * Save type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, the same numbers
     * used as context menu groups and permission request codes; -1 means none.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index of that waiting save, -1 when none.
     */
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for later messages.
     */
    private Toast toast = null;
    /**
     * Starting tint for active icons and texts; applyToolbarTheme replaces this and the inactive
     * tint with colors from the swatch or the toolbar theme.
     */
    private int iconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * Set when playbackConnection connects, cleared on disconnect and in onStop; serviceBinding
     * covers the wait before the connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the matching context menu entries, their actions and the share item of the
     * options menu; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Blink phase of the current-time label, flipped on each titleBlinker run.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Tied to the thread that creates the activity; track info callbacks post their dialog changes
     * through it.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Display rotation at creation, -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track to play once both playlist and service are ready, taken from the launching intent's
     * AutoPlayTrack extra; -1 means none, and it is reset after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Title and type strings the base class reports for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio453533_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Request 50 returns from the write-settings screen opened by requestWriteSettingsPermission.
     * The permission is checked again rather than reading the result code: if granted, the waiting
     * save goes on into saveWithPermission, which next checks storage permission; if not, the
     * waiting save is dropped. Case 50 has no break, so super receives this result as it does
     * every other code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        saveWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop do nothing while audioService is null; shuffle and repeat work without
     * the service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands this screen's playlist to the service with resume position 0 and
                // starts its play action at the playlist's current index, or at 0 when there is no
                // playlist, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (viewId == R.id.prev) {
                // When the service is not on this playlist, prev and next only move the local
                // cursor and redraw the rows so the highlighted track changes, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // the stored preference rather than from the playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // mode.
                switch(getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * onContextMenuCreated adds each entry with the row position as item id and the action as
     * group id, so the id here is the track index and the group picks the action. An id of -1 or
     * an unknown group goes to super; every handled group returns true, even when its action was
     * skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch(item.getGroupId()) {
                // Groups 1 to 3 save the track as ringtone, notification sound or alarm sound.
                // WRITE_SETTINGS must be granted first; without it the user is asked and the type
                // and index wait in the pending fields.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    return true;
                // Share sends plain text through ACTION_SEND; if the formatted text is empty, the
                // accent color's name fills the listening_to message instead.
                case 4:
                    Intent shareIntent = null;
                    if (shareContextEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = formatNowPlaying(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeUtils.getColorName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;
                // Stores the track and shows the progress dialog; onPrepareDialog(3) then starts
                // the lookup for trackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            this.trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download-then-play, offered only for cacheable tracks that are not live. A play
                // intent for AudioService carries the index, playlist id, manager prefix, title
                // and a pending playlist reload, and is wrapped in a PendingIntent handed to the
                // cache service as its autoplay intent.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.streamType.isLive()) {
                            // Each PendingIntent gets a fresh request code from
                            // PendingIntentIds.next(); PendingIntent matching ignores extras, so
                            // distinct codes keep one track's play intent from being matched with
                            // an earlier one.
                            int requestCode = PendingIntentIds.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = trackItem.title;
                            Intent playIntent = new Intent("com.garvalix.mp3.offline.surah.mulk.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.PLAYLIST_MANAGER_PREFIX", Audio453533_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.TITLE", title);
                            }
                            // The reload intent for the playlist file is itself wrapped as a
                            // PendingIntent and carried inside the play intent.
                            Intent refreshPlaylist = Audio453533_PlaylistManager.createLoadIntent(this, "Audio453533_playlist.json");
                            playIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), refreshPlaylist, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise a DOWNLOAD intent starts the service with the same
                                // uri, the autoplay flag and the pending play intent. Both paths
                                // break out of the switch and return true.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(trackItem.uri, false, true, pendingPlay);
                                    break;
                                }
                                Intent downloadIntent = new Intent("com.garvalix.mp3.offline.surah.mulk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Plain download with no autoplay, again only for cacheable non-live tracks,
                // through the bound service or a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.streamType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.garvalix.mp3.offline.surah.mulk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancel a queued or running download of this track
                    if (playlist != null && audioCacheService != null) {
                        AudioItem indexedItem = playlist.getItem(trackIndex);
                        if (indexedItem != null) {
                            AudioCacheService service = audioCacheService;
                            String fromUri = indexedItem.uri;
                            if (service.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                                CacheItem.State state = service.cacheMap.getState(fromUri);
                                // Only an entry that is QUEUED or DOWNLOADING is cancelled; the
                                // cancel goes to FileDownloader with the uri, the current time and
                                // the service's current cache filename.
                                if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.garvalix.mp3.offline.surah.mulk.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FROM_URI", fromUri);
                                    cancelIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                    service.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    return true;
                // Groups 14 and 15 both start the chosen track.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    break;
                // Pause (16) and stop (17) act only when the service is on this playlist and the
                // chosen row is its current track; resume position and autoplay are cleared before
                // the action is sent.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    return true;
                // Resets the saved playback position to 0. For the service's current track it also
                // seeks the player to 0; for any other track only the cache service's stored
                // position changes, which needs the cache service bound. Rows are redrawn only
                // when a reset happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                            }
                            positionReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Deletes the cached copy, through the bound cache service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem indexedItem = playlist.getItem(trackIndex);
                        if (indexedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(indexedItem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.garvalix.mp3.offline.surah.mulk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FROM_URI", indexedItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The playlist is loaded or built only after saved state is restored, because the maximum file
     * age chosen below reads the restored track info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean savedInstanceShowingTrackInfo;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio453533_activity_title);
        // The stub is filled with the music_controls layout; if inflation yields no view, the stub
        // is hidden.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its root's own id instead of taking one from the
            // stub.
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up only when not already cached, and each one found gets this
        // activity as its click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }
        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The RecyclerView is used without a null check; its adapter is added later by
        // refreshAdapter once a playlist exists.
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ThemeUtils.getAccentColor(this);
        }
        if (savedInstanceState != null) {
            // The restored flag is copied into a local as well; the local also turns true when a
            // track info fetch was in progress, so that case counts as showing track info below.
            savedInstanceShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = savedInstanceShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                savedInstanceShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back into the title view at once.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            savedInstanceShowingTrackInfo = false;
        }
        Intent data = getIntent();
        if (data != null) {
            // A launch intent can request a track to play; the default -1 means none.
            this.autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
        }
        this.refreshPending = false;
        // When the playlist manager is already loading or expanding, no new request starts;
        // PlaylistManagerReceiver takes the list from its broadcast.
        if (!Audio453533_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // One day is passed as the maximum age of the saved playlist file. It drops to 0
                // when the track info dialog was showing or being fetched before recreation.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || savedInstanceShowingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable lists are built synchronously from four resource arrays holding
                // files, titles, descriptions and type names.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio453533/playlist_879009_391844_453533";
                builder.state = Playlist.PlaylistExpander.ExpanderState.STARTED;
                Resources res = getResources();
                String[] audioFiles = res.getStringArray(R.array.Audio453533_track_files);
                String[] audioTitles = res.getStringArray(R.array.Audio453533_track_titles);
                String[] audioDescriptions = res.getStringArray(R.array.Audio453533_track_descriptions);
                String[] audioTypeStrings = res.getStringArray(R.array.Audio453533_track_types);
                builder.items = null;
                builder.state = Playlist.PlaylistExpander.ExpanderState.STARTED;
                expand: {
                    // The arrays are used only when all four exist and have equal lengths;
                    // otherwise items stays null, yet the block still stamps the time and marks
                    // the expander FINISHED. For example 3 files, 3 titles, 3 descriptions and 2
                    // types build no items.
                    if (audioFiles != null && audioTitles != null && audioDescriptions != null && audioTypeStrings != null && audioFiles.length == audioTitles.length && audioFiles.length == audioDescriptions.length && audioFiles.length == audioTypeStrings.length) {
                        builder.items = new ArrayList<>(audioFiles.length);
                        int audioFilesLen = audioFiles.length;
                        for (int i = 0; i < audioFilesLen; i++) {
                            // A cancelled expansion leaves the timestamp and state untouched
                            if (builder.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                break expand;
                            }
                            String uri = audioFiles[i];
                            // Enum valueOf throws IllegalArgumentException for a name that is not
                            // a Type constant, so each type string must match one exactly.
                            AudioItem.Type parsedType = AudioItem.Type.valueOf(audioTypeStrings[i]);
                            AudioItem.Builder asBuilder = new AudioItem.Builder();
                            asBuilder.uri = uri;
                            asBuilder.title = audioTitles[i];
                            asBuilder.description = audioDescriptions[i];
                            asBuilder.type = parsedType;
                            builder.items.add(asBuilder.build());
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistExpander.ExpanderState.FINISHED;
                }
                // Modes come from the stored preferences, and the class name serves as the
                // playlist id that isSameAs checks can match.
                builder.loadType = Playlist.LoadType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                // refreshAdapter shows the list and handles any waiting auto-play.
                refreshAdapter();
            }
        } else {
            // Without saved state the expandable flags are recomputed; with it the restored values
            // stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio453533_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }
        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take colors from the toolbar theme, as no palette swatch
        // is known yet.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs built on the first showDialog for their id: 2 is the track info dialog and 3
     * the indeterminate progress shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio453533.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio453533.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup with interruption and
                // removes the dialog so the next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio453533.this.trackInfoTask != null) {
                            Audio453533.this.trackInfoTask.cancel(true);
                            Audio453533.this.trackInfoTask = null;
                            Audio453533.this.trackInfoItem = null;
                            Audio453533.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar or removed, and the refresh item is kept only when
     * needRefresh is set. A spinner requested earlier, while refreshMenuItem was null, starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Always shown as an action, which keeps share in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup with interruption and drops the references, so a late result finds
     * no item to restore.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items, share, stop and the current-track entry set handled; the shuffle items do not,
     * so after changing the mode they are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // The service's now-playing text is used unless it is empty or equals no_track,
                // and a shareable url of its current item is appended after a space. Without a
                // prepared service the local playlist's current track is formatted instead.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + trackItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    nowPlayingText = formatNowPlaying(this.playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ThemeUtils.getColorName(this, this.accentColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Each pause stores the list scroll and player state so refreshAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Runs before each showing of a managed dialog: for 2 it fills the info view from the stored
     * fields, for 3 it starts the lookup suited to the track's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional field is shown only when non-empty. Its heading, divider and text
            // switch together between VISIBLE and GONE.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView dialogTitle = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (dialogTitle != null) {
                    dialogTitle.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                boolean hasArtist = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
                View dialogArtistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View dialogArtistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView dialogArtist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (hasArtist) {
                    if (dialogArtistHeading != null) {
                        dialogArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (dialogArtistLine != null) {
                        dialogArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogArtist != null) {
                        dialogArtist.setText(this.trackInfoArtist);
                        dialogArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dialogArtistHeading != null) {
                        dialogArtistHeading.setVisibility(View.GONE);
                    }
                    if (dialogArtistLine != null) {
                        dialogArtistLine.setVisibility(View.GONE);
                    }
                    if (dialogArtist != null) {
                        dialogArtist.setVisibility(View.GONE);
                    }
                }
                boolean hasAlbum = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
                View dialogAlbumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View dialogAlbumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView dialogAlbum = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (hasAlbum) {
                    if (dialogAlbumHeading != null) {
                        dialogAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (dialogAlbumLine != null) {
                        dialogAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogAlbum != null) {
                        dialogAlbum.setText(this.trackInfoAlbum);
                        dialogAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dialogAlbumHeading != null) {
                        dialogAlbumHeading.setVisibility(View.GONE);
                    }
                    if (dialogAlbumLine != null) {
                        dialogAlbumLine.setVisibility(View.GONE);
                    }
                    if (dialogAlbum != null) {
                        dialogAlbum.setVisibility(View.GONE);
                    }
                }
                boolean hasYear = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
                View dialogYearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View dialogYearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView dialogYear = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (hasYear) {
                    if (dialogYearHeading != null) {
                        dialogYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (dialogYearLine != null) {
                        dialogYearLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogYear != null) {
                        dialogYear.setText(this.trackInfoYear);
                        dialogYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dialogYearHeading != null) {
                        dialogYearHeading.setVisibility(View.GONE);
                    }
                    if (dialogYearLine != null) {
                        dialogYearLine.setVisibility(View.GONE);
                    }
                    if (dialogYear != null) {
                        dialogYear.setVisibility(View.GONE);
                    }
                }
                boolean hasShoutcast = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
                View dialogShoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View dialogShoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView dialogShoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (hasShoutcast) {
                    if (dialogShoutcastHeading != null) {
                        dialogShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (dialogShoutcastLine != null) {
                        dialogShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogShoutcast != null) {
                        dialogShoutcast.setText(this.trackInfoShoutcast);
                        dialogShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dialogShoutcastHeading != null) {
                        dialogShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (dialogShoutcastLine != null) {
                        dialogShoutcastLine.setVisibility(View.GONE);
                    }
                    if (dialogShoutcast != null) {
                        dialogShoutcast.setVisibility(View.GONE);
                    }
                }
                boolean hasDescription = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
                View dialogDescriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View dialogDescriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView dialogDescription = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (!hasDescription) {
                    if (dialogDescriptionHeading != null) {
                        dialogDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (dialogDescriptionLine != null) {
                        dialogDescriptionLine.setVisibility(View.GONE);
                    }
                    if (dialogDescription != null) {
                        dialogDescription.setVisibility(View.GONE);
                    }
                } else {
                    if (dialogDescriptionHeading != null) {
                        dialogDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (dialogDescriptionLine != null) {
                        dialogDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogDescription != null) {
                        dialogDescription.setText(this.trackInfoDescription);
                        dialogDescription.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio453533.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem loadItem = this.trackInfoItem;
            if (loadItem != null) {
                // Live streams use the HTML lookup unless their uri equals lastBadHtml, in which
                // case an empty result is shown at once.
                if (loadItem.streamType.isLive()) {
                    if (isDifferentFromLastHtml(loadItem.uri)) {
                        this.trackInfoItem = loadItem;
                        HtmlTrackInfoListener listener = new HtmlTrackInfoListener(this, loadItem);
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
                        this.trackInfoTask = htmlTask;
                        htmlTask.execute(loadItem.uri);
                        return;
                    }
                    showTrackInfo(loadItem, PlaybackResult.empty());
                    return;
                }
                this.trackInfoItem = loadItem;
                TrackInfoListener listener = new TrackInfoListener(this, loadItem);
                // Assets are opened from the app's assets by file descriptor, prefixed with the
                // playlist folder when one is set: folder "audio" and file "track1.mp3" give
                // "audio/track1.mp3".
                if (loadItem.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    this.trackInfoTask = task;
                    try {
                        String assetFilename = loadItem.uri;
                        String folderName = this.playlist.folder;
                        String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + assetFilename : assetFilename;
                        task.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new AssetTrackInfoFailure(this, loadItem));
                        }
                        return;
                    }
                }
                // Other tracks are read by TrackInfoLoader from their uri.
                TrackInfoLoader loader = new TrackInfoLoader(listener);
                this.trackInfoTask = loader;
                loader.execute(loadItem.uri);
                return;
            }
            // With no stored item, a posted MissingTrackInfoItem removes the progress dialog later
            // on the main looper.
            if (this.handler != null) {
                this.handler.post(new MissingTrackInfoItem(this));
            }
        }
    }

    /**
     * Checks the radio entries of the shuffle and repeat submenus against the stored modes each
     * time the menu is prepared; repeat falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (!(shuffleMenu == null || (subMenu = shuffleMenu.getSubMenu()) == null)) {
            MenuItem selected = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (selected != null) {
                selected.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemIdToCheck = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemIdToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemIdToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selected = repeatSubMenu.findItem(itemIdToCheck);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the save types passed by saveWithPermission, each mapped to its
     * RingtoneManager type. Whatever the outcome, and for other codes too, the waiting save is
     * cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only refreshable playlists re-sync on return. An EXPANDED status triggers a new
        // expansion, and SAVED loads a file up to one day old.
        if (this.playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus playlistStatus = Audio453533_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a recreation for a configuration change; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Track info fields and playlist flags are written for onCreate to read back. The scroll
     * offset is read from the live view only while the dialog shows; otherwise that key is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * The binding flags stop a second bind while one is pending or live, and each receiver is
     * registered only when its field is null, so these calls pair with onStop. All receivers go
     * through LocalBroadcastManager, so they get only broadcasts sent within this process.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The player is bound through a START action intent with player type 0.
            Intent startIntent = new Intent("com.garvalix.mp3.offline.surah.mulk.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.surah.mulk.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.surah.mulk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.surah.mulk.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }
        // Until the service connects this shows the idle state: disabled seek bar, 0:00 times and
        // the no_track title.
        refreshPlaybackUi();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. Clearing
     * trackTitleView and seekBar makes later calls look them up again and stops progressUpdater
     * from reposting itself.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio453533_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            // Unbinding also covers a bind still waiting for its connection, or one whose service
            // disconnected. Both flags are reset so the next onStart binds again.
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound || this.cacheServiceBinding) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAnimation();
    }

    /**
     * A swatchTitleColor of -1 means no title color, so the control bar keeps its background; the
     * body text color goes to applyToolbarTheme either way, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyTextColor) {
        if (swatchTitleColor != -1) {
            this.toolbarColor = swatchTitleColor;
            LinearLayout contentMusicControl = (LinearLayout) findViewById(R.id.music_controls);
            if (contentMusicControl != null) {
                contentMusicControl.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(swatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Writes the first fully visible row, the playlist's player state and its current index to
     * this activity's private preferences. commit writes synchronously, so the values are stored
     * before onPause returns. Example: if row 2 is cut off at the top and row 3 is fully shown,
     * listIndex becomes 3.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, as with an empty list, and is stored
            // as 0.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves this playlist's cursor even with no service, then plays only if the adapter's playlist
     * has an item at that index and the service is bound. The service gets this playlist, resume
     * position 0 and autoplay off before the play action. When the connection is gone, the same
     * intent binds again and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int which) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(which);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(which);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoPlay(false);
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.TRACK_INDEX", which);
            startService(startIntent);
            // Clearing the cached title view makes setTrackTitle look it up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Finds and caches the current-time label on first use; it stays null while the layout lacks
     * it.
     */
    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is kept even when no title view exists, so it can be saved and restored.
     */
    private void setTrackTitle(String trackText) {
        this.statusText = trackText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackText);
        }
    }

    private SharedPreferences getModePreferences() {
        // Shuffle and repeat modes live in this named file rather than in getPreferences, so
        // every component that opens the same name shares them.
        return getSharedPreferences("com.garvalix.mp3.offline.surah.mulk.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, this playlist, the indicator and the stored
     * preference, then toasts the message; menu callers pass null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both playlists; switching to SHUFFLE reshuffles this playlist first so its
     * new order can be copied to the service.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this activity's shuffle order when it fits the service's playlist
                boolean usedPlaylist = false;
                // The order is copied when this playlist has one and the service's items are null,
                // empty or the same count as that order. Example: an order of 10 with 10 service
                // items is copied; with 12 service items the service shuffles on its own.
                if (!(this.playlist == null || this.playlist.shuffleOrder == null || (audioPlaylist.items != null && audioPlaylist.items.size() != 0 && this.playlist.shuffleOrder.size() != audioPlaylist.items.size()))) {
                    audioPlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    usedPlaylist = true;
                }
                if (!usedPlaylist) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL; valueOf throws for a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same scheme for the REPEAT_MODE key, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            } else if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Dismissing with back or a touch outside goes to the cancel listener, not the click listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only when playing is reported and the service is on this playlist; otherwise
     * play shows. Exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingNow = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingNow) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingNow) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar afresh on each call. With no service, or another playlist in it, the
     * controls reset to the idle state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                // Before the player is prepared only the bar is reset, since duration and position
                // come from a prepared player.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when there is no title view, no status text or
                    // the status is no_track, so an error text set by the ERROR broadcast stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int progress = this.audioService.getPosition();
                    String progressText = "0:00";
                    // A position of -1 means none is known; the bar and label show 0 then.
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        progressText = TimeFormatter.format(progress);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTime(progressText);
                    int total = this.audioService.getDuration();
                    String totalText = "0:00";
                    if (total != -1) {
                        totalText = TimeFormatter.format(total);
                    }
                    setTotalTime(totalText);
                    // While playing, progressUpdater is posted to refresh the bar after one
                    // second.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is attached on each call; drags seek the player only when it is
                // on this playlist, while the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio453533.this.audioService != null) {
                            if (Audio453533.this.isPlayingThisPlaylist()) {
                                Audio453533.this.audioService.seekTo(progress);
                            }
                            Audio453533.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to read the playlist file with the given age limit; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.action.LOAD", null, this, Audio453533_PlaylistManager.class);
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.FILENAME", "Audio453533_playlist.json");
        // Passed as the maximum age in milliseconds; callers pass one day or 0.
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager reads the playlist to expand through the static setCurrentPlaylist, so it is set
     * before startService. The expander carries name, modes and id, the items come from the four
     * resource array ids, and SAVE_AFTER_EXPANDING is set. The spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio453533_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio453533/playlist_879009_391844_453533";
        builder.loadType = Playlist.LoadType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio453533_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453533_track_files);
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453533_track_titles);
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453533_track_descriptions);
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453533_track_types);
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.FILENAME", "Audio453533_playlist.json");
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAnimation();
    }

    /**
     * Creates the adapter the first time, with this activity as both row listeners, and swaps the
     * playlist into it afterwards. The scroll position saved by savePlaybackState is restored.
     */
    private void refreshAdapter() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }
        // Auto-play waits until both playlist and service exist; otherwise autoPlayTrack is kept
        // for onServiceConnected. It plays only when the service is stopped, or paused on a
        // different playlist, so a playing service is never interrupted.
        if (!(this.playlist == null || this.audioService == null)) {
            if (this.autoPlayTrack >= 0) {
                boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !currentPlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                // The request is dropped after one check even when nothing was started.
                this.autoPlayTrack = -1;
            } else if (this.refreshPending) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            this.refreshPending = false;
        }
    }

    /**
     * Builds "title (artist, album, genre)", leaving out empty parts and the parentheses when all
     * three are empty, then appends the uri when shareable. Example: title "Al", artist "Reader",
     * genre "Recitation" and no album give "Al (Reader, Recitation)". An item without a title
     * falls back to its uri, and the result is wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String fileArtist = audioItem.artist;
            String fileAlbum = audioItem.album;
            String fileGenre = audioItem.genre;
            boolean hasArtist = fileArtist != null && fileArtist.length() > 0;
            boolean hasAlbum = fileAlbum != null && fileAlbum.length() > 0;
            boolean hasGenre = fileGenre != null && fileGenre.length() > 0;
            trackTitle = audioItem.title;
            if (hasArtist || hasAlbum || hasGenre) {
                trackTitle = trackTitle + " (";
                if (hasArtist) {
                    trackTitle = trackTitle + fileArtist;
                    if (hasAlbum) {
                        trackTitle = trackTitle + ", " + fileAlbum;
                    }
                    if (hasGenre) {
                        trackTitle = trackTitle + ", " + fileGenre;
                    }
                } else if (hasAlbum) {
                    trackTitle = trackTitle + fileAlbum;
                    if (hasGenre) {
                        trackTitle = trackTitle + ", " + fileGenre;
                    }
                } else if (hasGenre) {
                    trackTitle = trackTitle + fileGenre;
                }
                trackTitle = trackTitle + ")";
            }
            if (audioItem.hasShareableUrl()) {
                if (trackTitle.length() > 0) {
                    trackTitle = trackTitle + " ";
                }
                trackTitle = trackTitle + audioItem.uri;
            }
        } else if (!(audioItem == null || audioItem.uri == null || audioItem.uri.length() <= 0)) {
            trackTitle = audioItem.uri;
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Compares only playlist identity through isSameAs, so it stays true while the service is
     * paused or stopped on this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * A null uri counts as not different, so it also gets an empty result.
     */
    private boolean isDifferentFromLastHtml(String trackId) {
        return trackId != null && !trackId.equals(this.lastBadHtml);
    }

    /**
     * Checks the file on disk under the cache service's path; CacheStateSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * An empty result is recognized by reference to PlaybackResult.empty(). Otherwise the song
     * title follows the item title after two line breaks, and stream status, listeners, peak,
     * maximum and bitrate fill the shoutcast field one per line. Album, artist and year are set
     * empty, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem audioItem, PlaybackResult playbackResult) {
        String shoutcastInfo = "";
        if (playbackResult == null || playbackResult == PlaybackResult.empty()) {
            this.trackInfoTitle = audioItem.title;
        } else {
            String NEWLINE = System.getProperty("line.separator");
            if (playbackResult.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + NEWLINE + NEWLINE + playbackResult.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            // A non-zero streamStatus reads as online.
            shoutcastInfo = getString(playbackResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastInfo = shoutcastInfo + NEWLINE + getString(R.string.metadata_current_listeners, playbackResult.currentListeners, playbackResult.uniqueListeners);
            shoutcastInfo = shoutcastInfo + NEWLINE + getString(R.string.metadata_peak_listeners, playbackResult.peakListeners);
            shoutcastInfo = shoutcastInfo + NEWLINE + getString(R.string.metadata_max_listeners, playbackResult.maxListeners);
            shoutcastInfo = shoutcastInfo + NEWLINE + getString(R.string.metadata_bitrate, playbackResult.bitrate);
        }
        this.trackInfoAlbum = "";
        this.trackInfoArtist = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Lookup listeners call this; task and item are cleared at once so a state save no longer
     * records a fetch in progress. The dialog swap runs through the handler: the progress dialog
     * is removed, fields are filled, scroll is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final PlaybackResult playbackResult) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio453533.this.removeDialog(3);
                    Audio453533.this.fillTrackInfo(audioItem, playbackResult);
                    Audio453533.this.trackInfoScrollY = 0;
                    Audio453533.this.showingTrackInfo = true;
                    Audio453533.this.showDialog(2);
                }
            });
        }
    }

    /**
     * SHUFFLE gets the active color and SEQUENTIAL the inactive one, both with SRC_IN tinting.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int desiredColor = shuffleMode == Playlist.ShuffleMode.SHUFFLE ? this.iconColor : this.inactiveIconColor;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                desiredColor = this.inactiveIconColor;
            } else if (shuffleMode != Playlist.ShuffleMode.SHUFFLE) {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(desiredColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF ends with the inactive color and the other
     * modes with the active color, applied through SRC_IN at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int desiredColor = repeatMode != Playlist.RepeatMode.OFF ? this.iconColor : this.inactiveIconColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    desiredColor = this.inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(desiredColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands the item, playlist folder and RingtoneManager type to SetRingtoneService after its
     * checks pass: writable external storage, a playlist with a valid index, a non-live stream
     * and, for ringtones, telephony. Each failed check shows a toast naming the problem.
     */
    private void saveToRingtone(int which, int type) {
        // Only the read-write MEDIA_MOUNTED state passes. MEDIA_MOUNTED_READ_ONLY and every other
        // state give the no-storage message.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(which)) {
                    item = this.playlist.getItem(which);
                }
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs telephony; notification and alarm sounds are allowed on any
                    // device.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garvalix.mp3.offline.surah.mulk.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.garvalix.mp3.offline.surah.mulk.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.garvalix.mp3.offline.surah.mulk.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are valid, and any other value throws. Callers
        // therefore convert menu type 3 to TYPE_ALARM before calling.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Runs the cache sync once both the player and the cache service are connected, and again when
     * the list or the saved cache map arrives. A sync still running is not started twice: it runs
     * once more when it has finished.
     */
    private void startCacheSync() {
        // Without both services nothing starts and the rerun flag is left as it was.
        if (this.cacheSyncTask != null && this.cacheSyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.cacheSyncAgain = true;
        } else if (this.audioService != null && this.audioCacheService != null) {
            this.cacheSyncAgain = false;
            this.cacheSyncTask = new CacheStateSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /** This screen has no sliding drawer, so there is nothing to close. */
    void dismissSlidingDrawer() {
    }

    /**
     * Toasts the stored track info title.
     */
    void showTrackInfoToast() {
        showToast(this.trackInfoTitle);
    }

    /** This screen has no timed actions to start. */
    void startActionTimer() {
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of queuing new
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /** Hands the result of a track info lookup back to the activity. */
    protected static class TrackInfoListener {
        protected final Audio453533 activity;
        protected final AudioItem audioItem;

        public TrackInfoListener(Audio453533 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        /**
         * Lookup tasks report here; the item and result go to showTrackInfo, which posts the
         * dialog change.
         */
        public void onTrackInfoLoaded(PlaybackResult result) {
            this.activity.showTrackInfo(this.audioItem, result);
        }
    }

    /**
     * Same behavior, as its own type for the HTML lookups of live streams.
     */
    protected static class HtmlTrackInfoListener extends TrackInfoListener {
        public HtmlTrackInfoListener(Audio453533 activity, AudioItem audioItem) {
            super(activity, audioItem);
        }
    }

    /**
     * Used when an asset cannot be opened: closes the progress dialog and shows info built from
     * the item alone.
     */
    protected static class AssetTrackInfoFailure implements Runnable {
        protected final AudioItem audioItem;
        protected final Audio453533 parent;

        public AssetTrackInfoFailure(Audio453533 activity, AudioItem audioItem) {
            this.parent = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            try {
                this.parent.removeDialog(3);
            } catch (IllegalArgumentException e) {
                // the progress dialog may not have been created
            }
            this.parent.showTrackInfo(this.audioItem, PlaybackResult.empty());
        }
    }

    /**
     * Closes the progress dialog when no track was stored for lookup.
     */
    protected static class MissingTrackInfoItem implements Runnable {
        protected final Audio453533 parent;

        public MissingTrackInfoItem(Audio453533 activity) {
            this.parent = activity;
        }

        @Override
        public void run() {
            this.parent.removeDialog(3);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The saved cache map has been read, so its entries are synced against the list.
            Audio453533.this.startCacheSync();
        }
    }

    /**
     * Player broadcasts are ignored unless the service's playlist is this one. STATE_CHANGED
     * switches the controls by state and redraws the rows, POSITION_CHANGED moves the bar, and
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio453533.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.garvalix.mp3.offline.surah.mulk.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.STATE");
                // The STATE extra must name an AudioService.State constant; valueOf throws
                // otherwise.
                switch (AudioService.State.valueOf(stateString)) {
                    case Preparing:
                        if (Audio453533.this.audioService != null) {
                            Audio453533.this.setTrackTitle(Audio453533.this.audioService.getNowPlayingText());
                        }
                        Audio453533.this.updatePlayPauseButtons(true);
                        Audio453533.this.stopTitleBlink();
                        if (Audio453533.this.seekBar != null) {
                            Audio453533.this.seekBar.setProgress(0);
                        }
                        Audio453533.this.setCurrentTime("0:00");
                        break;
                    // A stopped player blanks a real title but leaves no_track in place.
                    case Stopped:
                        Audio453533.this.resetProgress();
                        Audio453533.this.updatePlayPauseButtons(false);
                        Audio453533.this.stopTitleBlink();
                        if (!(Audio453533.this.statusText == null || Audio453533.this.statusText.equals(Audio453533.this.getString(R.string.no_track)))) {
                            Audio453533.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio453533.this.refreshPlaybackUi();
                        Audio453533.this.updatePlayPauseButtons(true);
                        Audio453533.this.stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        Audio453533.this.updatePlayPauseButtons(false);
                        Audio453533.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio453533.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.mp3.offline.surah.mulk.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio453533.this.seekBar != null) {
                    int pos = intent.getIntExtra("com.garvalix.mp3.offline.surah.mulk.extra.SEEK_POSITION", 0);
                    Audio453533.this.seekBar.setProgress(pos);
                    Audio453533.this.setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.garvalix.mp3.offline.surah.mulk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text arriving while the player is stopped
                // and a real title is shown blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio453533.this.getString(R.string.no_track);
                } else if (!(Audio453533.this.audioService == null || Audio453533.this.audioService.getState() != AudioService.State.Stopped || Audio453533.this.statusText == null || Audio453533.this.statusText.equals(Audio453533.this.getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                Audio453533.this.setTrackTitle(nowPlayingText);
            } else if ("com.garvalix.mp3.offline.surah.mulk.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio453533.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Brings the cache states of the playlist's tracks in line with the files and the player. */
    final class CacheStateSyncTask extends AsyncTask {
        /**
         * Activity whose fields the task reads from its background thread; startCacheSync sets it
         * before execute.
         */
        Audio453533 activity;

        /**
         * Walks this playlist and corrects the cache entries of its tracks, returning whether
         * anything changed; it stops early when cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean updated = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only mounts count as present here too.
                boolean external = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean downloadAllowed = DownloadPolicy.isAllowed();
                if (this.activity.audioService != null) {
                    boolean isPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // isActive only matters together with isPlaying, so the empty item used for
                    // another playlist never marks a row as the active one.
                    AudioItem nowPlaying = isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem indexedItem = this.activity.playlist.getItem(i);
                        if (indexedItem != null) {
                            String fromUri = indexedItem.uri;
                            // A row is active when its uri matches the player's item after
                            // normalizeUri, ignoring case.
                            boolean isActive = nowPlaying != null && indexedItem.uri != null && nowPlaying.uri != null ? AudioItem.normalizeUri(indexedItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(nowPlaying.uri)) : false;
                            if (this.activity.audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                                // A cached entry whose file is gone, or whose storage is
                                // unmounted, is marked unavailable. A DOWNLOADED entry not yet
                                // flagged cached is flagged when its file exists, or reset to NONE
                                // when not.
                                if (cacheItem.cached) {
                                    if (!(external && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setAvailable(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (external && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setAvailable(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(fromUri, CacheItem.State.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // When downloads are allowed, QUEUED entries of cacheable non-live
                                // tracks are started. Entries left in PLAYING or STREAMING for a
                                // row the player is not on become STOPPED.
                                if (downloadAllowed && state == CacheItem.State.QUEUED) {
                                    if (indexedItem.isCacheable() && !indexedItem.streamType.isLive()) {
                                        this.activity.audioCacheService.download(indexedItem.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!isPlaying || !isActive)) {
                                    this.activity.audioCacheService.setState(fromUri, CacheItem.State.STOPPED);
                                    updated = true;
                                }
                            }
                            // The active row takes the player's state: STREAMING or PLAYING while
                            // playing, PAUSED while paused; any other player state leaves it as it
                            // is.
                            if (isPlaying && isActive) {
                                CacheItem.State playerState;
                                if (this.activity.audioService.isPlaying()) {
                                    playerState = this.activity.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.State.PAUSED;
                                }
                                this.activity.audioCacheService.setState(fromUri, playerState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // If the player service is gone by the time the task runs, only the file
                    // checks are done: no download starts and no play states change.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem indexedItem = this.activity.playlist.getItem(i);
                        if (indexedItem != null) {
                            String fromUri = indexedItem.uri;
                            if (this.activity.audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (external && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setAvailable(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (external && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setAvailable(fromUri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(fromUri, CacheItem.State.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when a change was made. cacheSyncTask is cleared before a rerun
         * because AsyncTask marks itself FINISHED only after onPostExecute returns, so
         * startCacheSync would otherwise see it running and just set the flag again.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            if (this.activity.cacheSyncAgain) {
                this.activity.cacheSyncTask = null;
                this.activity.startCacheSync();
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, pass it to the service and redraw; NOT_LOADED starts an
     * expansion; SAVED needs nothing; ERROR stops the spinner only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Read before the playlist is replaced: true when the service has no playlist or
                // holds the old one, so the service follows the new list.
                boolean wasPlaying = Audio453533.this.audioService != null && (Audio453533.this.audioService.getPlaylist() == null || Audio453533.this.audioService.getPlaylist().isSameAs(Audio453533.this.playlist));
                Playlist.RepeatMode repeatMode = Audio453533.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio453533.this.getShuffleMode();
                Playlist loadedPlaylist = Audio453533_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio453533.this.playlist = loadedPlaylist;
                    // Stored preferences override the modes read from the file.
                    Audio453533.this.playlist.repeatMode = repeatMode;
                    Audio453533.this.playlist.shuffleMode = shuffleMode;
                    Audio453533.this.syncServicePlaylist(Audio453533.this.playlist);
                    Audio453533.this.refreshAdapter();
                    Audio453533.this.updateModeIndicators();
                    // After loading, the list is written back through savePlaylist.
                    Audio453533.this.savePlaylist();
                    if (wasPlaying) {
                        Audio453533.this.audioService.setPlaylist(Audio453533.this.playlist);
                        Audio453533.this.audioService.resumePosition = 0;
                    }
                    Audio453533.this.refreshPlaybackUi();
                    if (Audio453533.this.audioService != null && Audio453533.this.isPlayingThisPlaylist() && Audio453533.this.audioService.getState() == AudioService.State.Paused) {
                        Audio453533.this.startTitleBlink();
                    }
                }
                Audio453533.this.startCacheSync();
            } else if ("com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio453533.this.expandPlaylist();
            } else if ("com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = Audio453533.this.audioService != null && (Audio453533.this.audioService.getPlaylist() == null || Audio453533.this.audioService.getPlaylist().isSameAs(Audio453533.this.playlist));
                Playlist.RepeatMode repeatMode = Audio453533.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio453533.this.getShuffleMode();
                Playlist loadedPlaylist = Audio453533_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio453533.this.playlist = loadedPlaylist;
                    Audio453533.this.playlist.repeatMode = repeatMode;
                    Audio453533.this.playlist.shuffleMode = shuffleMode;
                    Audio453533.this.syncServicePlaylist(Audio453533.this.playlist);
                    Audio453533.this.refreshAdapter();
                    Audio453533.this.updateModeIndicators();
                    if (wasPlaying) {
                        Audio453533.this.audioService.setPlaylist(Audio453533.this.playlist);
                        Audio453533.this.audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                Audio453533.this.hideRefreshAnimation();
                Audio453533.this.startCacheSync();
            } else if (!"com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.STATUS");
                    if (statusName == null) {
                        return;
                    }
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio453533.this.hideRefreshAnimation();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Each entry uses the action as group id and the row position as item id, decoded in
     * onContextItemSelected. An invalid position gets no entries, and track info is listed only
     * when the item exists.
     */
    @Override
    public void onContextMenuCreated(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, and saveToRingtone
            // also refuses a ringtone without it.
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The target is stored first so a permission answer arriving later can still find it. Without
     * WRITE_EXTERNAL_STORAGE the system request uses the type as request code, which
     * onRequestPermissionsResult maps back; when a rationale should be shown, the user confirms
     * first. With the permission the save runs now and the pending fields are cleared.
     */
    private void saveWithPermission(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // showConfirmDialog wires this one listener to both buttons, so the
                            // button code decides.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio453533.this.pendingPermissionType = -1;
                                Audio453533.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, 1 to 3, as
                                // onRequestPermissionsResult expects.
                                ActivityCompat.requestPermissions(Audio453533.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio453533.this.pendingPermissionType);
                                return;
                            default:
                                Audio453533.this.pendingPermissionType = -1;
                                Audio453533.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio453533.this.pendingPermissionType = -1;
                        Audio453533.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Menu type 3 (alarm) becomes RingtoneManager.TYPE_ALARM, because getRingtoneTypeName
        // accepts only the RingtoneManager types.
        switch (type) {
            case 1:
                saveToRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                saveToRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                saveToRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only a device that reports no
        // phone type is treated as lacking it.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * WRITE_SETTINGS is granted at install below Android 6.0, so only M and later need the runtime
     * check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Opens the system screen for modifying system settings for this package; its return arrives
     * in onActivityResult under request code 50. The negative button or a cancel drops the waiting
     * save.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio453533.this.pendingPermissionType = -1;
                        Audio453533.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garvalix.mp3.offline.surah.mulk"));
                        Audio453533.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio453533.this.pendingPermissionType = -1;
                        Audio453533.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio453533.this.pendingPermissionType = -1;
                Audio453533.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Replaces the refresh icon with the refresh_progress layout.
     */
    private void showRefreshAnimation() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            // The menu is not created yet; start the progress once it is
            startWhenReady = true;
        }
        this.progressWhenReady = startWhenReady;
    }

    /**
     * Restores the refresh icon and drops any deferred start.
     */
    private void hideRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressWhenReady = false;
    }

    /**
     * The manager reads the list to write from the static setCurrentPlaylist, so it is set before
     * the SAVE action starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.action.SAVE", null, this, Audio453533_PlaylistManager.class);
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.FILENAME", "Audio453533_playlist.json");
        Audio453533_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /** Hands the given playlist to the audio service, keeping the service's current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no playlist in the service, the new one is handed over directly. Otherwise this
        // screen's playlist is compared field by field with the service's; when they differ and
        // the service's list isSameAs the new one, the service's current track is located in the
        // new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = this.audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.checkIntegrity();
                Playlist current = this.playlist;
                boolean same = true;
                if (current != playingPlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(playingPlaylist.name, current.name) || !ObjectUtils.equal(playingPlaylist.id, current.id)
                                || !ObjectUtils.equal(playingPlaylist.loadType, current.loadType) || !ObjectUtils.equal(playingPlaylist.folder, current.folder)
                                || !ObjectUtils.equal(playingPlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(playingPlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(playingPlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(playingPlaylist.position, current.position)
                                || !ObjectUtils.equal(playingPlaylist.items, current.items) || !ObjectUtils.equal(playingPlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playingIndex = playingPlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched by equals, then by uri ignoring case.
                    // Example: a track at index 4 in the service's list that sits at 2 in the new
                    // list sets index 2.
                    if (playingIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(playingIndex), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        playingIndex = -1;
                        if (playingItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (playingItem.equals(newPlaylist.items.get(i))) {
                                        playingIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (playingIndex == -1) {
                                String playingUri = playingItem.uri;
                                if (newPlaylist.items != null && playingUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (playingUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            playingIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When nothing is found the new playlist keeps its own index.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The player's state is copied onto the list so the rows can show it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Sets both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Colors come from the palette swatch when given, otherwise from the toolbar theme's primary
     * text color; when the theme defines none, the previous iconColor stays. The inactive color
     * comes from the theme's secondary text color. Shuffle and repeat get the inactive tint here
     * until updateModeIndicators runs.
     */
    private void applyToolbarTheme(int swatchBodyTextColor) {
        if (swatchBodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchBodyTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
                this.iconColor = swatchBodyTextColor;
            }
        } else {
            this.iconColor = swatchBodyTextColor;
        }
        this.inactiveIconColor = this.iconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme), this.iconColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(this.iconColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(this.iconColor);
        }
        ImageView song_prev = (ImageView) findViewById(R.id.prev);
        if (song_prev != null) {
            song_prev.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView song_next = (ImageView) findViewById(R.id.next);
        if (song_next != null) {
            song_next.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(this.iconColor);
        }
    }

    /**
     * Blinks the current-time label while paused: each run flips it between visible and invisible,
     * keeping its space. startTitleBlink posts it and stopTitleBlink removes it.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio453533.this.currentTimeView != null) {
                // INVISIBLE, not GONE, so the time label blinks without shifting the layout.
                Audio453533.this.currentTimeView.setVisibility(Audio453533.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio453533.this.titleBlinkVisible = !Audio453533.this.titleBlinkVisible;
            }
        }
    });

    /**
     * On connect the service is taken from the binder and the UI refreshed. If the service holds a
     * non-empty playlist that isSameAs this one, this screen adopts the service's instance; if it
     * holds none, it receives this one. A waiting auto-play or refresh then plays, indicators
     * update and a cache sync starts.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio453533.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio453533.this.serviceBound = true;
            Audio453533.this.refreshPlaybackUi();
            if (Audio453533.this.audioService != null && Audio453533.this.isPlayingThisPlaylist() && Audio453533.this.audioService.getState() == AudioService.State.Paused) {
                Audio453533.this.startTitleBlink();
            }
            if (Audio453533.this.playlist != null && Audio453533.this.audioService != null) {
                Playlist loadedPlaylist = Audio453533.this.audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (Audio453533.this.playlist.isSameAs(loadedPlaylist)) {
                        Audio453533.this.playlist = loadedPlaylist;
                        Audio453533.this.audioService.resumePosition = 0;
                        Audio453533.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio453533.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    Audio453533.this.audioService.setPlaylist(Audio453533.this.playlist);
                    Audio453533.this.audioService.resumePosition = 0;
                    Audio453533.this.audioService.setAutoPlay(false);
                }
                if (Audio453533.this.autoPlayTrack >= 0) {
                    Audio453533.this.playTrack(Audio453533.this.autoPlayTrack);
                    Audio453533.this.autoPlayTrack = -1;
                    Audio453533.this.refreshPending = false;
                } else if (Audio453533.this.refreshPending) {
                    Audio453533.this.playTrack(0);
                    Audio453533.this.refreshPending = false;
                }
            }
            Audio453533.this.updateModeIndicators();
            Audio453533.this.startCacheSync();
        }

        // Only the bound flag is cleared; serviceBinding stays set, so onStop still unbinds.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio453533.this.serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared audio_cache.dat file. A map already loaded under
     * another non-empty name is registered and saved under that name before switching; with an
     * empty name the switch passes true, with no map false. If Audio453533_cache.dat exists and is
     * not current, AudioCacheLoader starts with MERGE_AND_DELETE set, and a cache sync starts
     * last.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio453533.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio453533.this.cacheServiceBound = true;
            AudioCacheService cacheService = Audio453533.this.audioCacheService;
            if (cacheService.cacheMap != null) {
                if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                    if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                        cacheService.setCurrentFile("audio_cache.dat", true);
                    } else {
                        AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                        cacheService.save(cacheService.currentFilename);
                        cacheService.setCurrentFile("audio_cache.dat", false);
                    }
                }
            } else {
                cacheService.setCurrentFile("audio_cache.dat", false);
            }
            if (!AudioCacheService.isNotFound(cacheService, "Audio453533_cache.dat") && !"Audio453533_cache.dat".equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILENAME", "Audio453533_cache.dat");
                intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            Audio453533.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The audioCacheService reference stays; only the bound flag and pendingCacheTask are
            // cleared.
            Audio453533.this.cacheServiceBound = false;
            Audio453533.this.pendingCacheTask = null;
        }
    };

    /**
     * Updates bar and label from the player's position and reposts itself every 1000 ms while
     * playing. It stops reposting once the player stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio453533.this.audioService != null && Audio453533.this.seekBar != null) {
                int position = Audio453533.this.audioService.getPosition();
                if (position != -1) {
                    Audio453533.this.seekBar.setProgress(position);
                    Audio453533.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio453533.this.seekBar.setProgress(position);
                    Audio453533.this.setCurrentTime("0:00");
                }
                if (Audio453533.this.audioService.isPlaying()) {
                    Audio453533.this.seekBar.postDelayed(Audio453533.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Finds the seek bar when needed and zeroes it and the time label.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The running flag keeps a second call from posting the task twice.
     */
    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            if (!this.titleBlinker.running) {
                this.titleBlinker.handler.postDelayed(this.titleBlinker.task, this.titleBlinker.intervalMillis);
                this.titleBlinker.running = true;
            }
        }
    }

    /**
     * Removes pending blink runs and makes the label visible so it is not left hidden; this needs
     * currentTimeView to be known.
     */
    private void stopTitleBlink() {
        if (!(this.titleBlinker == null || this.currentTimeView == null)) {
            this.titleBlinker.handler.removeCallbacks(this.titleBlinker.task);
            this.titleBlinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests are caught earlier on the main thread in onStartCommand. The playlist
 * itself passes between requests through the static currentPlaylist: load sets it, expand reads
 * and replaces it, and save writes it out. Every step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * the is… helpers. Outcomes go out as local broadcasts carrying only a filename, a playlist id or
 * a status name, so receivers fetch the playlist through getCurrentPlaylist.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.garvalix.mp3.offline.surah.mulk.Playlist.PlaylistExpander;
import com.garvalix.mp3.offline.surah.mulk.Playlist.PlaylistLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio453533_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate, before any intent is handled, and used by every broadcast.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread; broadcastError reads it, so callers set the status before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true, by a cancel request in onStartCommand; checked by the load and expand
	 * paths after their work returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each load or save, so a cancel always reaches the most recent loader.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives this service instance and is shared with other classes in
	 * the package.
	 */
	private static Playlist currentPlaylist;

	// Actions this IntentService can perform, e.g. ACTION_LOAD
	public static final String ACTION_LOAD = "com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.action.CANCEL";

	// Broadcasts that a PlaylistManager service can send
	public static final String BROADCAST_LOADED = "com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = "com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = "com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED = "com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.broadcast.ERROR";

	// Extras that can be transmitted to a PlaylistManager service
	public static final String EXTRA_FILENAME = "com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
	"com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
	"com.garvalix.mp3.offline.surah.mulk.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREFS_NAME =
	"com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ name, but not the EXTRA_ names, which use
	 * a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.garvalix.mp3.offline.surah.mulk.Audio453533.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	public Audio453533_PlaylistManager() {
		super("Audio453533_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Handles cancel requests and stops the service
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach a loader or
		// expander that the worker thread is still running.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued and later reaches the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)){
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// accepts any age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename sets ERROR_LOADING and broadcasts an error without
				// touching storage.
				if ((filename != null) && !"".equals(filename)){

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Interrupt if the service, the loader or the expander was cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander!= null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (playlist != null){
							// Send a broadcast with the loaded playlist.
							Intent auxiliaryIntent = new Intent();
							auxiliaryIntent.setAction(BROADCAST_LOADED);
							auxiliaryIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast goes out, so a receiver
							// calling getCurrentPlaylist sees it.
							Audio453533_PlaylistManager.setCurrentPlaylist(playlist);
							auxiliaryIntent.putExtra(EXTRA_FILENAME, filename);
							auxiliaryIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(auxiliaryIntent);
						} else {
							// unable to load
							Intent auxiliaryIntent = new Intent();
							auxiliaryIntent.setAction(BROADCAST_NOT_LOADED);
							auxiliaryIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here comes from loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING. If the loader failed without throwing, it stays
							// LOADING.
							auxiliaryIntent.putExtra(EXTRA_STATUS, status.name());
							auxiliaryIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(auxiliaryIntent);
						}        
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}

			} else	if (ACTION_EXPAND.equals(action)){
				this.setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the shared playlist, so a replacement made elsewhere during
				// expansion does not affect this run.
				Playlist playlist = currentPlaylist;
				Playlist outputPlaylist = null;

				if (playlist != null){
					String originalPlaylistId = playlist.id;

					// Each id defaults to 0 when its extra is missing, and is passed as is to
					// getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);    

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// If a filename was supplied, then this operation should also attempt to
					// save the expanded playlist to the device's local storage.
					boolean doSave = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion began skips the resource work
					// entirely.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					} else {
						Resources res = this.getResources();
						if (res != null){
							expander = new PlaylistExpander(playlist.id, playlist.name);
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.title = playlist.title;
							expander.description = playlist.description;
							expander.creator = playlist.creator;
							expander.info = playlist.info;

							outputPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}

					// Checked even after a playlist was built, so a cancel during expansion
					// discards the result.
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalPlaylistId);
					} else {
						if (outputPlaylist != null){
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified and currentPlaylist replaced before the
							// broadcast. Any save runs afterwards, so BROADCAST_EXPANDED always
							// precedes SAVED or the save error.
							AudioService.onPlaylistExpanded(outputPlaylist);
							Intent auxiliaryIntent = new Intent();
							auxiliaryIntent.setAction(BROADCAST_EXPANDED);
							auxiliaryIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio453533_PlaylistManager.setCurrentPlaylist(outputPlaylist);
							auxiliaryIntent.putExtra(EXTRA_PLAYLIST_ID,
									outputPlaylist.id);
							broadcaster.sendBroadcast(auxiliaryIntent);
							// doSave also needs EXTRA_SAVE_AFTER_EXPANDING. A null filename passes
							// the empty check, and savePlaylist then answers with ERROR_SAVING.
							if (doSave){
								this.savePlaylist(outputPlaylist, filename);
							}
						} else {
							// Expanding failed
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, originalPlaylistId);
						}
					};
				} else {
					// Current playlist not set, cannot expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)){
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; a null playlist ends in
				// ERROR_SAVING.
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Passes a max age of 0, so any saved playlist is accepted no matter how old.
	 */
	static Intent createLoadIntent(Context c, String filename){
		Intent startPlaylistManagerIntent = new Intent(ACTION_LOAD, null, c, Audio453533_PlaylistManager.class);
		startPlaylistManagerIntent.putExtra(
				EXTRA_FILENAME, filename);
		startPlaylistManagerIntent.putExtra(
				EXTRA_MAX_AGE_MILLISECS, 0L);
		return startPlaylistManagerIntent;
	}

	/**
	 * Returns UNKNOWN until the first setStatus call. The stored name then remains until the next
	 * call, even after the service stops. Only names written by setStatus are expected, since
	 * Enum.valueOf rejects others.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus enumStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
			String status = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			enumStatus = PlaylistStatus.valueOf(status);
		}

		return enumStatus;
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent auxiliaryIntent = new Intent();
		auxiliaryIntent.setAction(BROADCAST_ERROR);
		auxiliaryIntent.addCategory(Intent.CATEGORY_DEFAULT);
		auxiliaryIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			auxiliaryIntent.putExtra(EXTRA_FILENAME, filename);
		};                  
		if (playlistId != null) {
			auxiliaryIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		};
		broadcaster.sendBroadcast(auxiliaryIntent);
	}

	/**
	 * Reads the persisted value, not the field, so it works from any component without a reference
	 * to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Loads a saved playlist from a file in internal storage.
	 *
	 * @param filename name of the playlist file.
	 * @param maxAgeMillis maximum age of the saved playlist; 0 or less accepts any age.
	 * @return The loaded playlist, or null if it could not be loaded or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		// A fresh loader per call replaces the field, so onStartCommand and onDestroy cancel this
		// load rather than an earlier one.
		Playlist playlist = null;
		loader = new PlaylistLoader();
		try {
			// The clock is read before loading, so load time is not counted toward the playlist's
			// age.
			long timeStamp = System.currentTimeMillis();
			loader.load(this, filename);
			// skip the result if the loader was cancelled or failed
			if (!loader.isCancelled()
					&& (loader.state != PlaylistLoader.LoaderState.FAILED)) {
				// Example: with the default one-day limit of 86,400,000 ms, a playlist saved two
				// hours earlier is 7,200,000 ms old and counts as FRESH. A negative age, meaning a
				// saved timestamp later than now, is STALE unless maxAgeMillis is 0 or less.
				long playlistAgeMillis = timeStamp - loader.timestamp;
				if ((maxAgeMillis <= 0) || ((playlistAgeMillis >= 0)
						&& (playlistAgeMillis <= maxAgeMillis))) {
					playlist = new Playlist(this.loader, this);
					setStatus(PlaylistStatus.FRESH);

					// Runs before onHandleIntent stores the playlist or broadcasts, so
					// AudioService hears of it first.
					AudioService.onPlaylistLoaded(playlist);

				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {      
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled only while loading or saving, and not when the service's status is
		// SAVING, so a save in progress can finish.
		if (this.status != PlaylistStatus.SAVING
				&& this.loader != null
				&& (loader != null && loader.state == PlaylistLoader.LoaderState.LOADING
				|| loader != null && loader.state == PlaylistLoader.LoaderState.SAVING)) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		// Only an expander that has started and not yet finished is cancelled.
		if (this.expander != null && (expander != null && expander.state == PlaylistExpander.ExpanderState.STARTED
				|| expander != null && expander.state == PlaylistExpander.ExpanderState.EXPANDING)) {
			expander.cancel();
		}

		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		DataOutputStream	dos = null;
		boolean	success = false;

		// Missing input fails at once with ERROR_SAVING, without creating a loader or opening a
		// file.
		if (playlist == null || filename == null || "".equals(filename)){
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return ;
		}

		this.setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a new loader that does the serialization; it also replaces the
		// field, so onDestroy sees its state.
		this.loader = new PlaylistLoader(playlist);

		try {
			// try to save the playlist in Internal storage
			loader.state = PlaylistLoader.LoaderState.SAVING;
			try {
				// MODE_PRIVATE replaces any earlier file with the same name in internal storage.
				dos = new DataOutputStream(
						new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE))
						);
				loader.save(dos);
				success = true;
				loader.state = PlaylistLoader.LoaderState.DONE;
			} catch (IOException e){
				// could not open file or error in output
				loader.state = PlaylistLoader.LoaderState.FAILED;
				// Rethrown after the loader is marked FAILED; the outer catch prints it, and
				// success stays false.
				throw e;
			} finally {
				// Flush and close the stream
				if (dos != null) {
					try {
						// close runs even if flush throws. Either failure clears success, so a
						// write that seemed complete but did not reach the file still reports
						// ERROR_SAVING.
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					} catch (IOException e){
						success = false;
						throw e;
					}
				}
			}
		} catch (IOException e){
			e.printStackTrace();
		}

		// success alone picks the outcome, so every caught IOException ends in the error broadcast
		// rather than an exception leaving the method.
		if (!success){
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVED);
			Intent auxiliaryIntent = new Intent();
			auxiliaryIntent.setAction(BROADCAST_SAVED);
			auxiliaryIntent.addCategory(Intent.CATEGORY_DEFAULT);
			auxiliaryIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(auxiliaryIntent);                
		}
	}

}

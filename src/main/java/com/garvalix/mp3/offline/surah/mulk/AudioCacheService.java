/*
 * Runs as an Android service that keeps an in-memory map of cached audio downloads. It hands
 * downloading, loading and saving of that map to separate services and reports their outcomes
 * through local broadcasts. Requests arrive as start intents or through bound calls.
 * enqueueDownload starts a download service, and the inner receiver classes turn that service's
 * broadcasts into status changes on the current map, pending-key bookkeeping and a foreground
 * notification that stays up while downloads are counted as active. Status changes pass through
 * statusCallback, which stamps lastChangeTime; hasChanged compares it with lastSaveTime to decide
 * whether a save is needed when downloads finish or the service is destroyed. Maps are shared
 * through a static registry keyed by cache file name, and the saving and loading names stop a
 * second save or load of the same file before its result arrives.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static registry of maps by cache file name, shared by all instances of the service in the
     * process. registerCacheMap creates it lazily, so getCacheMap returns null until something has
     * been registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file whose save is in flight, or "" when none. startSave refuses another
     * save of the same name until the saver receiver clears this on a result for it.
     */
    private String savingFilename;
    /**
     * Guard for loads: load skips a name equal to this one, and the loader's cancel, not-found and
     * error results are acted on only for this name.
     */
    private String loadingFilename;
    /**
     * Wall-clock millis of the last status change, playback position write or finished load or
     * merge. hasChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the save in flight, copied into lastSaveTime only when that save is confirmed.
     */
    private long saveStartTime;
    /**
     * Cache file whose map is held in cacheMap. It starts empty, is set by setCurrentFile, and is
     * attached to each download so that results can be matched back to this map.
     */
    String currentFilename = "";
    /**
     * A file name to load once the running save ends. The saver receiver loads it after any result
     * for the saving file and then clears it. load also clears it when it starts that same name.
     */
    private String pendingFilename = "";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads holding the foreground notification. It rises once for each started
     * download and falls on each finished, cancelled or failed one that is counted, and it is
     * clamped at zero. When it reaches zero, the map is saved if changed and the notification is
     * removed.
     */
    private int activeDownloads;

    /**
     * Keys with a download in flight. The set is created on first add and reset to null when it
     * empties, so every reader checks for null first. enqueueDownload uses it to accept a repeat
     * request without starting a second download.
     */
    private Set<String> pendingKeys;

    private AudioCacheApi.StatusCallback listener;

    LocalBroadcastManager localBroadcaster;

    /**
     * Relays file deletions reported by the map as DELETED or ERROR broadcasts. It is declared
     * above cacheMap because Java runs field initializers in order, so it is already set when
     * cacheMap is constructed.
     */
    private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(key, path);
            } else {
                // The message is a string resource filled in with the path that could not be
                // removed.
                broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built at construction without a statusCallback, because that field is initialised further
     * down. onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    /**
     * Attached to the current map as its status listener. It turns each status change into a
     * STATUS_CHANGE broadcast and forwards it to listener when one is set.
     */
    private AudioCacheApi.StatusCallback statusCallback = new AudioCacheApi.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping the time marks the map as changed. hasChanged then stays true until a save
            // that started after this moment is confirmed.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.garvalix.mp3.offline.surah.mulk.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so receivers compare against CacheItem.Status
            // names.
            intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.STATUS", status.name());
            intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILE", key);
            localBroadcaster.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    public AudioCacheService() {
    }

    /**
     * Ignores null or empty names. A null map removes the entry instead of storing it, since
     * ConcurrentHashMap does not accept null values.
     */
    public static void registerCacheMap(String cacheFilename, AudioCacheMap cacheMap) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(cacheFilename, cacheMap);
            } else {
                cacheMaps.remove(cacheFilename);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes, from the private preferences file named after this
     * class's simple name. For cache file "a.dat" the key is "notfound_a.dat". It returns false
     * for an empty name or when the flag was never written.
     */
    static boolean isNotFound(Context context, String cacheFilename) {
        boolean result = false;
        if (cacheFilename.length() > 0) {
            String filename = AudioCacheService.class.getSimpleName();
            SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            if (settings != null) {
                final String notFoundKey = "notfound_" + cacheFilename;
                result = settings.getBoolean(notFoundKey, false);
            }
        }
        return result;
    }

    /**
     * Saves the current map under currentFilename only when hasChanged is true. It is called when
     * the active download count reaches zero and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. Otherwise it
     * publishes the map in the static registry under that name, records the name and start time,
     * and starts the saver as a foreground service. The start time is kept so that a confirmed
     * save counts only the changes made before it began.
     */
    private void startSave(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0 && cacheMap != null && !key.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(key, cacheMap);
            intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILENAME", key);
            savingFilename = key;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    public static AudioCacheMap getCacheMap(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(cacheFilename);
        }
        return null;
    }

    /**
     * Sets the flag with apply, which writes the preferences file in the background. Null or empty
     * names are ignored.
     */
    private static void markNotFound(Context context, String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            String filename = AudioCacheService.class.getSimpleName();
            SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    final String notFoundKey = "notfound_" + cacheFilename;
                    editor.putBoolean(notFoundKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * True when a status changed after the start of the last save the saver confirmed. lastSaveTime
     * is only set on a SAVED result for the file being saved.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    // Takes over a cache map loaded from another file, then deletes that file and marks it as gone.
    private boolean mergeCache(String cacheFilename) {
        // Nothing is merged for an empty name, for the current file itself, or for a name with no
        // registered map. In those cases false is returned and the caller broadcasts nothing.
        if (cacheFilename != null && cacheFilename.length() > 0 && !cacheFilename.equals(currentFilename)) {
            AudioCacheMap newMap = getCacheMap(cacheFilename);
            if (newMap != null) {
                // The loaded map takes over both callbacks so that its later status changes and
                // deletions reach this service.
                newMap.mapCallback = mapCallback;
                newMap.statusCallback = statusCallback;
                if (newMap != cacheMap && cacheMap != null) {
                    // The map held until now is passed to mergeFrom on the loaded map. The loaded
                    // map then replaces it and is registered under the current file name, not
                    // under its source name.
                    newMap.mergeFrom(cacheMap);
                }
                cacheMap = newMap;
                registerCacheMap(currentFilename, cacheMap);
                File sourceFile = getFileStreamPath(cacheFilename);
                String fileToDeletePath = sourceFile.getAbsolutePath();
                if (sourceFile.exists()) {
                    // The deletion result is ignored. The source is marked not found and dropped
                    // from the registry whether or not its file is removed.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean isDeleted) {
                        }
                    });
                    deleter.execute(fileToDeletePath);
                }
                markNotFound(this, cacheFilename);
                if (cacheFilename != null && cacheFilename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(cacheFilename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Built once and reused, so each progress update edits the same builder. Its channel id
     * matches the channel onCreate creates. setOnlyAlertOnce keeps repeated updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String title = getString(R.string.status_downloading);
            Context context = getApplicationContext();
            String channelId = "audio_cache";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            notificationBuilder = builder
                    .setContentTitle(title)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use, because it is reset to null whenever it empties.
     */
    private void addPendingKey(String key) {
        if (pendingKeys == null) {
            pendingKeys = new ArraySet<>();
        }
        pendingKeys.add(key);
    }

    /**
     * Sends the same ERROR action as broadcastFailure, but with an empty FILE extra and no
     * message. It is used for failures that carry no key or message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.mp3.offline.surah.mulk.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name, subject to the checks in startSave.
     */
    final void save(String cacheFilename) {
        startSave(cacheFilename, cacheMap);
    }

    /**
     * Forwards to the current map and does nothing when there is none, as after onDestroy.
     */
    public final void updateProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void updateStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.mp3.offline.surah.mulk.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FROM_URI", key);
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Makes keyFile the current cache file. It reuses a registered map when one exists, and
     * otherwise installs an empty map and loads the file in the background.
     */
    final void setCurrentFile(String keyFile, boolean merge) {
        AudioCacheMap newMap = getCacheMap(keyFile);
        if (newMap == null) {
            // No map is registered for keyFile yet. An empty map is installed and registered at
            // once so that calls made during the load have a target. When the LOADED result
            // arrives, the loader receiver calls this method again with merge true.
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.statusCallback = statusCallback;
            registerCacheMap(keyFile, cacheMap);
            load(keyFile);
        } else {
            newMap.mapCallback = mapCallback;
            newMap.statusCallback = statusCallback;
            // Only a different map is merged, so selecting the same file again never merges a map
            // into itself.
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // The name switches even while a load is still running. This is what lets the LOADED
        // handler recognise the result as belonging to the current file.
        currentFilename = keyFile;
    }

    /**
     * Returns true when the key is already pending, is already cached with its file on disk, or a
     * download was started. It returns false for an empty key, a missing map, or when
     * DownloadPolicy refuses.
     */
    public final boolean enqueueDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        if (isPending(key)) {
            return true;
        }
        if (cacheMap != null && key != null && key.length() > 0) {
            // A cached entry whose file is missing falls through and is downloaded again.
            if (!overwrite && cacheMap.isInCache(key)) {
                String path = cacheMap.getFilePath(key);
                File audioFile = new File(path);
                if (audioFile.exists()) {
                    // Setting READY goes through statusCallback, so a STATUS_CHANGE broadcast is
                    // sent before ALREADY_IN_CACHE.
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.garvalix.mp3.offline.surah.mulk.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FROM_URI", key);
                    intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.TO_PATH", path);
                    localBroadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            if (DownloadPolicy.isAllowed()) {
                NotificationCompat.Builder builder = getNotificationBuilder();
                // The empty content text clears the title left by an earlier download's progress
                // updates.
                Notification notification = builder.setContentText("").build();
                // The count rises before startForeground, and the result handlers lower it, so the
                // notification stays up until the last counted download ends.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                // The directory is created before the path is built. The map then stores the path
                // so that its entry points to the file the downloader will write.
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();
                String path = cacheMap.createFilePath(key);
                cacheMap.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FROM_URI", key);
                intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.TO_PATH", cacheMap.getFilePath(key));
                intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.AUTOPLAY", autoPlay);
                // The current file name travels with the download so that the result handlers can
                // tell results for this map from downloads started under another cache file.
                intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.garvalix.mp3.offline.surah.mulk.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The key becomes pending only after the downloader has started. A repeat request
                // for it then returns true at the top without starting again.
                addPendingKey(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Skips null, empty or already-loading names. Otherwise it records the name and starts the
     * loader, whose result reaches AudioCacheLoaderReceiver.
     */
    final void load(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0 && !cacheFilename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILENAME", cacheFilename);
            loadingFilename = cacheFilename;
            startService(intent);
            // A load of the file waiting in pendingFilename has now begun, so the saver receiver
            // must not start it again.
            if (cacheFilename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.mp3.offline.surah.mulk.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FROM_URI", key);
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    public final void setAvailable(String key, boolean isAvailable) {
        if (cacheMap != null) {
            cacheMap.setAvailable(key, isAvailable);
        }
    }

    final void broadcastFailure(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.mp3.offline.surah.mulk.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILE", key);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * False whenever the set is null, which is its state whenever nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingKeys != null && key != null && pendingKeys.contains(key);
    }

    /**
     * Shorthand for enqueueDownload with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String key) {
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Requires a map, a non-empty key, DownloadPolicy permission and a cached entry, and returns
     * false otherwise. Once those hold it returns true, whether a file deletion is under way or
     * there was nothing on disk.
     */
    public final boolean delete(final String key) {
        boolean result = false;
        if (cacheMap != null && key != null && key.length() > 0 && DownloadPolicy.isAllowed() && cacheMap.isInCache(key)) {
            final String path = cacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean isDeleted) {
                            // Runs when the background deletion finishes. On success the entry is
                            // kept but marked unavailable and READY, then DELETED is broadcast.
                            if (isDeleted) {
                                cacheMap.setAvailable(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                    return true;
                } else {
                    // With no file on disk, the entry is reset the same way at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setAvailable(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return result;
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // Callers get CacheItem.empty() rather than null when there is no map.
        return CacheItem.empty();
    }

    public final boolean hasEntry(String key){
        if(cacheMap!=null){
            return cacheMap.hasEntry(key);
        }
        return false;
    }

    public final boolean isInCache(String key){
        if(cacheMap!=null){
            return cacheMap.isInCache(key);
        }
        return false;
    }

    public final String getFilePath(String key){
        if(cacheMap!=null){
            return cacheMap.getFilePath(key);
        }
        // An empty string, not null, is returned when there is no map.
        return "";
    }

    /** Stores a playback position (ms) in the current map's entry for uri. */
    public final void setPlaybackPosition(String uri, int ms) {
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(uri, ms);
            // Position writes do not pass through statusCallback, so the change time is stamped
            // here to make the next save include them.
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /** Absolute path in the cache directory for a CacheItem.fileName. */
    public final String getCacheFilePath(String fileName) {
        // Resolves against the directory held by AudioCacheMap.emptyMap, so the result does not
        // depend on which map is current.
        return new File(AudioCacheMap.emptyMap.getDirectory(), fileName).getAbsolutePath();
    }

    /** Sets the State the activity reads for uri, until the next status change. */
    public final void setState(String uri, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    final void broadcastLoaded(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.mp3.offline.surah.mulk.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILENAME", cacheFilename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.mp3.offline.surah.mulk.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILENAME", cacheFilename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Takes the text after the last '/', or after the last '\' when there is no '/'. For example,
     * "/sdcard/a/b.mp3" gives "b.mp3", "x\\y.mp3" gives "y.mp3", "c.mp3" is returned unchanged and
     * null gives "".
     */
    private static String baseName(String path) {
        String target = "";
        if (path != null) {
            target = path;
            int index = path.lastIndexOf('/');
            if (index < 0) {
                index = path.lastIndexOf('\\');
            }
            if (index >= 0) {
                target = path.substring(index + 1);
            }
        }
        return target;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder wrapping this instance and call the AudioCacheApi methods
        // on it directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because every broadcast method and callback sends through it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        // The cache directory is set before any map builds file paths.
        AudioCacheMap.setDirectory(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "audio_cache";
        // Notification channels exist from Android O. This one must exist before startForeground
        // posts on it, and it is low importance with no lights, vibration, badge or lock-screen
        // display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map, or the static emptyMap, is replaced so that this service does not write
        // into the shared empty instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        cacheMap.statusCallback = statusCallback;
        // Each receiver is registered only when its field is null, so they are not registered
        // twice. onDestroy nulls them again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.surah.mulk.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.surah.mulk.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, filter);
            // Clearing the name lets the first save proceed. loadingFilename is cleared below for
            // the same reason.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.surah.mulk.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.surah.mulk.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvalix.mp3.offline.surah.mulk.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no result broadcast is handled while the service
        // tears down.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A final save starts before the map is dropped. startSave leaves the map in the static
        // registry, so getCacheMap still returns it by name after this service lets go.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching both callbacks stops the registered map from calling into the destroyed
            // service.
            cacheMap.statusCallback = null;
            cacheMap.mapCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START_NOT_STICKY asks Android not to recreate the
        // service after killing it until a new start request arrives.
        String action = intent.getAction();
        if (action.equals("com.garvalix.mp3.offline.surah.mulk.AudioCache.action.START")) {
            // Only starts the service.
        } else if (action.equals("com.garvalix.mp3.offline.surah.mulk.AudioCache.action.SAVE_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILENAME");
            // A missing or empty name falls back to the current file.
            if ((cacheFilename == null || cacheFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                cacheFilename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.garvalix.mp3.offline.surah.mulk.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when hasChanged is true.
            if (!onlyIfChanged || hasChanged()) {
                save(cacheFilename);
            }
        } else if (action.equals("com.garvalix.mp3.offline.surah.mulk.AudioCache.action.LOAD_CACHE")) {
            String requestedFilename = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILENAME");
            if ((requestedFilename == null || requestedFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                requestedFilename = currentFilename;
            }
            load(requestedFilename);
        } else if (action.equals("com.garvalix.mp3.offline.surah.mulk.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.garvalix.mp3.offline.surah.mulk.AudioCache.action.DOWNLOAD")){
            String key = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garvalix.mp3.offline.surah.mulk.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garvalix.mp3.offline.surah.mulk.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvalix.mp3.offline.surah.mulk.extra.AUTOPLAY_INTENT");
            // Goes through the same checks as the bound call, and its result is discarded.
            enqueueDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.garvalix.mp3.offline.surah.mulk.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.FROM_URI");
            delete(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again later.
        return true;
    }

    /**
     * Handles the downloader's five actions. A result is acted on when its download belongs to
     * currentFilename or its key has an entry in the current map. A DOWNLOADED result for another
     * cache file is also passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache =
                    audioCacheFilename != null
                            &&
                            audioCacheFilename.equals(currentFilename);
            if ("com.garvalix.mp3.offline.surah.mulk.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String key = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Downloads seen here are added to pendingKeys even when they were started
                    // elsewhere, so later requests for the key are answered without a new
                    // download.
                    if (isCurrentCache || cacheMap.hasEntry(key)) {
                        String path = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingKey(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.garvalix.mp3.offline.surah.mulk.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.TO_PATH", path);
                        localBroadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.garvalix.mp3.offline.surah.mulk.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String key = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cacheMap.hasEntry(key)) {
                        String path = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.TO_PATH");
                        cacheMap.setAvailable(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.garvalix.mp3.offline.surah.mulk.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent is ignored, and the download still counts
                            // as finished.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvalix.mp3.offline.surah.mulk.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key leaves pendingKeys, because isPending is false
                        // afterwards. For example, with two active downloads, the first result
                        // brings the count to 1 and the notification stays; the second brings it
                        // to 0, which saves if changed and removes the notification.
                        boolean reduceCount = isCurrentCache || isPending(key);
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty()) {
                                pendingKeys = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (reduceCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                // Downloads for another cache file are recorded in that file by the updater.
                if (!isCurrentCache) {
                    // The updater receives all of the downloader's extras plus the cache file
                    // name, key and path, and it answers with the broadcasts handled by
                    // AudioCacheUpdaterReceiver. A key that also has an entry in the current map
                    // was already counted down above.
                    String path = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.TO_PATH");
                    if (audioCacheFilename != null &&
                            !audioCacheFilename.isEmpty() &&
                            key != null &&
                            !key.isEmpty() &&
                            path != null &&
                            !path.isEmpty()) {
                        Intent saveIntent = new Intent("com.garvalix.mp3.offline.surah.mulk.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            saveIntent.putExtras(intent.getExtras());
                        }
                        saveIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        saveIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.KEY", key);
                        saveIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                    }
                }
                return;
            }
            if ("com.garvalix.mp3.offline.surah.mulk.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String key = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cacheMap.hasEntry(key)) {
                        long progress = intent.getLongExtra("com.garvalix.mp3.offline.surah.mulk.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.garvalix.mp3.offline.surah.mulk.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.TO_PATH");
                        String fileTitle = "";
                        if (path != null) {
                            // The notification shows only the file name of the target path.
                            fileTitle = baseName(path);
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        // Uses the same notification id as startForeground, so it updates the
                        // foreground notification in place. Byte counts are passed as the bar's
                        // int max and value; for example, 1,250,000 of 5,000,000 bytes shows a
                        // quarter-full bar.
                        Notification notification = builder.setContentText(fileTitle)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.garvalix.mp3.offline.surah.mulk.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cacheMap.hasEntry(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        // Only downloads for the current file or pending keys lower the count,
                        // because only those were counted in.
                        if (isCurrentCache || isPending(key)) {
                            if (pendingKeys != null) {
                                pendingKeys.remove(key);
                                if (pendingKeys.isEmpty()) {
                                    pendingKeys = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.garvalix.mp3.offline.surah.mulk.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cacheMap.hasEntry(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the key. Without one,
                        // the generic ERROR without a key is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastFailure(key, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPending(key)) {
                            if (pendingKeys != null) {
                                pendingKeys.remove(key);
                                if (pendingKeys.isEmpty()) {
                                    pendingKeys = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results from the updater, which records downloads finished for other cache files. It
     * reads KEY and PATH rather than the downloader's extras.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.garvalix.mp3.offline.surah.mulk.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.garvalix.mp3.offline.surah.mulk.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvalix.mp3.offline.surah.mulk.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // Whichever of this handler and the downloader receiver first finds the key
                    // pending removes it and lowers the count. The other one then only broadcasts
                    // DOWNLOADED.
                    if (isPending(key)) {
                        pendingKeys.remove(key);
                        if (pendingKeys.isEmpty()) {
                            pendingKeys = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.garvalix.mp3.offline.surah.mulk.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update only releases the pending key and its count,
                    // and nothing is broadcast.
                    if (isPending(key)) {
                        pendingKeys.remove(key);
                        if (pendingKeys.isEmpty()) {
                            pendingKeys = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.garvalix.mp3.offline.surah.mulk.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingKeys.remove(key);
                        if (pendingKeys.isEmpty()) {
                            pendingKeys = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of loads started by load, and of loads flagged MERGE_AND_DELETE that fold
     * another file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.garvalix.mp3.offline.surah.mulk.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String resultCacheFilename = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILENAME");
                if (resultCacheFilename != null && resultCacheFilename.length() > 0) {
                    // Merge results go to mergeCache, which removes the source file and its
                    // registry entry.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.garvalix.mp3.offline.surah.mulk.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(resultCacheFilename)) {
                            // Stamping the time makes the merged map count as changed, so the next
                            // saveIfChanged writes it under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(resultCacheFilename);
                        }
                    } else if (resultCacheFilename.equals(currentFilename)) {
                        // merge true passes the interim map installed by setCurrentFile to
                        // mergeFrom on the loaded map.
                        setCurrentFile(resultCacheFilename, true);
                        if (resultCacheFilename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(resultCacheFilename);
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.garvalix.mp3.offline.surah.mulk.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String resultCacheFilename = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if (resultCacheFilename != null && resultCacheFilename.equals(loadingFilename)) {
                    broadcastCancelled(resultCacheFilename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.garvalix.mp3.offline.surah.mulk.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String resultCacheFilename = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvalix.mp3.offline.surah.mulk.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is flagged so that isNotFound reports it later, and
                    // nothing is broadcast.
                    markNotFound(AudioCacheService.this, resultCacheFilename);
                } else if (resultCacheFilename != null && resultCacheFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.garvalix.mp3.offline.surah.mulk.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String resultCacheFilename = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvalix.mp3.offline.surah.mulk.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Errors while merging are ignored.
                } else if (resultCacheFilename != null && resultCacheFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles saver results for the file in savingFilename and ignores results for any other name.
     * Each handled result frees the saving slot and starts the load waiting in pendingFilename, if
     * any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.garvalix.mp3.offline.surah.mulk.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String resultFilename = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILENAME");
                if (resultFilename != null && resultFilename.equals(savingFilename)) {
                    // Only a SAVED result for the file being saved updates lastSaveTime, to the
                    // time the save started, so a change made while it ran keeps hasChanged true.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.garvalix.mp3.offline.surah.mulk.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILENAME", resultFilename);
                    localBroadcaster.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // A load queued behind the save starts now and is then cleared, so it runs
                    // once.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.garvalix.mp3.offline.surah.mulk.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String resultFilename = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILENAME");
                if (resultFilename != null && resultFilename.equals(savingFilename)) {
                    // CANCELLED and ERROR leave lastSaveTime unchanged, so hasChanged stays true
                    // and the next saveIfChanged tries again.
                    broadcastCancelled(resultFilename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.garvalix.mp3.offline.surah.mulk.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String resultFilename = intent.getStringExtra("com.garvalix.mp3.offline.surah.mulk.extra.FILENAME");
                if (resultFilename != null && resultFilename.equals(savingFilename)) {
                    // The failure is reported as the generic ERROR without a file name.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }
}

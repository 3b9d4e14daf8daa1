/*
 * Foreground background service that marks one track as downloaded in a named cache file. It
 * prefers the map registered in AudioCacheService, then the file on disk, then a new map. The
 * result is written back and reported by broadcast.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (ACTION_SET_DOWNLOADED,
 * extras AUDIO_CACHE_FILENAME, KEY, PATH). It updates the map registered under that name, else the
 * file's contents, else a new map, and writes the file back. It answers SAVED, CANCELLED (the file
 * was merged away and is not recreated) or ERROR, each carrying the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService, so it runs in the foreground
 * until done.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.garvalix.mp3.offline.surah.mulk.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.garvalix.mp3.offline.surah.mulk.AudioCacheUpdater.broadcast.";
    /**
     * Shared prefix of the extra names; the request's extras are echoed unchanged in the answer.
     */
    private static final String EXTRA = "com.garvalix.mp3.offline.surah.mulk.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and null intents are dropped without any broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        // Any missing or empty extra gives ERROR without touching storage.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            result = "ERROR";
        } else if (AudioCacheService.isNotFound(this, filename)) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // Using the registered map first means the in-memory map sees the change too, and
                // the saved file matches it.
                if (map == null || map == AudioCacheMap.emptyMap) {
                    try {
                        map = AudioCacheMap.readFrom(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // Path and availability are set before the status, so setStatus derives the State
                // with cached already true and its callback sees a complete entry.
                map.setPath(key, path);
                map.setAvailable(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.writeTo(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied so receivers get KEY, PATH and the autoplay extras back
        // with the result.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}

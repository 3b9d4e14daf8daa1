/*
 * Background service that saves the cache map registered in AudioCacheService under a file name to
 * private storage. It reports the outcome by local broadcast and runs in the foreground while it
 * works. The notification builder here is also used by AudioCacheUpdater, so both services show
 * the same notification id.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCacheMap) to that file
 * in the app's private files, and answers SAVED, CANCELLED (no map registered) or ERROR, each with
 * FILENAME. Started with startForegroundService, so it runs in the foreground until done.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.garvalix.mp3.offline.surah.mulk.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.garvalix.mp3.offline.surah.mulk.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the cache services, on the "audio_cache" channel. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start before the work is queued, as a service started with
        // startForegroundService must do soon after it starts.
        startForeground(R.id.audio_download_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is handled and reported as ERROR.
        String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // Nothing is written when no map is registered, so an existing file is never replaced
            // by an empty one.
            if (map == null || map == AudioCacheMap.emptyMap) {
                result = "CANCELLED";
            } else {
                try {
                    map.writeTo(this, filename);
                    result = "SAVED";
                } catch (IOException | JSONException e) {
                    result = "ERROR";
                }
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once all queued intents are handled; this removes the
        // notification at that point.
        stopForeground(true);
        super.onDestroy();
    }
}

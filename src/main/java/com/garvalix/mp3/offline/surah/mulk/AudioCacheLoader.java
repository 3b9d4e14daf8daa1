/*
 * Background service that loads a saved cache map from private storage and registers it with
 * AudioCacheService. It reports the result by local broadcast.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's private files, registers the map with
 * AudioCacheService.registerCacheMap and answers LOADED; FILE_NOT_FOUND when the file is absent,
 * ERROR when it cannot be read. Each answer carries FILENAME and MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The result word is appended to this prefix, so each outcome is a separate action that
     * receivers register for individually.
     */
    private static final String BROADCAST = "com.garvalix.mp3.offline.surah.mulk.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.garvalix.mp3.offline.surah.mulk.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.garvalix.mp3.offline.surah.mulk.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A missing or empty name gives ERROR, and the broadcast then carries a null FILENAME.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.readFrom(this, filename);
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        // Receivers' intent filters must list CATEGORY_DEFAULT to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Echoes the caller's flag, defaulting to false, so the receiver knows what it asked for
        // when it handles the answer.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

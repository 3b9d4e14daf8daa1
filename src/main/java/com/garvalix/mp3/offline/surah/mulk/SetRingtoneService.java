/*
 * Makes a track the device's default ringtone, notification or alarm sound on the IntentService
 * worker thread. onHandleIntent reads the extras, setRingtone picks the public folder and
 * MediaStore flag for the type, and open finds the track's bytes. The bytes are then stored either
 * through the MediaStore (Android 10 and later) or as a plain file copy (earlier). register reuses
 * the MediaStore entry made before for the same file, so repeating a request adds no duplicate.
 * Every outcome, exceptions included, ends in exactly one local broadcast.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track to the public ringtone, notification or alarm folder, registers it in the
 * MediaStore and makes it the default sound of that type. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.garvalix.mp3.offline.surah.mulk.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.garvalix.mp3.offline.surah.mulk.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String RINGTONE_TYPE = "com.garvalix.mp3.offline.surah.mulk.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.garvalix.mp3.offline.surah.mulk.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.garvalix.mp3.offline.surah.mulk.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false for a null intent, a missing item, an unknown type (the default 0 included)
        // or any exception, and all of these answer ERROR.
        boolean done = false;
        if (intent != null) {
            try {
                AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
                done = item != null && setRingtone(item, intent.getStringExtra(AUDIO_FOLDER),
                        intent.getIntExtra(RINGTONE_TYPE, 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(done ? RINGTONE_SET : ERROR);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // hear the answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else {
            return false;
        }
        InputStream in = open(item, folder);
        if (in == null) {
            return false;
        }
        String name = fileName(item.uri);
        // The public folders are on external storage.
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // All three tone flags are cleared before the chosen one is set, so an entry reused for
        // another type holds only the new flag. For example, a track set before as ringtone and
        // now as alarm ends with IS_ALARM only.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(flag, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 29) {
            // Since Android 10 the MediaStore places the file in the folder it is given, and the
            // data is written through its uri.
            String relativePath = directory + "/";
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // Finds the entry by folder and name; for type 4 the selection args are "Alarms/" and
            // the file name.
            uri = register(resolver, table, values, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, name);
            if (uri != null) {
                // "wt" truncates the stored file, so a shorter track written over an earlier one
                // leaves no old bytes at its end; copy closes both streams.
                copy(in, resolver.openOutputStream(uri, "wt"));
            } else {
                // The input was opened before registering, so it must be closed here when nothing
                // is written.
                in.close();
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            try {
                // An existing file of the same name is overwritten, and a partly written file is
                // removed before the error reaches onHandleIntent.
                copy(in, new FileOutputStream(file));
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = register(resolver, table, values, MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
        }
        if (uri == null) {
            return false;
        }
        // A SecurityException here, e.g. without permission to change system settings, is caught
        // by onHandleIntent and answered with ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** The track's data: the asset, the cached copy of a remote file, or a local file; else null. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.uri == null || item.uri.length() == 0) {
            return null;
        }
        if (item.isAsset()) {
            // Assets are read under folder when one is given; folder "audio" and uri "a.mp3" open
            // "audio/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isInCache(item.uri)) {
            String cached = cache.getFilePath(item.uri);
            // The map can list a file that no longer exists on disk, so the path is checked before
            // opening.
            if (cached != null && new File(cached).exists()) {
                return new FileInputStream(cached);
            }
        }
        if (item.streamType == AudioItem.Type.FILE) {
            return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        return null;
    }

    /**
     * Updates the entry of a tone set before from the same track (found by selection), or else
     * inserts one; returns its uri, or null.
     */
    private static Uri register(ContentResolver resolver, Uri table, ContentValues values, String selection, String... args) {
        Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID}, selection, args, null);
        Uri uri = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        // Updating first lets a repeated request keep the same entry and uri. It inserts when no
        // entry matches or the update changes no row, and a null from insert makes the caller
        // fail.
        return uri != null && resolver.update(uri, values, null, null) > 0 ? uri : resolver.insert(table, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The output is closed before the input, and the outer finally closes the input
                // even when reading, writing or closing the output throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** The last path segment of the track's uri, made safe as a file name. */
    private static String fileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.trim().length() == 0) {
            name = "tone.mp3";
        }
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        // The extension is lower-cased before the lookup, so "Track.MP3" gives "audio/mpeg"; no
        // dot or an unknown extension also gives "audio/mpeg".
        String type = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT)) : null;
        return type != null ? type : "audio/mpeg";
    }
}

/*
 * Splits the work between two threads. onStartCommand runs on the main thread and records queued
 * uris and cancel requests in two shared sets, while onHandleIntent runs each download in turn on
 * the IntentService worker. The download loop polls the cancel set, so a cancel sent during a
 * download stops it after the current read. When the handling of a request ends, its uri leaves
 * both sets whatever the outcome.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. Started without an action it
 * downloads; with ACTION_CANCEL it stops the queued or running download of FROM_URI. Results go out
 * through LocalBroadcastManager with all the request's extras: DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES, 0 when unknown), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE). The file is written as TO_PATH + ".part" and renamed when complete, so a
 * cancelled or failed download leaves no partial file.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.garvalix.mp3.offline.surah.mulk.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
     * ERROR; extra keys are EXTRA plus names such as FROM_URI and TO_PATH.
     */
    private static final String BROADCAST = "com.garvalix.mp3.offline.surah.mulk.FileDownloader.broadcast.";
    private static final String EXTRA = "com.garvalix.mp3.offline.surah.mulk.extra.";
    /**
     * 256 KiB between progress reports when the server sends no length.
     */
    private static final long UNKNOWN_SIZE_STEP = 256 * 1024;

    /** Uris with a download queued or running. Guarded by itself, together with cancelledUris. */
    private final Set<String> pendingUris = new HashSet<>();
    /** Uris whose queued or running download is to stop; checked by the download loop. */
    private final Set<String> cancelledUris = new HashSet<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Runs on the main thread, so a cancel reaches a download the worker is running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A cancel for a known uri only raises the flag; the worker sends CANCELLED when it
            // sees the flag.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                boolean flagged = false;
                synchronized (pendingUris) {
                    if (fromUri != null && pendingUris.contains(fromUri)) {
                        cancelledUris.add(fromUri);
                        flagged = true;
                    }
                }
                // Nothing to stop (e.g. a state left from an earlier run): reported cancelled now.
                if (!flagged && fromUri != null && fromUri.length() > 0) {
                    send(result("CANCELLED", intent));
                }
            } else if (intent.getAction() == null && fromUri != null) {
                synchronized (pendingUris) {
                    pendingUris.add(fromUri);
                }
            }
        }
        // Cancel intents also reach the worker queue, and onHandleIntent ignores them because they
        // carry an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        try {
            download(intent, fromUri);
        } finally {
            // Clearing both sets here keeps an old cancel from applying to a later request for the
            // same uri.
            synchronized (pendingUris) {
                pendingUris.remove(fromUri);
                cancelledUris.remove(fromUri);
            }
        }
    }

    private boolean isCancelled(String fromUri) {
        synchronized (pendingUris) {
            return cancelledUris.contains(fromUri);
        }
    }

    private void download(Intent request, String fromUri) {
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(request, "No source or target for the download");
            return;
        }
        // A cancel raised while the request waited in the queue ends it before any connection is
        // made.
        if (isCancelled(fromUri)) {
            send(result("CANCELLED", request));
            return;
        }
        send(result("DOWNLOADING", request));
        String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
        ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean downloaded = false;
        boolean cancelled = false;
        String error = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // 15 s to connect and 30 s per read; a timeout arrives as an IOException whose message
            // becomes the error.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String mimeType = mimeType(connection.getContentType());
            // The checks run in order: a non-2xx status, then a listed content type, then a cancel
            // that arrived during the connect.
            if (code < 200 || code > 299) {
                String message = connection.getResponseMessage();
                error = "HTTP " + code + (message != null ? " " + message : "") + ": " + fromUri;
            } else if (unacceptable != null && isListed(unacceptable, mimeType)) {
                error = "Unacceptable content type " + mimeType + ": " + fromUri;
            } else if (isCancelled(fromUri)) {
                cancelled = true;
            } else {
                // -1 when the server sends no length; from API 24 the long variant is used,
                // because the int variant gives -1 for lengths above Integer.MAX_VALUE.
                long total = Build.VERSION.SDK_INT >= 24 ? connection.getContentLengthLong() : connection.getContentLength();
                File dir = part.getParentFile();
                if (dir != null) {
                    // Creates any missing parent folders; if that fails, the error appears when
                    // the FileOutputStream opens.
                    dir.mkdirs();
                }
                in = connection.getInputStream();
                out = new FileOutputStream(part);
                byte[] buffer = new byte[16384];
                long bytes = 0;
                long lastStep = -1;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so a cancelled download stops
                    // within one 16 KiB buffer.
                    if (isCancelled(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // One report per percent, or per UNKNOWN_SIZE_STEP bytes when the size is unknown.
                    long step = total > 0 ? bytes * 100 / total : bytes / UNKNOWN_SIZE_STEP;
                    if (step != lastStep) {
                        lastStep = step;
                        sendProgress(request, bytes, total);
                    }
                }
                // Closed before the rename, so all data is in the part file before it is moved.
                out.close();
                out = null;
                if (!cancelled) {
                    // With an unknown length (-1) any byte count is taken as complete.
                    if (total >= 0 && bytes < total) {
                        error = "Incomplete download (" + bytes + " of " + total + " bytes): " + fromUri;
                    } else {
                        // A final report with bytes as the total, so listeners see completion even
                        // when the length was unknown.
                        sendProgress(request, bytes, bytes);
                        // An existing target is removed first, so the renamed part takes its
                        // place.
                        if (target.exists()) {
                            target.delete();
                        }
                        if (part.renameTo(target)) {
                            downloaded = true;
                        } else {
                            error = "Unable to write " + toPath;
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // An exception without a message falls back to toString, so the error text is not
            // null.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            close(out);
            close(in);
            if (connection != null) {
                connection.disconnect();
            }
            // Every outcome other than a successful rename deletes the part file, including after
            // exceptions.
            if (!downloaded) {
                part.delete();
            }
        }
        // Each request ends with exactly one final broadcast: DOWNLOADED, else CANCELLED, else
        // ERROR.
        if (downloaded) {
            send(result("DOWNLOADED", request));
        } else if (cancelled) {
            send(result("CANCELLED", request));
        } else {
            sendError(request, error);
        }
    }

    /** The broadcast named name, carrying all of the request's extras. */
    private static Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets receivers tell requests apart by FROM_URI and any other fields
        // the sender put in.
        Bundle extras = request.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    private void sendProgress(Intent request, long bytes, long total) {
        Intent intent = result("PROGRESS", request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        // TOTAL_BYTES is 0, not -1, when the length is unknown.
        intent.putExtra(EXTRA + "TOTAL_BYTES", total > 0 ? total : 0L);
        send(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = result("ERROR", request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message != null ? message : "");
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The content type without parameters, lower case; "" when absent. */
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        // Example: "Audio/MPEG; charset=UTF-8" becomes "audio/mpeg".
        int semicolon = contentType.indexOf(';');
        String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.US);
    }

    private static boolean isListed(ArrayList<String> types, String mimeType) {
        for (String type : types) {
            // Entries are trimmed and compared ignoring case; null entries are skipped.
            if (type != null && type.trim().equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing more to do with a stream that failed to close.
            }
        }
    }
}

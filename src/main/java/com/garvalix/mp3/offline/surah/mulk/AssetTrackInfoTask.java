/*
 * Background task that reads a bundled asset's metadata with MediaMetadataRetriever and passes the
 * resulting TrackInfo on through deliverTags.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset track from its AssetFileDescriptor.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    AssetTrackInfoTask(Audio453533.TrackInfoListener listener) {
        super(listener);
    }

    /** Returns the tags, or null when the asset cannot be read. */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        // An empty argument list is treated like a null descriptor.
        AssetFileDescriptor fd = fds.length > 0 ? fds[0] : null;
        if (fd == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor covers a byte range inside
            // a larger file, not a whole file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, including
            // failures, so callers must not reuse the descriptor.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    void deliver(TrackInfo info) {
        deliverTags(info);
    }
}

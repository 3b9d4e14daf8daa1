/*
 * Background lookup of a track's tags: doInBackground reads them with MediaMetadataRetriever off
 * the main thread. deliver hands the result to the base class's deliverTags, which picks the
 * failure, untagged or tagged display.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.util.HashMap;

/**
 * Reads the tags of a non-live, non-asset track: a local file or a remote file.
 */
class TrackInfoLoader extends TrackInfoTask<String, TrackInfo> {

    TrackInfoLoader(Audio453533.TrackInfoListener listener) {
        super(listener);
    }

    /** Returns the tags, or null when the track cannot be read. */
    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris.length > 0 ? uris[0] : null;
        if (uri == null || uri.length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Network uris take the overload with request headers, here an empty map; local
                // paths use the plain path overload after a file: uri is turned into its path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    void deliver(TrackInfo info) {
        deliverTags(info);
    }
}

/*
 * Shares the finish of every track info lookup. Subclasses fetch the result in the background and
 * implement deliver, while onPostExecute first clears the activity's record of the running lookup
 * and then calls deliver. deliverTags sorts tags into the three display paths, and readTags and
 * release wrap a MediaMetadataRetriever for subclasses.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the track info lookups. The result is handed to the activity on the main
 * thread; a cancelled task delivers nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    protected final Audio453533 activity;
    protected final AudioItem audioItem;

    TrackInfoTask(Audio453533.TrackInfoListener listener) {
        this.activity = listener.activity;
        this.audioItem = listener.audioItem;
    }

    @Override
    protected final void onPostExecute(R result) {
        // The lookup is over, so a recreation must not start it again.
        if (activity.trackInfoTask == this) {
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
        }
        deliver(result);
    }

    /** Shows the result; runs on the main thread. */
    abstract void deliver(R result);

    /** Shows the tags, the item's own text when there are none, or an error when info is null. */
    void deliverTags(TrackInfo info) {
        if (info == null) {
            new TrackInfoFailure(activity).run();
        } else if (info.isEmpty()) {
            new UntaggedTrackInfo(activity, audioItem).run();
        } else {
            new TrackTagsCallback(activity, audioItem).onTrackInfo(info);
        }
    }

    /** Reads artist, album and year from a retriever whose data source is set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a missing tag, which TrackInfo turns into "".
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Exceptions are swallowed because this runs in a finally block, where a throw would
            // replace the lookup's result.
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }
}

/*
 * Error path of the track info lookup. It must run on the main thread because it removes dialog 3
 * and shows a toast, and TrackInfoTask.deliverTags runs it when the tags could not be read.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.widget.Toast;

/**
 * A runnable that shows an error regarding the track information.
 */
/* package */ final class TrackInfoFailure implements Runnable {
    final Audio453533 owner;

    TrackInfoFailure(Audio453533 owner) {
        this.owner = owner;
    }

    @Override
	public final void run() {
      // Unlike the success paths, this leaves the sliding drawer and showingTrackInfo untouched.
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }

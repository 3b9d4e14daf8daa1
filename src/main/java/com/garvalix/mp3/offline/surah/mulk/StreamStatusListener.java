package com.garvalix.mp3.offline.surah.mulk;

/**
 * Listener that passes the result for an AudioItem on to the activity.
 */
/* package */ final class StreamStatusListener implements playback.PlaybackListener {
    final Audio453533 owner;
    final AudioItem item;

    StreamStatusListener(Audio453533 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onResult(PlaybackResult res) {
      owner.showTrackInfo(item, res);
    }

    @Override
	public final void onSourceResolved(String htmlSource, int status) {
      // on status -3 or -1, update lastBadHtml
      if (status == -3 || status == -1) {
        // Other statuses leave the previous lastBadHtml in place.
        owner.lastBadHtml = htmlSource;        
      }
    }
  }

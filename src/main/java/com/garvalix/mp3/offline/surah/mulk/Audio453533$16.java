package com.garvalix.mp3.offline.surah.mulk;

/**
 * Listener that passes the result for an AudioItem on to the activity.
 */
/* package */ final class Audio453533$16 implements playback.PlaybackListener {
    final Audio453533 owner;
    final AudioItem item;

    Audio453533$16(Audio453533 owner, AudioItem item) {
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

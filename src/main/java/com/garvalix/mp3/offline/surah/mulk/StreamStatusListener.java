/*
 * Ties one AudioItem to a playback lookup: a result goes to the owner's showTrackInfo together
 * with that item, and a bad page source is stored in the owner's lastBadHtml.
 */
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
      // Passes the item given at construction, not whatever track is current when the result
      // arrives.
      owner.showTrackInfo(item, res);
    }

    @Override
	public final void onSourceResolved(String htmlSource, int status) {
      // A page that is no status page, or could not be fetched, is remembered in lastBadHtml
      if (status == HtmlTrackInfoTask.STATUS_NO_STATUS_PAGE || status == HtmlTrackInfoTask.STATUS_NOT_FETCHED) {
        // Other statuses leave the previous lastBadHtml in place.
        owner.lastBadHtml = htmlSource;        
      }
    }
  }

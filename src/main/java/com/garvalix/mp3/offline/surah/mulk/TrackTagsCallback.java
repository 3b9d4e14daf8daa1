/*
 * Shows read tags: it closes dialog 3 and the sliding drawer and copies the item's title and
 * description and the tags into the owner's trackInfo fields. It then shows the toast and dialog 2
 * and sets showingTrackInfo.
 */
package com.garvalix.mp3.offline.surah.mulk;

/**
 * Callback that caches the received track information of the
 * AudioItem passed into the constructor and shows it in a dialog.
 */
/* package */ final class TrackTagsCallback implements TrackCallback {
    final Audio453533 owner;
    final AudioItem item;

    TrackTagsCallback(Audio453533 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo info) {
      // Must run on the main thread; TrackInfoTask.deliverTags calls onTrackInfo directly from
      // onPostExecute.
      owner.removeDialog(3);
      owner.dismissSlidingDrawer();

      // cache the trackinfo
      owner.trackInfoTitle = item.title;
      // Null track info blanks artist, album and year rather than keeping values from an earlier
      // track.
      if (info != null) {
        owner.trackInfoArtist = info.artist;
        owner.trackInfoAlbum = info.album;
        owner.trackInfoYear = info.year;
      } else { 
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      // The shoutcast field is always cleared on this path.
      owner.trackInfoShoutcast = "";
      // The title and description come from the item, not from the tags, and may be null.
      owner.trackInfoDescription = item.description;  

      // All cached fields are set before the toast and dialog 2 are shown.
      owner.showTrackInfoToast(); 
      owner.showingTrackInfo = true;
      owner.startActionTimer();
      owner.showDialog(2);
    }
  }

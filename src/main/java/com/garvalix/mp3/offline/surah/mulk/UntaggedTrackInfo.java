/*
 * Display path for a readable track with no tags, run from TrackInfoTask.deliverTags on the main
 * thread; unlike TrackTagsCallback, it starts the action timer before filling the owner's fields.
 */
package com.garvalix.mp3.offline.surah.mulk;

/**
 * Shows the track dialog with only the item's title and description; all other fields are cleared.
 */
final class UntaggedTrackInfo implements Runnable {
    final Audio453533 owner;
    final AudioItem item;

    UntaggedTrackInfo(Audio453533 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void run() {
      owner.removeDialog(3);
      owner.dismissSlidingDrawer();
      owner.startActionTimer();

      // The fields are all set before showTrackInfoToast and dialog 2 read them.
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;  
      owner.showTrackInfoToast(); 
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }
  }

package com.mivorio.dev524178.app497720;

final class Audio71938$17 implements TrackInfoLoader.TagCallback {
    final Audio71938 this$0;
    final AudioItem val$currentItem;

    Audio71938$17(Audio71938 audio, AudioItem audioitem) {
        super();
        this.this$0 = audio;
        this.val$currentItem = audioitem;
    }

	/**
	 * Every field is assigned before showDialog(2). A null trackdetails clears artist, album and
	 * year, so no value from an earlier track remains.
	 */
	@Override
	public void onTagsLoaded(TrackInfo trackdetails) {
		// Update the UI
		this$0.removeDialog(3);
		this$0.clearPendingTrackInfo();
		this$0.trackInfoTitle = val$currentItem.title;
		if (trackdetails != null) {
			this$0.trackInfoArtist = trackdetails.artist;
			this$0.trackInfoAlbum = trackdetails.album;
			this$0.trackInfoYear = trackdetails.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentItem.description;
		this$0.refreshTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.dismissTrackInfoLoading();
		this$0.showDialog(2);					
	}
}

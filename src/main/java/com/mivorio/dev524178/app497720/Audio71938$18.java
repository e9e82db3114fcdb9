package com.mivorio.dev524178.app497720;

final class Audio71938$18 implements Runnable {
    final Audio71938 this$0;
    final AudioItem val$currentItem;

    Audio71938$18(Audio71938 audio, AudioItem audioitem) {
        super();
        this.this$0 = audio;
        this.val$currentItem = audioitem;
    }

	/**
	 * Only title and description come from the item; artist, album, year and shoutcast are cleared
	 * before showDialog(2).
	 */
	@Override
	public void run() {
		// Update the UI
		this$0.removeDialog(3);
		this$0.clearPendingTrackInfo();
		this$0.dismissTrackInfoLoading();
		this$0.trackInfoTitle = val$currentItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentItem.description;
		this$0.refreshTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);					
	}
}

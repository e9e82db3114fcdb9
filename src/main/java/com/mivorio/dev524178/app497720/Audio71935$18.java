package com.mivorio.dev524178.app497720;

final class Audio71935$18 implements Runnable {
	final AudioItem val$item;
	final Audio71935 this$0;

	Audio71935$18(Audio71935 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
		
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearPendingTrackInfo();
		this$0.dismissTrackInfoLoading();
		// Details come from the item alone; title, artist, album and comment are left blank.
		this$0.trackInfoTitle = "";
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
}

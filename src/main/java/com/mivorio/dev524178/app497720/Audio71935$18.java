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
		this$0.resetTrackDetails();
		this$0.updateControls();
		// Details come from the item alone; title, artist, album and comment are left blank.
		this$0.trackUrl = val$item.url;
		this$0.trackTitle = "";
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackComment = "";
		this$0.trackDescription = val$item.description;
		this$0.showTrackDetails();
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}
	
}

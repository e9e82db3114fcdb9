package com.mivorio.dev524178.app497720;

final class Audio71935$17 implements TrackInfoCallback {
	final AudioItem val$item;
	final Audio71935 this$0;

	Audio71935$17(Audio71935 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
		
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.resetTrackDetails();
		this$0.trackUrl = val$item.url;
		// With no track info, title, artist and album are blanked so values from a previous track
		// are not shown.
		if (trackInfo != null) {
			this$0.trackTitle = trackInfo.title;
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
		} else {
			this$0.trackTitle = "";
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
		}
		this$0.trackComment = "";
		this$0.trackDescription = val$item.description;
		this$0.showTrackDetails();
		// Set before updateControls, so the controls see the loaded state.
		this$0.trackInfoLoaded = true;
		this$0.updateControls();
		this$0.showDialog(2);
	}
	
}

package com.mivorio.dev524178.app497720;

final class Audio71935$17 implements TrackInfoLoader.TagCallback {
	final AudioItem val$item;
	final Audio71935 this$0;

	Audio71935$17(Audio71935 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
		
	}
	
	@Override
	public final void onTagsLoaded(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.clearPendingTrackInfo();
		// With no track info, title, artist and album are blanked so values from a previous track
		// are not shown.
		if (trackInfo != null) {
			this$0.trackInfoTitle = trackInfo.title;
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
		} else {
			this$0.trackInfoTitle = "";
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoView();
		// Set before dismissTrackInfoLoading, as on the other screens.
		this$0.showingTrackInfo = true;
		this$0.dismissTrackInfoLoading();
		this$0.showDialog(2);
	}
	
}

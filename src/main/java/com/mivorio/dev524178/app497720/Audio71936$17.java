package com.mivorio.dev524178.app497720;

final class Audio71936$17 implements TrackInfoLoader.TagCallback {
	Audio71936$17(Audio71936 this$0, AudioItem item) {
		super();

		this.outer = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTagsLoaded(TrackInfo trackDetails) {
		outer.removeDialog(3);
		
		outer.clearPendingTrackInfo();
		
		outer.trackInfoTitle = item.title;
		
		// Missing details become empty strings, so no values from an earlier track remain.
		if (trackDetails != null) {
			outer.trackInfoArtist = trackDetails.artist;
			outer.trackInfoAlbum = trackDetails.album;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.uri;
		
		outer.refreshTrackInfoView();
		
		// The flag is set and dismissTrackInfoLoading runs before showDialog(2), which is the last step.
		outer.showingTrackInfo = true;

		outer.dismissTrackInfoLoading();

		outer.showDialog(2);
	}
	
	private final Audio71936 outer;
	private final AudioItem item;
}

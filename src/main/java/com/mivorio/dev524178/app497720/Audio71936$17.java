package com.mivorio.dev524178.app497720;

final class Audio71936$17 implements InfoCallback {
	Audio71936$17(Audio71936 this$0, AudioItem item) {
		super();

		this.outer = this$0;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackDetails trackDetails) {
		outer.removeDialog(3);
		
		Audio71936.access$5300(outer);
		
		outer.infoTitle = item.title;
		
		// Missing details become empty strings, so no values from an earlier track remain.
		if (trackDetails != null) {
			outer.infoArtist = trackDetails.artist;
			outer.infoAlbum = trackDetails.album;
			outer.infoImageUrl = trackDetails.imageUrl;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoImageUrl = "";
		}
		
		outer.infoComment = "";
		outer.infoUrl = item.url;
		
		Audio71936.access$5100(outer);
		
		// The flag is set and access$5500 runs before showDialog(2), which is the last step.
		outer.trackInfoReady = true;

		Audio71936.access$5500(outer);

		outer.showDialog(2);
	}
	
	private final Audio71936 outer;
	private final AudioItem item;
}

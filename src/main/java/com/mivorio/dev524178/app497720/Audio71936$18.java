package com.mivorio.dev524178.app497720;

final class Audio71936$18 implements Runnable {
	Audio71936$18(Audio71936 this$0, AudioItem item) {
		super();

		this.outer = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fallback path: only the title and URL come from the item and the rest is blanked, then
		// dialog 2 is shown as on success.
		outer.removeDialog(3);
		
		outer.clearPendingTrackInfo();
		
		outer.dismissTrackInfoLoading();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.uri;
		
		outer.refreshTrackInfoView();
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
	
	private final Audio71936 outer;
	private final AudioItem item;
}

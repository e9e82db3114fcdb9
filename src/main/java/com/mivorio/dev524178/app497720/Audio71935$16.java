package com.mivorio.dev524178.app497720;

final class Audio71935$16 implements TrackInfoLoader.Listener {
	final AudioItem val$item;
	final Audio71935 this$0;

	Audio71935$16(Audio71935 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
		
	}
	
	@Override
	public final void onInfoLoaded(String uri, TrackInfo result) {
		this$0.showTrackInfo(val$item, result);
	}
	
	@Override
	public final void onInfoFailed(String downloadUrl, int statusCode) {
		// Only status codes -3 and -1 record the URL; every other code leaves lastBadHtml
		// unchanged.
		if ((statusCode == -3) || (statusCode == -1))
			this$0.lastBadHtml = downloadUrl;
	}
	
}

package com.mivorio.dev524178.app497720;

final class Audio71938$16 implements TrackInfoLoader.Listener {
    final Audio71938 this$0;
    final AudioItem val$currentItem;

    Audio71938$16(Audio71938 audio, AudioItem audioitem) {
        super();
        this.this$0 = audio;
        this.val$currentItem = audioitem;
    }

	@Override
	public void onInfoLoaded(String uri, TrackInfo trackinfo) {
		this$0.showTrackInfo(val$currentItem, trackinfo);
	}

	@Override
	public void onInfoFailed(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned html in lastBadHtml; every other error is
		// dropped.
		if ((errorCode == -3) ||
				(errorCode == -1)) {
			this$0.lastBadHtml = html;
		}
	}
}

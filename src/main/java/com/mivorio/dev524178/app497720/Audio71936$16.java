package com.mivorio.dev524178.app497720;

final class Audio71936$16 implements TrackInfoLoader.Listener {
	Audio71936$16(Audio71936 this$0, AudioItem item) {
		super();

		this.outer = this$0;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(String uri, TrackInfo track) {
		// Forwards the track together with the item captured at construction.
		outer.showTrackInfo(item, track);
	}

	@Override
	public final void onInfoFailed(String error, int errorCode) {
		// Only codes -3 and -1 are kept in lastBadHtml. Other errors are dropped.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = error;
		}
	}
	
	private final Audio71936 outer;
	private final AudioItem item;
}

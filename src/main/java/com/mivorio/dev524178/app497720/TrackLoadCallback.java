/*
 * Passes loaded info to owner.showTrackInfo for this item. On failure it keeps the raw HTML only
 * for NO_PAGE and NOT_A_STATUS_PAGE; other failures change nothing.
 */
package com.mivorio.dev524178.app497720;

final class TrackLoadCallback implements TrackInfoLoader.Listener {
	final Audio71937 owner;
	final AudioItem item;

	TrackLoadCallback(Audio71937 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(String uri, TrackInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onInfoFailed(String htmlData, int resultCode) {
		// Keep the raw data for result codes NO_PAGE and NOT_A_STATUS_PAGE
		if (resultCode == TrackInfoLoader.NO_PAGE ||
			resultCode == TrackInfoLoader.NOT_A_STATUS_PAGE)
			owner.mLastBad7Html = htmlData;
	}
}

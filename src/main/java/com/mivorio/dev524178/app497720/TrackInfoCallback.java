/*
 * Fills the owner's track-info fields when tag loading ends, then shows dialog 2. The title and
 * description always come from the AudioItem; the artist, album and year come from the tags.
 */
package com.mivorio.dev524178.app497720;

final class TrackInfoCallback implements TrackInfoLoader.TagCallback {
	final Audio71937 owner;
	final AudioItem item;

	TrackInfoCallback(Audio71937 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTagsLoaded(TrackInfo details) {
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();

		owner.mTrackInfoTitle = item.title;
		// With null details these fields are set to empty strings, so values from an earlier track
		// are not shown.
		if (details != null) {
			owner.mTrackInfoArtist = details.artist;
			owner.mTrackInfoAlbum = details.album;
			owner.mTrackInfoYear = details.year;
		} else {
			owner.mTrackInfoArtist = "";
			owner.mTrackInfoAlbum = "";
			owner.mTrackInfoYear = "";
		}
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		owner.mShowingTrackInfo = true;

		owner.dismissTrackInfoLoading();

		owner.showDialog(2);
	}
}

package com.mivorio.dev524178.app497720;

final class TrackInfoCallback implements InfoCallback {
	final Audio71937 owner;
	final AudioItem item;

	TrackInfoCallback(Audio71937 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		// Dialog 3 is removed before dialog 2 opens. A null result still opens it, with artist,
		// album and year blank.
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();

		owner.trackInfoTitle = item.title;
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;

		owner.dismissTrackInfoLoading();

		owner.showDialog(2);
	}
}

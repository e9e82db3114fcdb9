package com.mivorio.dev524178.app497720;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio71937 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio71937 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}


	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		owner.dismissTrackInfoLoading();

		// Shows only the item's own title and description. Other fields are cleared so an earlier
		// track's details are not shown.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

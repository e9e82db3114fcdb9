/*
 * Shows track info for an AudioItem using only its title and description, and blanks the artist,
 * album, year and shoutcast fields. It first closes dialog 3 and clears pending lookups, then
 * refreshes the view and shows dialog 2.
 */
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

		owner.mTrackInfoTitle = item.title;
		owner.mTrackInfoArtist = "";
		owner.mTrackInfoAlbum = "";
		owner.mTrackInfoYear = "";
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		owner.mShowingTrackInfo = true;
		owner.showDialog(2);
	}
}

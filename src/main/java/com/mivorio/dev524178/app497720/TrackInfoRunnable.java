/*
 * Shows the track info dialog with only the item's title and description, blanking artist, album,
 * year and the Shoutcast field, after closing dialog 3 and the loading indicator.
 */
package com.mivorio.dev524178.app497720;

final class TrackInfoRunnable implements Runnable
{
	final Audio71933 audio;
	final AudioItem item;

	TrackInfoRunnable(Audio71933 p_Audio, AudioItem p_Item)
	{
		audio = p_Audio;
		item = p_Item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);

		audio.clearPendingTrackInfo();
		audio.dismissTrackInfoLoading();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

package com.mivorio.dev524178.app497720;

final class TrackDetailsCallback implements TrackInfoLoader.TagCallback
{
	final Audio71933 audio;
	final AudioItem item;

	TrackDetailsCallback(Audio71933 p_Audio, AudioItem p_Item)
	{
		audio = p_Audio;
		item = p_Item;
	}

	@Override
	public final void onTagsLoaded(TrackInfo p_TrackDetails)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);

		audio.clearPendingTrackInfo();

		// We have the basic track info.
		audio.trackInfoTitle = item.title;
		// Null details blank the artist, album and year instead of keeping the previous values.
		// Here dismissTrackInfoLoading runs after refreshTrackInfoView.
		if (p_TrackDetails != null)
		{
			// Override the artist, album and year, if applicable.
			audio.trackInfoArtist = p_TrackDetails.artist;
			audio.trackInfoAlbum = p_TrackDetails.album;
			audio.trackInfoYear = p_TrackDetails.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.refreshTrackInfoView();
		audio.showingTrackInfo = true;
		audio.dismissTrackInfoLoading();
		audio.showDialog(2);
	}
}

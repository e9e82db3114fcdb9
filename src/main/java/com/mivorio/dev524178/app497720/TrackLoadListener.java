/*
 * Links a track info load for one item back to the activity: a success is handed to showTrackInfo
 * with that item, while a failure can only update lastBadHtml and leaves the display unchanged.
 */
package com.mivorio.dev524178.app497720;

final class TrackLoadListener implements TrackInfoLoader.Listener
{
	final Audio71933 audio;
	final AudioItem item;

	TrackLoadListener(Audio71933 p_Audio, AudioItem p_Item)
	{
		audio = p_Audio;
		item = p_Item;
	}

	@Override
	public final void onInfoLoaded(String uri, TrackInfo p_Info)
	{
		audio.showTrackInfo(item, p_Info);
	}

	@Override
	public final void onInfoFailed(String badTrackName,
		int httpResult)
	{
		// Only result codes NO_PAGE and NOT_A_STATUS_PAGE remember the failing name.
		if ((httpResult == TrackInfoLoader.NO_PAGE) ||
			(httpResult == TrackInfoLoader.NOT_A_STATUS_PAGE))
			audio.lastBadHtml = badTrackName;
	}
}

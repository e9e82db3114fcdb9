package com.mivorio.dev524178.app497720;

// Referenced classes of package com.mivorio.dev524178.app497720:
//            Audio71934, TrackInfo, AudioItem

final class Audio71934$17
    implements TrackInfoLoader.TagCallback
{

    Audio71934$17(Audio71934 audio71934, AudioItem audioitem)
    {
        audio = audio71934;
        val$a = audioitem;
    }

    @Override
    public final void onTagsLoaded(TrackInfo trackdetails)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearPendingTrackInfo();
        audio.trackInfoTitle = val$a.title;
        // Null details blank artist, album and year, so values from an earlier track never show.
        if(trackdetails != null)
        {
            audio.trackInfoArtist = trackdetails.artist;
            audio.trackInfoAlbum = trackdetails.album;
            audio.trackInfoYear = trackdetails.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = val$a.description;
        audio.refreshTrackInfoView();
        // Set before showDialog(2).
        audio.showingTrackInfo = true;
        audio.dismissTrackInfoLoading();
        audio.showDialog(2);
    }

    final Audio71934 audio;
    final AudioItem val$a;
}

package com.mivorio.dev524178.app497720;

// Referenced classes of package com.mivorio.dev524178.app497720:
//            Audio71934, TrackDetails, AudioItem

final class Audio71934$17
    implements InfoCallback
{

    Audio71934$17(Audio71934 audio71934, AudioItem audioitem)
    {
        audio = audio71934;
        val$a = audioitem;
    }

    @Override
    public final void onDetails(TrackDetails trackdetails)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio71934.access$5300(audio);
        audio.infoTitle = val$a.title;
        // Null details blank artist, album and year, so values from an earlier track never show.
        if(trackdetails != null)
        {
            audio.infoArtist = trackdetails.artist;
            audio.infoAlbum = trackdetails.album;
            audio.infoYear = trackdetails.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoDescription = val$a.description;
        Audio71934.access$5100(audio);
        // Set before showDialog(2).
        audio.trackInfoShown = true;
        Audio71934.access$5500(audio);
        audio.showDialog(2);
    }

    final Audio71934 audio;
    final AudioItem val$a;
}

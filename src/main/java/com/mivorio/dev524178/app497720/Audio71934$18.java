package com.mivorio.dev524178.app497720;

// Referenced classes of package com.mivorio.dev524178.app497720:
//            Audio71934, AudioItem

final class Audio71934$18
    implements Runnable
{

    Audio71934$18(Audio71934 audio71934, AudioItem audioitem)
    {
        audio = audio71934;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows only the item's own title and description. Every other info field is blanked so
        // earlier values do not remain.
        audio.removeDialog(3);
        audio.clearPendingTrackInfo();
        audio.dismissTrackInfoLoading();
        audio.trackInfoTitle = val$a.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = val$a.description;
        audio.refreshTrackInfoView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio71934 audio;
    final AudioItem val$a;
}

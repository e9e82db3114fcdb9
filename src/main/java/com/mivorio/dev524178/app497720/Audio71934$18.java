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
        Audio71934.access$5300(audio);
        Audio71934.access$5500(audio);
        audio.infoTitle = val$a.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = val$a.description;
        Audio71934.access$5100(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }

    final Audio71934 audio;
    final AudioItem val$a;
}

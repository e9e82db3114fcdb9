package com.mivorio.dev524178.app497720;

// Referenced classes of package com.mivorio.dev524178.app497720:
//            Audio71934, AudioItem, TrackInfo

final class Audio71934$16
    implements TrackInfoLoader.Listener
{

    Audio71934$16(Audio71934 audio71934, AudioItem audioitem)
    {
        audio = audio71934;
        val$a = audioitem;
    }

    @Override
    public final void onInfoLoaded(String uri, TrackInfo trackinfo)
    {
        audio.showTrackInfo(val$a, trackinfo);
    }

    @Override
    public final void onInfoFailed(String s, int i)
    {
        // Only status codes -3 and -1 store the message as the info error. All other codes are
        // ignored.
        if(i == -3 || i == -1)
        {
            audio.lastBadHtml = s;
        }
    }

    final Audio71934 audio;
    final AudioItem val$a;
}

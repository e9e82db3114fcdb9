package com.mivorio.dev524178.app497720;

final class Audio71932$16
  implements TrackInfoLoader.Listener
{
  final Audio71932 outer;
  final AudioItem item;

  Audio71932$16(Audio71932 audio71932, AudioItem paramAudioItem)
  {
    this.outer = audio71932;
    this.item = paramAudioItem;
  }

  @Override
  public final void onInfoLoaded(String uri, TrackInfo result)
  {
    // The result is handed to the outer activity along with this item.
    this.outer.showTrackInfo(this.item, result);
  }

  @Override
  public final void onInfoFailed(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned text in lastBadHtml. Other errors are dropped.
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.lastBadHtml = paramString;
  }
}

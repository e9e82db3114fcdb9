package com.mivorio.dev524178.app497720;

final class Audio71932$17
  implements TrackInfoListener
{
  final Audio71932 outer;
  final AudioItem item;

  Audio71932$17(Audio71932 audio71932, AudioItem paramAudioItem)
  {
    this.outer = audio71932;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audio71932.access$5300(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio71932.access$5100(this.outer);
    // Missing info clears artist, album and year so values from an earlier item are not shown.
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.trackInfoShowing = true;
    Audio71932.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}

/*
 * Tags handler for Audio71932: fills the trackInfo fields from the item and the loaded tags,
 * refreshes the view and shows dialog 2.
 */
package com.mivorio.dev524178.app497720;

final class Audio71932TagsCallback
  implements TrackInfoLoader.TagCallback
{
  final Audio71932 outer;
  final AudioItem item;

  Audio71932TagsCallback(Audio71932 audio71932, AudioItem item)
  {
    this.outer = audio71932;
    this.item = item;
  }

  @Override
  public final void onTagsLoaded(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.clearPendingTrackInfo();
    // The title and description always come from the item, never from the tags.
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
    // The comment field is cleared on both branches.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoView();
    // Missing info clears artist, album and year so values from an earlier item are not shown.
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.trackInfoShowing = true;
    // Loading is dismissed only after the view holds the new values.
    this.outer.dismissTrackInfoLoading();
    this.outer.showDialog(2);
  }
}

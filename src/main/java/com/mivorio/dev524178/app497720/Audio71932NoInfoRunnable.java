/*
 * No-info handler for Audio71932. It removes dialog 3, clears pending info and the loading state,
 * then fills the trackInfo fields from the item alone and shows dialog 2.
 */
package com.mivorio.dev524178.app497720;

final class Audio71932NoInfoRunnable
  implements Runnable
{
  final Audio71932 outer;
  final AudioItem item;

  Audio71932NoInfoRunnable(Audio71932 audio71932, AudioItem item)
  {
    this.outer = audio71932;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.clearPendingTrackInfo();
    this.outer.dismissTrackInfoLoading();
    // This is the no-info path. All detail fields are cleared so an earlier item's values do not
    // reappear.
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // The view is refreshed only after all six fields are assigned, and trackInfoShowing is set
    // before dialog 2 appears.
    this.outer.refreshTrackInfoView();
    this.outer.trackInfoShowing = true;
    this.outer.showDialog(2);
  }
}

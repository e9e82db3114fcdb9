/*
 * Track-info listener for Audio71932 that keeps the item it was created for, so showTrackInfo
 * always receives that item with the loaded result.
 */
package com.mivorio.dev524178.app497720;

final class Audio71932InfoListener
  implements TrackInfoLoader.Listener
{
  final Audio71932 outer;
  final AudioItem item;

  Audio71932InfoListener(Audio71932 audio71932, AudioItem item)
  {
    this.outer = audio71932;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(String uri, TrackInfo result)
  {
    // The result is handed to the outer activity along with this item.
    this.outer.showTrackInfo(this.item, result);
  }

  /**
   * The uri argument is the value stored, and each stored value replaces the previous one.
   */
  @Override
  public final void onInfoFailed(String uri, int code)
  {
    // Only codes NO_PAGE and NOT_A_STATUS_PAGE keep the returned text in lastBadHtml. Other errors
    // are dropped.
    if ((code == TrackInfoLoader.NO_PAGE) || (code == TrackInfoLoader.NOT_A_STATUS_PAGE))
      this.outer.lastBadHtml = uri;
  }
}

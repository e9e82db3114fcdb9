/*
 * Passes track-info results to the owner: success shows the info for the stored item, while
 * failures with code NO_PAGE or NOT_A_STATUS_PAGE keep the response content and any other code
 * leaves it unchanged.
 */
package com.mivorio.dev524178.app497720;

final class TrackDownloadCallback implements TrackInfoLoader.Listener {
   final AudioItem item;
   final Audio71939 owner;

   TrackDownloadCallback(Audio71939 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(String uri, TrackInfo result) {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onInfoFailed(String content, int code) {
      // keep the content of a response with code NO_PAGE or NOT_A_STATUS_PAGE
      if(code == TrackInfoLoader.NO_PAGE || code == TrackInfoLoader.NOT_A_STATUS_PAGE) {
         this.owner.lastBadHtml = content;
      }

   }
}

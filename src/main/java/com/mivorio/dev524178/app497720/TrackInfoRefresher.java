/*
 * Shows track info without tags: it closes dialog 3 and the loading indicator, then fills only the
 * item's title and description, blanks the other fields, refreshes the view and shows dialog 2.
 */
package com.mivorio.dev524178.app497720;

final class TrackInfoRefresher implements Runnable {
   final AudioItem item;
   final Audio71939 owner;

   TrackInfoRefresher(Audio71939 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.clearPendingTrackInfo();
      this.owner.dismissTrackInfoLoading();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshTrackInfoView();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
